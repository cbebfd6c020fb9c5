package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

/**
 * @description 抵消表插件
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    /**
     * @param e
     * @Description 注册F7选择及翻页按钮监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bdEdit = (BasedataEdit) this.getControl("templatecatalog");
        // The control may be absent from the form, so the listener is added only when it exists.
        if (bdEdit != null)
            bdEdit.addBeforeF7SelectListener(this);
        if (isLinkPage()) {
            // Paging buttons of the ten groups react to clicks only on the link page.
            this.addClickListeners("pageup1", "pageup2", "pageup3", "pageup4", "pageup5", "pageup6", "pageup7",
                    "pageup8", "pageup9", "pageup10", "pagedown1", "pagedown2", "pagedown3", "pagedown4", "pagedown5",
                    "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");
        }
        BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
        // The permission class F7 is restricted to classes of the current model.
        if (permissionClass != null) {
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }


    /**
     * @param selectCell
     * @Description 在编辑单元格事件后调用
     */
    @Override
    protected void dealUpdateValue(Cell selectCell) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        // The helper returns every cell the edit affects, and each one is copied into the sheet
        // handler.
        List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell, indexmap, sheet, "adjustreport", getClientViewProxy(), null);
        cellValues.forEach(cell -> {
            getAdjustSheetHandler().setCellValue(cell.get(SpreadProperties.UpdataValueMethod.R.k()), cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k()));
        });

        // Amounts are recalculated only after all returned cell values are written. The row is
        // then marked as changed.
        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());//增加变化数据标识
    }

    /**
     * 添加、删除行列操作额外操作
     *
     * @param e
     */
    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        super.RemoveOrAddRowCol(e);
        //重置走脏数据状态
        this.setModifyStatus(true);
        // Adding or removing rows or columns marks the data modified and recomputes amounts.
        calMoney();
    }

    /**
     * @Description 行列互转后回调事件
     * @param: e
     * @return: void
     */
    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // For row insertion the first operation-data entry is the start row, and its size is the
        // number of rows to restyle.
        if (EventConstant.ActionName.ADD_ROW == e.getActionName()) {
            repairSpreadStyle((Integer) (((AskExcuteInfo) e.getSource()).getOperationdata().get(0)), ((AskExcuteInfo) e.getSource()).getOperationdata().size());
        }
        setColumnVisble();
    }


    /**
     * @Description 组号列单击事件触发一些固定属性的赋值
     * @param: selectCell
     * @return: void
     */
    @Override
    protected void dealSpecialCellValue(Cell selectCell) {
        //重置走脏数据状态
        this.setModifyStatus(true);
        // The modified flag above is set even when this is not the link page.
        if (!isLinkPage()) return;
        Sheet sheet = getEffectiveSheet();
        Integer rowNum = selectCell.getRow();
        Integer colNum = selectCell.getCol();
        Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
        // Fixed values are written only on the link page. The entrysource column gets 4 and the
        // entryrowtype column gets 0.
        if (colNum.equals(indexMap.get("entrysource"))) {
            cell.setValue(4);
        } else if (colNum.equals(indexMap.get("entryrowtype"))) {
            cell.setValue(0);
        } else if (colNum.equals(indexMap.get("groupnum")) || colNum.equals(indexMap.get("dseq"))) {
            //清空组号列并重置行样式
            cell.setValue(null);
            // The group number is cleared both in the server sheet and on the client. The whole
            // row's background and border are then reset across all columns.
            List<Map<String, Object>> cellValues = new ArrayList<>(8);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(), "#FFFFFF", false);
            SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(), "#C0C0C0");
        }
        addChangeDataSign(selectCell.getRow());//增加变化数据标识
    }

    /**
     * 提交后铺盖报表面板，并锁定底侧分录信息
     *
     * @param
     */
    @Override
    protected void afterSubmit() {
        this.setReportPanel(true);
        // Submitting locks the bottom entry page, and afterBack unlocks it. Ratify only covers the
        // panel and sends no lock message.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
        sendMsg(this.getView(), com);
    }

    /**
     * 收回后恢复面板，并解锁底侧分录信息
     *
     * @param
     */
    @Override
    protected void afterBack() {
        this.setReportPanel(false);
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
        sendMsg(this.getView(), com);
    }

    /**
     * 审核后回调
     *
     * @param
     */
    @Override
    protected void afterRatify() {
        this.setReportPanel(true);
    }


    /**
     * @param
     * @Description 是否是多币种
     */
    private boolean isMultipleCurrency() {
        // This is true if any one source says multi-currency: conversion mode, the
        // "multiplecurrency" form parameter, or the adjust model flag. Both the calc-before and
        // the save behaviour follow it.
        return isConvert() || "1".equals(this.getFormCustomParam("multiplecurrency")) || "1".equals(getAdjustModel().getMultiplecurrency());
    }

    @Override
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        // Currency numbers are taken from amount column keys such as "debit_CNY" and "credit_CNY".
        // Both give "CNY", and the LinkedHashSet keeps it once, in index-map order.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<String> numberSet = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
            String key = item.getKey();
            if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_"))) {
                String[] split = key.split("_");
                // "rate_" alone splits to one element because split drops trailing empty strings,
                // so it is skipped. "rate_A_B" yields "A".
                if (split != null && split.length > 1) {
                    numberSet.add(key.split("_")[1]);
                }
            }
        }
        List<DimMember> memberList = new ArrayList<>(10);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        if (!numberSet.isEmpty()) {
            for (String curNum : numberSet) {
                IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
                // Numbers that are not currency members of this model are dropped silently.
                if (IDNumberTreeNode.NotFoundTreeNode == orgNode) continue;
                kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
                DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
                memb.setId(orgNode.getId());
                memberList.add(memb);
            }
        }
        if (isIncludeDefaultCurrency) {
            // Long.parseLong throws NumberFormatException when any of these page cache entries is
            // absent or not numeric. The default currency is appended after the column currencies.
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(getPageCache().get("selectOrgId")),
                    Long.parseLong(getPageCache().get("yearId")),
                    Long.parseLong(getPageCache().get("perioId")));
            long id = defaultCurrency.getLong("id");
            String name = defaultCurrency.getString("name");
            String number = defaultCurrency.getString("number");
            kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
            DimMember memb = new DimMember(name, number, null, dim);
            memb.setId(id);
            memberList.add(memb);
        }
        return memberList;
    }


    @Override
    protected boolean isCalcBefore() {
        return isMultipleCurrency();
    }

    /**
     * 是否需要在保存时保存多币种数据
     */
    @Override
    protected boolean isMultiCurrencySave() {
        return isMultipleCurrency();
    }


    /**
     * 锁定当前选中的单元格
     *
     */
    private void lockSingleSelectCell(SpreadPostDataInfo data) {
        // Only the first selected row and column are considered. Column 1 of that row decides the
        // lock, and exactly one cell (a 1x1 range) is locked.
        int rowIdx = (Integer) data.getSelRows().get(0);
        Cell cell = getEffectiveSheet().getCell(rowIdx, 1);
        if (cell.getValue() != null) {
            String value = cell.getValue().toString();
            // A value is locked when it has no "-" or when it carries the "==============="
            // marker. A null value in column 1 never locks anything.
            if (!value.contains("-") || value.contains("===============")) {
                List<Map<String, Object>> cells = new ArrayList<>(10);
                Map<String, Object> cel = new HashMap<>(16);
                cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
                cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
                cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cel);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
            }
        }
    }

    @Override
    protected void handleCellSelectEvent(NotifyEvent e) {
        super.handleCellSelectEvent(e);
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        if (isLinkPage()) {
            // After debit/credit sorting the sheet is read-only. The tip is shown and no cell is
            // locked.
            if ("1".equals(getPageCache().get("sortFlag"))) {
                this.getView().showTipNotification(ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            //首行不处理
            if ((Integer) data.getSelRows().get(0) == 0)
                return;
            lockSingleSelectCell(data);
            viewDimensionInfo(data.getSelRows());
        }
    }

    /**
     * 展示选中行对应的联动映射信息
     */
    private void viewDimensionInfo(List<Integer> rowList) {
        Cell cell = getEffectiveSheet().getCell(rowList.get(0), 0);//第一列
        IDataModel model = this.getModel();
        // All ten group entries are cleared first, so a row without a mapping shows no data left
        // from a previously selected row.
        model.deleteEntryData("entity1");
        model.deleteEntryData("entity2");
        model.deleteEntryData("entity3");
        model.deleteEntryData("entity4");
        model.deleteEntryData("entity5");
        model.deleteEntryData("entity6");
        model.deleteEntryData("entity7");
        model.deleteEntryData("entity8");
        model.deleteEntryData("entity9");
        model.deleteEntryData("entity10");
        model.setValue("linkagedescription", null);
        Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
        if (adjust == null) {
            this.getView().setVisible(false, "tabap");
            this.getView().setVisible(true, "picflex");
            IDataModel model1 = this.getModel();
            model1.setValue("linkagenumber", null);
            model1.setValue("linkagename", null);
            model1.setValue("linkagedescription", null);
            return;
        }
        this.getView().setVisible(true, "tabap");
        this.getView().setVisible(false, "picflex");
        DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata",//调整数据
                "id,entryentity.mappingentry,account",
                new QFilter("id", "=", adjust.get("id")).toArray());
        // Only the last value survives in this variable. The set gathers every mapping entry
        // referenced by the adjust data.
        long mappingentryId = 0L;
        Set<Long> sourceSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dataColl) {
            mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
            sourceSet.add(mappingentryId);
        }
        DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping",//联动映射方案
                "id,name,number,description,entryentity.id",
                new QFilter("entryentity.id", "in", sourceSet).toArray());
        // With no mapping found, all ten group tabs and the tab panel are hidden, and the picture
        // panel is shown instead.
        if (mappingColl.isEmpty()) {
            String[] items = new String[10];
            for (int i = 0; i < 10; i++) {
                items[i] = "tag" + (i + 1);
            }
            this.getView().setVisible(false, items);
            this.getView().setVisible(false, "tabap");
            this.getView().setVisible(true, "picflex");
            IDataModel model1 = this.getModel();
            model1.setValue("linkagenumber", null);
            model1.setValue("linkagename", null);
            model1.setValue("linkagedescription", null);
            return;
        }
        DynamicObject mappingObj = (DynamicObject) (mappingColl.get(0));
        boolean single = false;
        // With several mappings, the whole list and the current id are kept in the page cache for
        // paging. With one, the page buttons are disabled in initTag.
        if (mappingColl.size() == 1) {
            single = true;
        } else {
            IPageCache pageCache = this.getPageCache();
            List<DynamicObject> dyList = new ArrayList<>(10);
            dyList.addAll(mappingColl);
            pageCache.put("dyList", toByteSerialized(dyList));
            pageCache.put("currentID", mappingObj.get("id").toString());
        }
        initTag(mappingObj, single);
    }


    private void initTag(DynamicObject mappingObj, boolean single) {
        IDataModel model = this.getModel();
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
                "id,name,number,description,status",
                new QFilter("id", "=", mappingObj.get("id")).toArray());
        model.setValue("linkagename", queryOne.get("name"));
        // Status "0" appends the localized disabled suffix to the displayed number.
        model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status")) ? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin", new Object[]{}) : ""));
        model.setValue("linkagedescription", queryOne.get("description"));
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        // Only mappings of this model, allowed for the current scenario and sharing the selected
        // mapping's number, are shown.
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), getScenarioId()));
        qf.add("number", "=", queryOne.get("number"));
        DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping"
                , LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
        HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
        HashMap<Long, String> groupNameMap = new HashMap<>(16);
        for (DynamicObject toViewSource : viewData) {
            long groupnum = toViewSource.getLong("entryentity.groupnum");
            //记录组名
            String groupName = toViewSource.getString("entryentity.groupname");
            groupNameMap.put(groupnum, groupName);
            List<DynamicObject> dataSet = null;
            if ((dataSet = groupMap.get(groupnum)) == null) {
                dataSet = new ArrayList<>(10);
            }
            // The entry matching the selected row goes first in its group, and that group's tab
            // becomes active.
            if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
                dataSet.add(0, toViewSource);
                Tab tab = this.getControl("tabap");
                tab.activeTab("tag" + groupnum);
            } else {
                dataSet.add(toViewSource);
            }
            groupMap.put(groupnum, dataSet);
        }
        List<String> pageItem = new ArrayList<>(16);
        List<String> visibleItem = new ArrayList<>(16);
        List<String> disVisibleItem = new ArrayList<>(16);
        // Only group numbers 1 to 10 have tabs. A group present in the data gets its tab and both
        // page buttons shown.
        for (int i = 1; i <= 10; i++) {
            if (!groupMap.containsKey((long) i)) {
                disVisibleItem.add("tag" + i);
            } else {
                visibleItem.add("tag" + i);
                visibleItem.add("pageup" + i);
                visibleItem.add("pagedown" + i);
            }
            pageItem.add("pageup" + i);
            pageItem.add("pagedown" + i);
        }
        if (!disVisibleItem.isEmpty()) {
            this.getView().setVisible(false, disVisibleItem.toArray(new String[0]));
        }
        if (!visibleItem.isEmpty()) {
            this.getView().setVisible(true, visibleItem.toArray(new String[0]));
        }
        // Every page button is switched together: enabled only when more than one mapping exists.
        this.getView().setEnable(!single, pageItem.toArray(new String[0]));

        //现在填充基础页面信息
        for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
            TabPage page = this.getControl("tag" + entry.getKey());
            page.setText(new LocaleString(entry.getValue()));
        }
        fillEntryDataForTag(groupMap);
    }

    private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> valueSet = entry.getValue();
            int rowCount = 0;
            Long groupKey = entry.getKey();
            // The entry is emptied before filling, so rowCount matches the index of each newly
            // created row.
            getModel().deleteEntryData("entity" + groupKey);
            for (DynamicObject rowData : valueSet) {
                getModel().createNewEntryRow("entity" + groupKey);
                DynamicObject entryRow = getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
                entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
                entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
                entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
                entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
            }
            this.getView().updateView("entity" + groupKey);
        }
    }

    @Override
    public void actionSave(String spreadJson) {
        super.actionSave(spreadJson);
        //设置列是否可见
        setVisible();
        setColumnVisble();
        // The modified flag is cleared before closing, so closing after a save is not treated as
        // leaving unsaved changes.
        if ("true".equals(this.getPageCache().get("canCloseWindow"))) {
            this.setModifyStatus(false);
            this.getView().close();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The split-screen page is told to close only when it is still open and its socket is
        // alive.
        if (isSpiltScreanModel()) {
            closeSpiltScreanPage();
        }
    }

    /**
     * 通知关闭分屏页面
     */
    private void closeSpiltScreanPage() {
        CommandParam com = new CommandParam("bcm_adjustoffset_entry",
                "bcm_adjustoffset_bottom", "closeSpiltScreanPage");
        AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), getSpiltScreanPageId(), getSpiltScreanPageId(), com);
    }

    private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback, Map<String, Object> commonDim) {
        IFormView view = plugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multif7_adjshareorg");
        formShowParameter.setCustomParams(commonDim);

        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
                QFilter.of("model = ? and number = ?", modelId, PresetConstant.ENTITY_DIM).toArray());
        // Without an entity dimension for the model, a tip is shown and the form is not opened.
        if (queryOne == null) {
            view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("modelId", modelId);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }

    @Override
    public boolean isSpiltScreanModel() {
        String newSpiltScreanPageId = getSpiltScreanPageId();
        // Split-screen mode needs both the view for the stored page id and a live websocket for
        // the bottom page of this account, tenant and user.
        return (getView().getView(newSpiltScreanPageId) != null
                && BcmWebSocketManger.isWSAlive(BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", RequestContext.getOrCreate().getAccountId(), RequestContext.getOrCreate().getTenantId(), RequestContext.getOrCreate().getUserId(), newSpiltScreanPageId)));
    }
}
