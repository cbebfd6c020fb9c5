package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashMultimap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    private void setCellLockForCvtDiffRow() {
        Sheet sheet = this.getEffectiveSheet();
        int size = this.getEffectiveSheet().getMaxRowCount();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Integer entryRowTypeColIndex = indexmap.get("entryrowtype");
        Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
        Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
        Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());
        List<Integer> useDefinedDimensionColindexs = new ArrayList<>(10);

        Set<Map.Entry<String, Integer>> set = indexmap.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            String dimNumber = entry.getKey();
            // Only user-defined dimension columns count here. Rate, credit, debit, summoney and
            // non-dimension keys are left out.
            if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber)) && !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber)
                    && !dimNumber.startsWith("rate") && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit") && !dimNumber.startsWith("summoney")) {
                useDefinedDimensionColindexs.add(entry.getValue());
            }
        }

        List<Map<String, Object>> cells = new ArrayList(10);
        // Row 0 is the header, so entry rows start at 1.
        for (int i = 1; i < size; i++) {
            Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
            if (entryRowTypeCell.getValue() != null) {
                String entryRowType = String.valueOf(entryRowTypeCell.getValue());
                // 当前行维度科目列锁定
                if ("1".equals(entryRowType)) {
                    getlockCell(i, accountColIndex, cells);
                    if (changeTypeColIndex != null) {
                        getlockCell(i, changeTypeColIndex, cells);
                    }
                } else if ("2".equals(entryRowType)) {
                    getlockCell(i, accountColIndex, cells);
                    if (changeTypeColIndex != null) {
                        getlockCell(i, changeTypeColIndex, cells);
                    }
                    if (interComanyColIndex != null) {
                        getlockCell(i, interComanyColIndex, cells);
                    }
                    if (!useDefinedDimensionColindexs.isEmpty()) {
                        for (Integer colIndex : useDefinedDimensionColindexs) {
                            getlockCell(i, colIndex, cells);
                        }
                    }
                }
            }
        }
        // The client is called only when there is at least one cell to lock.
        if (cells != null && cells.size() > 0) {
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
        }
    }

    protected void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        // The page id is cached per form, so reopening the same form reuses its page.
        formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), form, true));
        formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查传递操作界面
     */
    private Map<String, ?> getCommonCustomParamMap() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("model", this.getModelId());
        Long mergeid = getAdjustModel().getMergeId();
        // When merging in spread, the default consolidation org is passed instead of the model's
        // merge id.
        if (getAdjustModel().isMergeinspread()) {
            mergeid = getDefaultCslOrg().getLong("id");
        }
        paramMap.put("selectOrgId", Long.toString(mergeid));
        Object selectedNodeId = getView().getFormShowParameter().getCustomParam("selectedNodeId");
        // The node id is sent as a string, or null when the form got none.
        paramMap.put("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
        paramMap.put("yearId", getAdjustModel().getYearId());
        paramMap.put("perioId", getAdjustModel().getPeriodId());
        paramMap.put("scenarioId", getAdjustModel().getScenarioId());
        paramMap.put("cslscheme", getValue("cslscheme_id"));
        for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
            if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                paramMap.put("currencyId", com.getDimension().getNumber());
                break;
            }
        }
        // The linked view is read-only while the adjustment is committed or audited.
        paramMap.put("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
        paramMap.put("bussinessType", this.getModel().getValue("bussnesstype"));
        paramMap.put("bussinessTypeName", this.getValue("businesstypetext"));
        paramMap.put("mergeinSpread", this.getAdjustModel().isMergeinspread());
        paramMap.put("isRADJ", this.getAdjustModel().isRADJ());
        return paramMap;
    }

    @Override
    protected void initPage() {
        buildSpreadData();
        hideContextMenuItems();
    }

    protected void initCommonF7() {
        this.initPageViewPanel();
        this.bindCtrlMapping();
        this.initDefaultFirstMemberFromModel();
        this.getView().updateView("fieldsetpanelap");
    }

    @Override
    protected void buildSpreadData() {
        // A linked page drops the cached spread JSON and data, so the sheet is rebuilt instead of
        // restored.
        if (isLinkPage()) {
            getAdjustModel().setSpreadJson(null);
            getAdjustModel().setData(null);
        }
        if (this.isAddNew()) {
            this.setBtnKeyShow("btn_showsamecolmun", true);
            this.setBtnKeyShowName("btn_showsamecolmun", true);
        }
        this.refreshSheetData();
        this.setColumnVisble();

        this.initCommonF7();

        this.setCommonTitle();
        // A new adjustment gets operation permission directly. Existing ones work it out from the
        // sheet in refreshSheetPermStyle.
        if (this.isAddNew()) {
            this.setOperationPerm(true);
            setVisible();
        } else {
            updateOldSheet();
            refreshSheetPermStyle();
        }
        calMoney();

        this.setTitle();

        // This must run after the permission is settled, because the lock style depends on
        // getOperationPerm().
        AdjustStyleBuildServiceHelper.buildManualAdjustLockSpreadStyle(getAdjustSheetHandler(), true, getOperationPerm(), isLinkPage());
        this.getView().setVisible(!isLinkPage(), new String[]{"btn_copy"});
    }

    protected void refreshSheetData() {
        if ("addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))) {
            this.refreshSheetDataBySm(this.getEffectiveSheet());
            this.refreshSheetStyle();
        } else {
            String spreadjson = getAdjustModel().getSpreadJson();
            if (StringUtils.isEmpty(spreadjson)) {
                AdjustModelBuildServiceHelper.buildManualSpreadModel(getAdjustSheetHandler(), isLinkPage());
                // The blank grid has at least 200 rows and 5 spare columns. For example, 30 rows
                // give 130 + 70 = 200, and 150 rows give 250.
                spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(this.getEffectiveSheet().getMaxRowCount(), 100) + 100, this.getAdjustSheetHandler().getCurrentMaxCol() + 5);
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
                this.refreshSheetStyle();
                SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, this.getEffectiveSheet().getMaxRowCount(), this.getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
            }
            AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
            AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());
        }
        getAreaPositionManger().setSpreadManager(this.getSpreadModel(), true);
    }

    protected void refreshSheetDataBySm(Sheet sheet) {
        // Entries are read from the sheet before the spread manager is cleared, because clearing
        // discards the cell values.
        LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
        AdjustModelBuildServiceHelper.clearSpreadManger(getSpreadModel());
        AdjustModelBuildServiceHelper.buildAdjustSpreadHead(getAdjustSheetHandler());
        AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());

        int row = 0;
        Integer entityCol = (Integer) AdjustModelUtil.createOrGetIndexMap(this.getEffectiveSheet()).get("Entity");
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<LinkedHashMap<String, Object>>(entryList.size());

        for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
            // Entry keys are row numbers as strings; a non-numeric key throws
            // NumberFormatException.
            row = Integer.parseInt(entry.getKey());
            for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
                // Entry fields with no column in the index map are dropped.
                int col = this.createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
                if (col != -1) {
                    Object value = cellSet.getValue();
                    // 按模板新增的调整分录中，组织列取合并节点
                    if (value != null && entityCol != null && col == entityCol && getAdjustModel().isRADJ()
                            && "addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))
                            && "bcm_adjustoffset_entry".equals(this.getView().getEntityId())) {
                        value = getAdjustModel().getMergeId();
                    }
                    postDataInfoList.add(MapInitHelper.ofCvMap(row, col, value));
                }
            }
        }
        this.handleUpdateMulvalueAfterEvent(postDataInfoList);
        AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());
        String spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(this.getEffectiveSheet().getMaxRowCount(), 100) + 100, this.getAdjustSheetHandler().getCurrentMaxCol() + 5);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
    }

    private void updateEntityCellCurrency() {
        Integer entityCol = this.createOrGetIndexMap().get("Entity");
        int maxRow = this.getEffectiveSheet().getMaxRowCount();
        for (int i = 1; i < maxRow; i++) {
            Cell orgCell = this.getEffectiveSheet().getCell(i, entityCol);
            if (orgCell.getUserObject("membnumber") != null) {
                this.handleUpdateCellvalue(orgCell.getRow(), orgCell.getCol(), LongUtil.toLong(orgCell.getUserObject("membid")));
            }
        }
    }

    private void refreshSheetPermStyle() {
        // Clears the cached index map, so column positions are rebuilt from the current sheet
        // layout.
        indexMap = null;
        indexMap = createOrGetIndexMap();
        refreshAdjustDataPermStyle();
        boolean hasOperationPerm = true;
        Integer entrySource = indexMap.get("entrysource");
        if (entrySource != null) {
            // 分录来源为8的分录只读
            hasOperationPerm = !"8".equals(this.getEffectiveSheet().getCell(1, entrySource).getValue() + "");
        }
        // Operation permission needs all three: entry source not "8", read-write data permission,
        // and adjustment class permission.
        this.setOperationPerm(hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue() && this.getAdjustPermClassStyle());
        // The "read" form parameter locks the sheet and toolbar even when permission allows
        // editing.
        if (this.getFormCustomParam("read") != null || !this.getOperationPerm()) {
            // 设置锁定状态
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));

            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "adjustreport", true);
        }
        this.setVisible();
    }

    private void refreshAdjustDataPermStyle() {
        // 当登录用户是体系管理员时，操作权限都既算。
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getAdjustModel().getModelId());
        // Users for whom this model is in the limited model list get read-write without any
        // dimension or row checks.
        if (modelManage) {
            this.setDataPerm(PermEnum.READWRITE.getValue());
        } else {
            int dataPerm = checkCommDimDataPermStyle(); // 校验公共维度权限
            // 校验按行权限

            Set<Integer> bigicmalColSet = getBigicmalColSet();
            // When the common dimensions are already below read-write, the sheet starts locked,
            // and the per-row read-only check is skipped for every dimension.
            boolean isLocked = dataPerm != PermEnum.READWRITE.getValue();
            List<Integer> realEffectRowList = getRealEffectRows();
            for (SpreadDimensionEntry sEntry : this.getAdjustModel().getSpreadDimensionEntries()) {
                // 动态挂接情况下，基表组织列使用内关联限制不锁定
                if ("Entity".equals(sEntry.getDimension().getNumber()) && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
                    continue;
                }
                int col = this.getAreaPositionManger().getColIndexBySign(sEntry.getDimension().getNumber());
                // Groups rows by member id, so each distinct member is checked once and all its
                // rows can be masked together.
                HashMultimap<Long, Integer> result = HashMultimap.create();

                realEffectRowList.forEach(row -> {
                    Long membId = LongUtil.toLong(this.getEffectiveSheet().getCell(row, col).getUserObject("membid"));
                    // An id of 0 means the cell has no member, so it is left out of the permission
                    // check.
                    if (membId != 0L) {
                        result.put(membId, row);
                    }
                });

                Set<Long> noPermSet = PermissionServiceImpl.getInstance(this.getModelId()).matchNoPermMembers(sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet());
                if (!noPermSet.isEmpty()) {
                    // 无权限成员所在行的金额列用*遮盖
                    for (Long noPermId : noPermSet) {
                        for (Integer r : result.get(noPermId)) {
                            for (int c : bigicmalColSet) {
                                this.getAdjustSheetHandler().setCellValue(r, c, "********************************************************************************", true);
                            }
                            // r is an Integer, so this removes the row number itself rather than
                            // the element at that index. Later dimensions then skip rows already
                            // masked.
                            realEffectRowList.remove(r);
                        }
                    }
                    // Any unpermitted member drops the whole sheet to NOPERM. Because isLocked is
                    // then true, the read-only check below cannot raise it back to READONLY.
                    dataPerm = PermEnum.NOPERM.getValue();
                    isLocked = true;
                }

                // 有只读权限的成员
                if (!isLocked && !CollectionUtils.isEmpty(PermissionServiceImpl.getInstance(this.getModelId()).matchReadPermMembers(sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet()))) {
                    isLocked = true;
                    dataPerm = PermEnum.READONLY.getValue();
                }
            }
            this.setDataPerm(dataPerm);
        }
    }

    private Set<Integer> getBigicmalColSet() {
        // Order does not matter, so a parallel stream into a set is enough. The result holds the
        // column indexes of the amount columns.
        return this.createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
    }

    private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
        // 动态挂接情况下，基表组织列使用内关联限制不锁定
        if ("Entity".equals(dimNum) && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            return false;
        }
        return targetEnum.getValue() == AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(),
                LongUtil.toLong(this.getEffectiveSheet().getCell(row, this.createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
                dimNum);
    }

    /*
     * 公共维度校验字段与key有区别,此处处理下
     */
    private int checkCommDimDataPermStyle() {
        Map<String, Integer> permMap = new HashMap<>(this.getAdjustModel().getCommDimensionEntries().size());
        this.getAdjustModel().getCommDimensionEntries().forEach(com -> {
            // Entries without a member have no permission to check and add nothing to the result.
            if (com.getMember() == null) {
                return;
            }
            String key = null;
            int dimPerm;
            // The merge node is checked with the model's merge id and shown in the "entity" field.
            if (com.getNumber().equals("bcm_mergenode")) {
                dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), getAdjustModel().getMergeId(), com.getDimension().getNumber());
                key = "entity";
            } else {
                dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), com.getMember().getId(), com.getDimension().getNumber());
                key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
            }
            // 针对无权限的维度，使用***来清除其中内容
            if (PermEnum.NOPERM.getValue() == dimPerm) {
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
                memberDyna.set("id", com.getMember().getId());
                memberDyna.set("number", "***");
                memberDyna.set("name", "***");
                this.getModel().setValue(key, memberDyna);
                permMap.put(key, dimPerm);
            }
        });
        // NOPERM outranks READONLY, and with no entries the result is READWRITE.
        int perm = PermEnum.READWRITE.getValue();
        if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
            perm = PermEnum.NOPERM.getValue();
        } else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
            perm = PermEnum.READONLY.getValue();
        }
        return perm;
    }


    private void refreshSheetStyle() {
        int maxRow = this.getEffectiveSheet().getMaxRowCount();
        int maxCol = this.getEffectiveSheet().getMaxColumnCount();
        // Cells whose column header has no dimension, or whose member id cannot be resolved, keep
        // their current text.
        this.getEffectiveSheet().iteratorRangeCells(1, maxRow, 0, maxCol, (cell) -> {
            if (!CollectionUtils.isEmpty(this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
                String dimNumber = ((IDimension) this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
                DimMemberNode dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
                if (dimMemberNode != null) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), dimMemberNode.toString());
                }
            }
        });

        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        AdjustModelUtil.moneyCols.forEach((sign) -> {
            indexMap.entrySet().forEach((entry) -> {
                String key = entry.getKey();
                Integer col = entry.getValue();
                // A money column matches a sign either exactly or with a suffix after "_". For
                // example, a key "X_2" matches sign "X".
                if (key != null && (key.equals(sign) || key.startsWith(sign + "_")) && col != null) {
                    getAdjustSheetHandler().setAlign(1, maxRow, col, 1, 2);
                }
            });
        });
    }

    private void setReportPanel(boolean isHidden) {
        if (this.isSpiltScreanModel()) {
            SplitContainer bottomTemplate = (SplitContainer) getControl("splitcontainerap2");
            // In split-screen mode the bottom panel is always hidden, whatever isHidden is.
            bottomTemplate.hidePanel(SplitDirection.down, true);
            // A committed or audited adjustment is handled the same as missing permission, and
            // both close the split-screen page.
            if (getDataPerm() != 1
                    || RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {// 锁定跟无权限一样处理
                closeSpiltScreanPage();
            }
        } else {
            SplitContainer bottomTemplate = (SplitContainer) getControl("splitcontainerap2");
            bottomTemplate.hidePanel(SplitDirection.down, isHidden);
            if (!isHidden) {
                // The bottom form is opened only when its panel is shown.
                showFromView("bottom_template", "bcm_adjustoffset_bottom");
            }
        }
    }

    private void setProcessValue(String process) {
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("number", "=", process);
        // The process member is looked up by the model passed in the form parameters and by its
        // number.
        DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"), "id,number,name", new QFilter[]{qFilter});
        if (obj == null) {
            // A missing process member only shows a tip, and the adjustment model is left
            // unchanged.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在过程成员:%1$s，请先升级体系。", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]), process));
        } else {
            for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
                if (DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
                    Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
                    member.setDimension(com.getDimension());
                    com.setMember(member);
                    // The model is cached again so the new process member survives later requests.
                    // Only the first PROCESS entry is updated.
                    this.cacheAdjustModel(this.getAdjustModel());
                    break;
                }
            }
        }
    }
}
