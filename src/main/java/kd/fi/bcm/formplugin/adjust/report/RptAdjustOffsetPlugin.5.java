package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import org.apache.commons.lang3.BooleanUtils;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**
     * Opens the entry page for one record in a main tab, or activates that tab when it is already
     * open.
     */
    private class OpenAdjustPage {
        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        private void openPage() {
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();

            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();

            // The tab's page id is this view's page id plus the record id, so each record gets at
            // most one tab and opening it again activates the existing tab.
            String pageId = getView().getPageId() + pkId;
            // 页面未打开时新建，否则激活已打开的页面
            if (mainPageView.getView(pageId) == null) {

                String opentype = getOpenTypeByProcess(sProcess);

                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");

                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am.getMultiplecurrency());
                param.setCustomParam("op_scene", getCtx().getScenarioId());
                param.setCustomParam("op_year", getCtx().getFyId());
                param.setCustomParam("op_period", getCtx().getPeriodId());
                // Check-record data needs its Process and Currency members filled before
                // serialization.
                if (am.getCheckrecordId() != 0) {
                    setCheckrecordInfo(am);
                }
                // This runs after setCheckrecordInfo, so isIncludeLinkage always ends up as
                // Boolean.FALSE here, replacing the string "false" set there.
                am.put("isIncludeLinkage", Boolean.FALSE);
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup",maxgroup);
                // The model is serialized only after every put above, so any change to it must
                // happen before this line or the entry page won't see it.
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                // The form is shown through the parent view, so the parent's actions are the ones
                // sent.
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        private AdjustModel getAdjustModel() {
            AdjustModel am = new AdjustModel();
            // Each call reads the record again rather than reusing an earlier model, and fails
            // with a message if the record has been deleted.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("记录已不存在", "RptAdjustOffsetPlugin_24", "fi-bcm-formplugin",new Object[0]));
            }
            am.loadDynaObj2Model(dy);
            return am;
        }

        /**
         * 获取单据打开的类型：调整、抵消、报表
         *
         * @param sProcess
         * @return
         */
        protected String getOpenTypeByProcess(String sProcess) {
            // The match ignores case. Any process not listed here, RAdj included, opens as "elim".
            // sProcess must not be null.
            String opentype = "";
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS") ||
                    sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE")
            ) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am) {
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for (CommDimensionEntry entry : commDimensionEntries) {
                // The Process member is always replaced by the member for the model's own process.
                // Currency is filled only when it is empty, using the merge org's currency for the
                // model's year and period.
                if ("Process".equals(entry.getDimension().getNumber())) {
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                } else if ("Currency".equals(entry.getDimension().getNumber()) && null == entry.getMember()) {
                    DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                    DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number", new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
                    Member member = new Member();
                    member.setId(currencyDim.getLong("id"));
                    member.setName(currencyDim.getString("name"));
                    member.setNumber(currencyDim.getString("number"));
                    entry.setMember(member);
                }
            }
            // These flags are stored as strings, while the caller stores isIncludeLinkage as a
            // Boolean.
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("returnEntry".equals(com.getOperation())) {
            // Entries cannot be generated into a committed or audited record, or without
            // read-write data permission; errors are collected, not thrown.
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) ||
                    RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录为提交或者审核状态，无法生成分录", "RptAdjustOffsetPlugin_64", "fi-bcm-formplugin", new Object[0]));
            } else if (getDataPerm() != PermEnum.READWRITE.getValue()) {
                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录无写入权限，无法生成分录", "RptAdjustOffsetPlugin_65", "fi-bcm-formplugin", new Object[0]));
            } else {

                // The first parameter is a list of row maps, each keyed by column sign.
                addEntryToReport((List) com.getParam().get(0));
            }
        } else if ("changeOrg".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            // The org is cached because addEntryToReport reads it back when writing the Entity
            // column.
            String entryOrgId = (String) param.get(0);
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            StringBuilder repTemplateIds = new StringBuilder();
            // Each tab key gets a leading ";", which substring(1) strips below. Keys 11 and 12
            // give ";11;12", stored as "11;12". With no tabs nothing is written and the old cache
            // values stay.
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            String cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        } else if ("closedSpiltScreanModel".equals(com.getOperation())) {
            String spiltPageId = (String) com.getParam().get(0);
            // Only the split screen that belongs to this page is detached; other closes are
            // ignored.
            if (StringUtil.equals(spiltPageId, getSpiltScreanPageId())) {
                clearSpiltPageRelation();
                setReportPanel(false);
            }
        }
    }

    /**
     * 分录添加到report中，每条分录占一行
     *
     * @param entryList
     */
    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        Sheet sheet = getEffectiveSheet();
        if (!entryList.isEmpty()) {
            Map<String, Integer> indexmap = createOrGetIndexMap();

            // Generated rows are inserted directly below the selector start row, one row per
            // entry, in list order.
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    // 实体列在下面单独写入
                    if ("Entity".equalsIgnoreCase(entry.getKey())) {
                        continue;
                    }
                    Integer colIndex;
                    if ("summoney".equals(entry.getKey())) {
                        // The amount goes into the debit or credit column depending on the
                        // account's drcrdirect. With multi-currency saving, the column key gets
                        // the "cvtbefore" prefix, so a debit-natured account writes to
                        // "cvtbeforedebit". The row must carry an Account number that the model
                        // can resolve.
                        String prefixStr = isMultiCurrencySave() ? "cvtbefore" : "";
                        IDNumberTreeNode accNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), "Account", (String) rowData.get("Account"));
                        colIndex = indexmap.get(prefixStr +
                                (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect")) ? "debit" : "credit"));
                    } else {
                        colIndex = indexmap.get(entry.getKey());
                    }
                    // Keys that have no column in the index map are dropped silently.
                    if (colIndex != null) {
                        postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }
                // 生成分录都做个标记
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("description"), ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin", new Object[0])));
                // 增加实体
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"), entryOrgId));

                beginRow++;
            }
            // 写入期间关闭模糊查询
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            // Inserted rows shift positions, so cached area positions are cleared to be
            // recomputed.
            getAreaPositionManger().clear();// 重新计算项目
            handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 覆写 Spread 的 key
     *
     * @return
     */
    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        // This locks exactly one cell at the given row and column.
        Map<String, Object> cell = new HashMap(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cell);
    }

    /**
     * 选中cell
     *
     * @param row
     * @param col
     * @param rc
     * @param cc
     */
    @SDKMark
    protected void setSelectCell(int row, int col, int rc, int cc) {
        Map<String, Object> params = new HashMap(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);

        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
    }

    /**
     * 插入空白行
     *
     * @param sheet
     * @param rowNumber
     * @return
     */
    @SDKMark
    protected int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);

        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);


        // Every insert goes in at the same index and pushes the rows already inserted downward.
        // For rowNumber 5 and insertCount 3, the client receives [5, 5, 5] and the new rows end up
        // at 5, 6 and 7.
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            // 服务端插入行
            sheet.insertRow(rowNumber);
        }

        map.put("data", insertRowNumbers);// 先把行都插入
        // The selection moves to the last inserted row.
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);

        List<Integer> nums = new ArrayList<>(insertCount);
        // Unlike the insert list, these row numbers are consecutive, e.g. 5, 6, 7, because they
        // name the final positions of the new rows.
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        setF7Cell(nums);
        // 新增背景
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
        // 增加边框
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        Integer currIndex = indexMap.get("Currency");
        if (currIndex != null){
            // For every process except RAdj, the currency column is locked from row 0 across 4000
            // rows.
            if (!"RAdj".equals(getAdjustModel().getProcess())) {// 非RAdj过程锁定币别列
                Map<String, Object> cel = new HashMap(16);
                cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
                cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
                cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
                cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));
            }
        }
        return insertCount;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Previous/next buttons make sense only when the list holds more than one record.
        getView().setVisible(getShowAdjustList().size() > 1, "btn_last", "btn_next");
        // isInitPage stays true only while the steps below run.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        // Defaults set during init must not count as user edits.
        setModifyStatus(false);// 设置界面为未修改
        ((AdvContainer) getControl("advconap")).setCollapse(true);

        // 切换分录时选中groupNum单元格
        selectDefaultCell();

        doAfterSpreadEventHandle();
        isInitPage = false;
    }

    private void selectDefaultCell() {

        // A group number takes precedence over an adjust data id, and the first matching cell in
        // the group number column is selected.
        String groupNum = getFormCustomParam("groupnum", "");// 序号
        Long adjustDataId = LongUtil.toLong(getFormCustomParam("adjustdata.id"));// 调整数据id
        if (StringUtils.isNotEmpty(groupNum) || adjustDataId != 0L) {
            Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
            List<Cell> cells = getEffectiveSheet().getCol(groupNumColIndex);
            for (Cell cell : cells) {
                if (StringUtils.isNotEmpty(groupNum)) {
                    if (Objects.equals(groupNum, cell.getValue())){
                        setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
                        return;
                    }
                } else {
                    // 根据调整数据id选中
                    if (adjustDataId != 0L && cell != null && cell.getUserObject("adjustDataInfo") != null){
                        Map info = (Map)cell.getUserObject("adjustDataInfo");
                        if (LongUtil.toLong(info.get("id")).equals(adjustDataId)) {
                            setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 注册快捷键：分录入库日志、版本查看
     */
    private void registSpreadShortcutKey() {
        // The action names given here match the public methods showAdjustRecomputeLog and
        // showVervsionView below.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "adjustreport", "showAdjustRecomputeLog", "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "adjustreport", "showVervsionView", "F9", true, true, true);
    }

    public void showAdjustRecomputeLog() {
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        listShowParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter2.setCustomParam("model", getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
        // The log list shows only this model's entries, newest first.
        listShowParameter2.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "in", getModelId())), "createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        getView().showForm(listShowParameter2);
    }

    public void showVervsionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * 绑定数据事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        tryMutexLock();
    }

    /**
     * 检查互斥锁，被锁定时提示
     */
    private void tryMutexLock() {
        String mutexLocked = isMutexLocked();
        if (StringUtils.isNotEmpty(mutexLocked)) {
            getView().showTipNotification(mutexLocked);
        }
    }

    /**
     * 启用编码规则
     */
    private void initCodeRuleData() {
        // Code-rule setup applies only to new records, and only when isUseCodeRule parses as true.
        if (!isAddNew()) {
            return;
        }
        Object isUseCodeRule = getView().getFormShowParameter().getCustomParam("isUseCodeRule");
        if (null == isUseCodeRule || !BooleanUtils.toBoolean(isUseCodeRule.toString())) {
            return;
        }
        Object isAddView = getView().getFormShowParameter().getCustomParam("isAddView");
        Object isModifiable = getView().getFormShowParameter().getCustomParam("isModifiable");
        // showNumber is expected whenever isUseCodeRule is true, because toString is called on it
        // without a check.
        String showNumber = getView().getFormShowParameter().getCustomParam("showNumber").toString();

        getPageCache().put("showNumber", showNumber);
        getPageCache().put("isUseCodeRule", isUseCodeRule.toString());

        // Only Boolean.FALSE matches here, not the string "false". Hiding the number field takes
        // priority over disabling it.
        if (Boolean.FALSE.equals(isAddView)) {
            getView().setVisible(Boolean.FALSE, "number");
        } else if (Boolean.FALSE.equals(isModifiable)) {
            getView().setEnable(Boolean.FALSE, "number");
        }
    }

    @Override
    public boolean isOpenZoomChange() {
        return true;
    }

    /**
     * 非新增时锁定已审核表单，新增时锁定首行，之后重置调整锁定单元格
     */
    private void loadSpreadTableDataAndLockCol() {
        // Existing records lock audited content, while new records lock the whole first row. In
        // both cases the adjust lock cells are reset afterwards.
        if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            lockAuditedSheet();
        }else {
            // 锁定第一行
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());
        }
        restAjustLockCell();
    }
}
