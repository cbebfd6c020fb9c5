package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/***
 * 报表调整草稿基类
 * 
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    public void setDataPerm(int dataPerm) {
        getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    public int getDataPerm() {
        String dataPerm = this.getPageCache().get("DataPermControl");
        // With nothing cached, the page is treated as read-write.
        return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Marks the window as closable before saving, so the save path can close it.
                this.getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            } else {
                // Answering No discards the changes and closes the window without saving.
                this.setModifyStatus(false);
                this.getView().close();
            }
        } else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = this.getAdjustModel().getId();
                // Finds records whose extend field points at this adjustment and whose status is
                // "1" or "0", and deletes them.
                QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1", "0"))).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query.size() > 0) {
                    Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array, OperateOption.create());
                }
            }
            // The notification is shown whatever button was pressed.
            this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            doRebuildLinkage(true);
        }

    }

    /**
     * Returns null when the adjustment has no entry rows and records an error in the result.
     * Callers must check for null before going on.
     */
    private List<DynamicObject> beforeStatusOperation(OperationResult operationResult, Long adjustId) {
        DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[] {new QFilter("adjust.id", "=", adjustId)});
        if (rptAdjustDatas.size() == 0) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。","AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return null;
        }
        return rptAdjustDatas;
    }

    /**
     * 执行提交操作
     * 
     * @param checkStatus 审核状态
     * @return 提交之后状态标签Str
     */
    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        long id = getAdjustModel().getId();
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {
                // The in-memory model and the stored record are updated the same way, so the page
                // matches what is saved.
                getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                getAdjustModel().setCheckStatus(checkStatus.getStatus());

                getAdjustModel().setSubmitterId(getUserId());
                getAdjustModel().setSubmitTime(getCurrentSysTime());
                // A new submit clears any earlier cancel-submit details.
                getAdjustModel().setCancelSubmitterId(0L);
                getAdjustModel().setCancelSubmitTime(null);

                one.set("submitter", Long.valueOf(getUserId()));
                one.set("submittime", getCurrentSysTime());
                one.set("cancelsubmitter", null);
                one.set("cancelsubmittime", null);
                one.set("status", RptAdjustStatusEnum.COMMIT.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] {one});
                afterSubmit();
                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), true);

                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));

                return ResManager.loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin",
                    new Object[0]);
            } else {
                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
                // Index 0 is present here, because a null from beforeStatusOperation always adds
                // one error.
                String error = ResManager.loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin",
                    new Object[0]).concat(((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage());
                this.getView().showErrorNotification(error);
            }
        }
        // Returns null when the record is missing or the submit fails; on success it returns the
        // status label.
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        this.writeLog(opName, objNumber);
    }

    /**
     * 执行提交后逻辑
     */
    protected void afterSubmit() {

    }

    private DynamicObject getRptAdjustById(long id) {
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject(this.getAdjustModel().getDataEntityNumber());
        // Existence is checked first, so a missing or unsaved record produces a business message
        // with the entry number instead of a load failure.
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), Long.valueOf(id))){
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), one.getDynamicObjectType());
        }
        throw new KDBizException(
            String.format(ResManager.loadKDString("编码为%s的分录已不存在或者未保存，请先进行保存操作。",
                "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]), this.getAdjustModel().getNumber()));
    }

    protected void invokeSaveEvent(String saveStatus) {
        IPageCache pageCache = this.getPageCache();
        List<Integer> effectRow = this.getEffectRows();
        // Saving stops with a tip when there are no detail rows.
        if (effectRow.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("无分录明细数据，请先维护明细数据。",
                "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // If setSeq fails, the collected row errors are shown and nothing is saved.
        if (!setSeq()) {
            afterCollectError();
            return;
        }
        // Rows are read again because setSeq has just rewritten group and sequence cells.
        effectRow = this.getEffectRows();

        repairSummory(effectRow);
        boolean isSuccess = true;
        // 保存、提交时检查平衡和分组；联动页面且未启用CM017时不检查
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {
            String balanceType = this.getModel().getValue("balancetype").toString();
            // This reads as (!isCM017() && isLinkPage()) || check, so on a link page with CM017
            // off the balance and grouping check is skipped and counts as passed.
            isSuccess = !isCM017() && isLinkPage() || checkBalanceAndGroupingForSave(effectRow, balanceType);
            if(!isSuccess) {
                // A failed balance or grouping check does not stop the save; it drops to a
                // temporary save instead.
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                cacheSpreadModel();
            }
            // 分组编号未填时，生成分组编号
            if (isSuccess) {
                Sheet effectiveSheet = this.getEffectiveSheet();

                Map<String, Integer> indexMap = createOrGetIndexMap();
                int groupNumIndex = indexMap.get("groupnum");
                List<Integer> noGroupNumber = new ArrayList<>(10);
                for (int i = 0; i < effectRow.size(); i++) {
                    int rowIndex = effectRow.get(i);
                    Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                    // Only a null cell counts as missing here; a cell holding an empty string
                    // keeps its value.
                    if (groupCell.getValue() == null) {
                        noGroupNumber.add(rowIndex);
                    }
                }
                // 生成新的分组编号
                if (noGroupNumber.size() > 0) {
                    List<Map<String, Object>> cellValues = new ArrayList<>(10);
                    // All rows without a group number share one new group, "G" followed by the
                    // current maximum group number.
                    setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                    cacheSpreadModel();
                }
            }
        }
        // The save continues in the client callback requested below, so the final status and check
        // result are handed over through the page cache.
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));
        // 获取前台数据
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);

    }

    private void repairSummory(List<Integer> effectRow) {
    }

    public boolean isLinkPage() {
        // If the form parameter is absent, this counts as not a link page.
        return getFormCustomParam("isLinkPage") == null ? Boolean.FALSE : (Boolean) getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(Long.valueOf(this.getAdjustModel().getModelId()), "CM017");
    }
    /**
     * 是否为货币换算分录
     */
    protected boolean isConvert() {
        // Any non-zero pre-conversion currency id marks a currency-conversion entry.
        return getAdjustModel().getCvtBeforeCurrencyId() != 0L;
    }

    /**
     * 设置序号，生成分录创建顺序
     */
    protected boolean setSeq() {
        List<Integer> effectRowList = this.getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        int indexGroupNum = this.createOrGetIndexMap().get("groupnum");
        int indexSeq = this.createOrGetIndexMap().get("dseq");
        int indexEntryRowType = this.createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = this.createOrGetIndexMap().get("entrysource");
        // 分组编号和序号都已填写时无需重排
        if (effectRowList.stream().noneMatch(row -> StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                || StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class)))) {
            return true;
        }
        // 获取最大分组编号的值
        int maxGroupNum = getMaxGroupNum();
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());
        // 上一源分录的序号Str
        String lastSrcRowSeqStr = "";
        // 上一源分录的分组编号Str
        String lastSrcRowGroupStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        Map<String, String> old2NewSeq = new HashMap<>(16);
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
        // 遍历有效值分录行，依次赋序号和规范分组编号
        for (int row : effectRowList) {

            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                // A row without a group joins the last source row's group, or the new maximum
                // group if no source row has been seen yet.
                currentRowGroupStr = StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

            boolean isLinkRow = EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue().equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));
            // 填入序号列值
            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);
            // 联动分录，自动生成序号
            if (isLinkRow) {
                // 序号为空时沿用上一源分录的序号
                if (StringUtils.isEmpty(currentRowSeqStr)) {
                    // A link row with no sequence of its own takes the last source row's sequence;
                    // if no source row came before it, the row is reported and left unchanged.
                    currentRowSeqStr = lastSrcRowSeqStr;
                    if (StringUtils.isEmpty(lastSrcRowSeqStr) || StringUtils.isEmpty(currentRowSeqStr)) {
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。",
                            "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }
                // 汇率差分录：按其所属联动分录的新序号替换序号前缀
                if (isRateDiffRow) {
                    // The part before the last "-" is the parent link sequence, which is swapped
                    // for the new link sequence recorded for the same group. If none was recorded
                    // it stays as is. Rows with no "-" throw here.
                    String linkSeqStr = currentRowSeqStr
                            .substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq,
                            currentRowSeqStr.replaceFirst(linkSeqStr, old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // 新的联动分录序列
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    // 记录旧联动序号对应的新联动序号
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
            } else if (isLinkPage()) {
                // 联动页面：记录源分录的分组编号和序号，供其后的联动分录使用
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            } else {
                currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                if (StringUtils.isEmpty(currentRowGroupStr)) {
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    // 形如“G1”的分组编号按统一长度重新生成
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
                // Sequences restart at 1 in each group, in row order.
                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                // The width is the digit count of the row total, but at least 2. For example, 150
                // rows give "001", and 12 rows give "01".
                this.getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + Math.max( 2, rowSeqLength) + "d", currentRowSeq));
            }
        }

        destory();
        return true;
    }

    protected boolean isEmptyRow(int rowIndex) {
        return isEmptyRow(rowIndex, false);
    }

    protected boolean isEmptyRow(int rowIndex, boolean ignoreHiddenColmun) {
        // A row is empty only when both its dimension cells and its value cells are empty.
        if (isEmpty4DimensionCol(rowIndex, ignoreHiddenColmun) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为分隔行（首列由“=”“-”“|”组成）
     *
     * @param effectiveSheet
     * @param row
     * @return
     */
    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // The character class holds "=", "|" and "-", so a first cell such as "====" or "--|--"
        // matches.
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 维度是否为空
     *
     * @param rowIndex
     * @param ignoreHiddenColmun 是否忽略隐藏列
     * @return
     */
    protected boolean isEmpty4DimensionCol(int rowIndex, boolean ignoreHiddenColmun) {
        // A dimension cell counts as empty when its user object has no "membid". If no dimension
        // column passes the filter, the result is true.
        return getAreaPositionManger().createOrGetColmunMap().values().stream()
            .filter(colmun -> (!ignoreHiddenColmun || !colmun.isHidden()) && colmun.getDim() != null)
            .allMatch(colmun -> !getEffectiveSheet()
                .getCell(rowIndex, getAreaPositionManger().getColIndexBySign(colmun.getColKey()))
                .getUserObject().containsKey("membid"));
    }

}
