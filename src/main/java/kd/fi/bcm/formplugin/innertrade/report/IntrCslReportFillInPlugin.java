/*
 * Drives a spreadsheet report tab whose data rows begin at the tab's start point row and whose
 * columns follow the tab's field list. Listeners registered on the spread refuse row insertion or
 * removal above that row. After an insert or removal they mark the form modified, resync stored
 * positions and, after an insert, reapply locks. The calculate button validates the rows first,
 * reloads the template spread, re-formats the data area, then collects the non-blank rows as
 * IntrRow objects for IntrMergeHelper.caculateData, whose result refills the tab. Nearly every
 * method reads the currently selected tab from getReportTabInfoManager(), so a tab must be
 * selected before any of them runs.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 内部交易合并抵消表
 */
public class IntrCslReportFillInPlugin extends AbstractIntrReportPlugin {

    /**
     * Before-listeners can veto an operation through setCancel; after-listeners run only for
     * operations that were not cancelled.
     */
    @Override
    public void initSubSpreadListener() {

        // Insertion is cancelled, with a tip, when checkIsHeadRow finds a target row above the
        // first data row or finds no target rows at all.
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, (e) -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (checkIsHeadRow(excuteinfo)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("表头以上不允许插行和删行。", "IntrCslReportFillInPlugin_1", "fi-bcm-formplugin"));
            }
        });

        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (checkIsHeadRow(excuteinfo)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("表头以上不允许插行和删行。", "IntrCslReportFillInPlugin_1", "fi-bcm-formplugin"));

            }
        });

        // After an insert the form is flagged modified and stored row and column positions are
        // shifted by updateRowAndCol. Then updateStyle(false) relocks the header band and the
        // read-only columns so that the new rows carry the same locks.
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            setModified(true);
            updateRowAndCol(excuteinfo);
            updateStyle(Boolean.FALSE); // 插行后加锁
        });

        // After a removal only the stored positions and the modified flag are updated; styles are
        // not reapplied here.
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            setModified(true);
        });
    }

    /**
     * The operation data holds the affected row indexes. With a start row of 5, rows [5, 6] pass,
     * but [4, 6] counts as header because 4 < 5. An empty or null list is also treated as header,
     * so an operation with no known rows is always blocked.
     */
    private boolean checkIsHeadRow(final AskExcuteInfo excuteinfo) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (CollectionUtils.isNotEmpty(excuteinfo.getOperationdata())) {
            for (Integer opRowNum : excuteinfo.getOperationdata()) {
                if (opRowNum < tab.getStartPoint().p1) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles the click first; this plugin then reacts only to btn_caculate and
        // ignores every other key.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_caculate":
                caculateData();
                break;
            default:
                break;
        }
    }

    /**
     * Conditions and data are checked before the loading mask is shown, so a failed check returns
     * without a mask to hide. The stored template supplies both the client spread JSON and a
     * parsed SpreadManager, which updateTemplateConfig and updateTab work on. The rows sent to the
     * calculation are read from getSpreadModel(), not from that freshly parsed manager.
     */
    private void caculateData() {
        if (!validateCondition()) {
            this.getView().showTipNotification(ResManager.loadKDString("请完善搜索条件！", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin"));
            return;
        }
        if (!validateData()){
            return;
        }
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin")));

        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        DynamicObject ts = IntrTemplateHelper.getTemplateSpread(tab.getModelId(), tab.getTemplateId());
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", ts.getString("spreadjson"));
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
        updateTemplateConfig(tab, sm);
        // getIntrParam supplies the tab's calculation parameters, and the calculated table
        // returned by IntrMergeHelper is written into the tab through updateTab.
        updateTab(tab, sm, IntrMergeHelper.caculateData(getIntrParam(tab), getAllRowData(tab, getSpreadModel())));
        updateButtonAndStyle(tab);
        getView().hideLoading();
        // The log action name and its description use the same localized calculation text. The
        // description is built for the tab that is selected at this moment.
        writeLog(ResManager.loadKDString("公式计算", "IntrMultiTabReportFillInPlugin_14", "fi-bcm-formplugin"), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("公式计算", "IntrMultiTabReportFillInPlugin_14", "fi-bcm-formplugin")));
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
    }

    /**
     * For every field column, the rows above the start row (the header band) are always locked.
     * With a start row of 3, the first lockCell call covers rows 0 to 2. The data band, from the
     * start row over the sheet's row count, is locked only when lock is true or the field is
     * read-only. Batch mode queues the calls and startToInvoke sends them together.
     */
    @Override
    protected void updateStyle(boolean lock) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        List<IntrField> head = tab.getFileds();
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        int rowSize = getMaxRowCount(sheet);
        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            invoker.lockCell(0, colIndex, startPoint.p1, 1);
            if (lock || intrField.isReadOnly()) {
                invoker.lockCell(startPoint.p1, colIndex, rowSize, 1);
            }
        }
        invoker.startToInvoke();
    }


    @Override
    protected void handleMenuItem(boolean lockTable) {
        // All menu items on the report spread are first made visible again. The list below then
        // hides items again, so nothing hidden by an earlier call stays hidden unless it is listed
        // here.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report",
                MapInitHelper.ofMap("isHide", false));
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        // Column insertion and deletion are always hidden, while row insertion and deletion follow
        // lockTable. A locked table therefore offers no row editing from the menu.
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockTable));

        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockTable));

        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockTable));

        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockTable));

        // Entries inside the insert submenu are addressed by the parent item name plus the SUBMENU
        // key. Only insert-rows-top follows lockTable; insert-below, insert-left and insert-right
        // are hidden in every case.
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowsTop, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockTable));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowsBottom, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColsRight, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        // WORKAREA limits an entry to the column-header or row-header menu. This lets the same
        // action be hidden in one area while it is handled separately in another.
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsLeft,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsRight,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockTable));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // Sorting, cell formatting and hiding or unhiding rows and columns are always hidden,
        // whatever lockTable is.
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.cellsFormat, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideRows,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
        // The two custom lookup items are added after the hide list has been sent, and both apply
        // only to the viewport work area.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.addContextMenuItem("linkAdjust", ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin"), new String[]{"viewport"});
        invoker.addContextMenuItem("linkHistory", ResManager.loadKDString("联查历史", "IntrCslReportFillInPlugin_5", "fi-bcm-formplugin"), new String[]{"viewport"});
        invoker.startToInvoke();
    }

    @Override
    protected void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager spreadManager) {
        // The input styles are applied over TMP_INIT_ROW_COUNT rows from the start row, regardless
        // of how many rows the template sheet has. floatTemplateFormate runs first, so the styles
        // land on the rebuilt rows.
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        Sheet sheet = getEffectiveSheet(spreadManager);
        int rowSize = IntrConstant.TMP_INIT_ROW_COUNT;
        floatTemplateFormate(tab, spreadManager);
        setAddRowStyle(tab, sheet, startPoint.p1, rowSize);
    }

    @Override
    protected void extendRowStyle(IntrReportTabInfo tab, Sheet newSheet, List<LinkedHashMap<String, Object>> values) {
        OptionalInt maxRow = values.stream().mapToInt(e -> Integer.parseInt(e.get("r").toString())).max();
        if (maxRow.isPresent()) {
            int maxRowCount = getMaxRowCount(newSheet);
            if (maxRow.getAsInt() > maxRowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请执行公式计算。", "IntrCslReportFillInPlugin_4", "fi-bcm-formplugin"));
                setAddRowStyle(tab, newSheet, maxRowCount, maxRow.getAsInt() - maxRowCount + 1);
            }
        }
    }

    /**
     * 浮动式处理模板
     */
    protected void floatTemplateFormate(IntrReportTabInfo tab, SpreadManager spreadManager) {
        // The row count used is the larger of the sheet's own count and TMP_INIT_ROW_COUNT. With
        // start row 5 and a count of 50, 44 rows (50 - 5 - 1) are deleted from row 6, and 44 are
        // inserted at row 5. The total row count therefore stays the same, while every row below
        // the start row is newly inserted.
        Sheet sheet = getEffectiveSheet(spreadManager);
        int maxRowCount = sheet.getMaxRowCount() > IntrConstant.TMP_INIT_ROW_COUNT ? sheet.getMaxRowCount() : IntrConstant.TMP_INIT_ROW_COUNT;
        SpreadClientInvoker.invokeBatchDelRow(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1 + 1, (maxRowCount - tab.getStartPoint().p1 - 1));
        SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1, (maxRowCount - tab.getStartPoint().p1 - 1), true);
    }

    /**
     * Only the start-row cell of each field column has its user objects cleared, and this happens
     * whether or not the field is typed afterwards. Editable fields with a non-empty show type get
     * the F7-type cell setting over rowSize rows from stratRow. dst is 0 for show type "F7" and 1
     * for any other show type. Read-only fields, and fields with an empty show type, are left
     * untyped.
     */
    private void setAddRowStyle(IntrReportTabInfo tab, Sheet sheet, int stratRow, int rowSize) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(Boolean.TRUE);
        List<IntrField> head = tab.getFileds();
        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            Cell cell = sheet.getCell(stratRow, colIndex);
            cell.clearAllUserObject();
            if (!intrField.isReadOnly() && StringUtils.isNotEmpty(intrField.getShowType())) {
                int dst = 1;
                if (("F7").equals(intrField.getShowType())) {
                    dst = 0;
                }
                invoker.setF7TypeCell(stratRow, colIndex, rowSize, 1, 0, dst);
            }
        }
        invoker.startToInvoke();
    }

    @Override
    protected void insertRows(Sheet sheet, int copyIndex, int needtotalrows) {
        int realMaxRowCount = getMaxRowCount(sheet);
        if (needtotalrows > realMaxRowCount) {
            SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), copyIndex,
                    needtotalrows - realMaxRowCount, true);
            setAddRowStyle(getReportTabInfoManager().getCurrSelectReportTabInfo(), sheet, realMaxRowCount, needtotalrows - realMaxRowCount);
        }
    }

    @Override
    protected int getMaxRowCount(Sheet sheet) {
        // The sheet's own row count is used as it is. updateTemplateConfig, by contrast, styles a
        // fixed TMP_INIT_ROW_COUNT rows.
        return sheet.getMaxRowCount();
    }

    @Override
    protected boolean validateData() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        Pair<Integer, Integer> point = tab.getStartPoint();
        List<IntrField> fileds = tab.getFileds();
        List<IntrField> requiredFields = fileds.stream().filter(IntrField::isRequired).collect(Collectors.toList());
        List<IntrField> dimFields = fileds.stream().filter(e -> "F7".equals(e.getShowType())).collect(Collectors.toList());
        List<IntrField> uniqueFields = fileds.stream().filter(IntrField::isUnique).collect(Collectors.toList());
        int maxRowCount = getMaxRowCount(sheet);
        Map<String, Integer> keyMap = new HashMap<>(16);
        // Effective entities are keyed by number. When two entities share a number, the later one
        // wins.
        Map<String, IDNumberTreeNode> entityMap = getEffectiveEntity(null).stream().collect(Collectors.toMap(IDNumberTreeNode::getNumber, v -> v, (e1, e2) -> e2));
        for (int i = point.p1; i <= maxRowCount; i++) {
            List<Cell> row = sheet.getRow(i, Boolean.TRUE);
            if (isBlanRow(tab, row)) {
                continue;
            }
            for (IntrField field : requiredFields) {
                String reqField = field.getNumber();
                Object cellValue = getCellValue(row.get(tab.getColIndex(reqField)));
                if (cellValue == null || org.apache.commons.lang3.StringUtils.isBlank(cellValue.toString())) {
                    String mergeName = IntrTemplateHelper.getTemplateInfo(getModelId(), tab.getTemplateId()).getString("mergenode.name");
                    String tip = String.format(ResManager.loadKDString("拓展数据模型\"%1$s\"设置了\"%2$s\"为必录项，请补充完整第\"%3$s\"行的信息后再保存。", "IntrMultiTabReportFillInPlugin_45", "fi-bcm-formplugin"), mergeName, field.getName(), i + 1);
                    // For the seller and buyer fields the generic model message is replaced, and
                    // the tip names the party instead of the model.
                    if (IntrConstant.FIELD_ORG_NUMBER.equals(reqField)) {
                        tip = String.format(ResManager.loadKDString("\"%1$s\"为必录项，请补充完整第\"%2$s\"行的信息后再保存。", "IntrMultiTabReportFillInPlugin_47", "fi-bcm-formplugin"), IntrConstant.getSellerName(), i + 1);
                    }
                    if (IntrConstant.FIELD_IC_NUMBER.equals(reqField)) {
                        tip = String.format(ResManager.loadKDString("\"%1$s\"为必录项，请补充完整第\"%2$s\"行的信息后再保存。", "IntrMultiTabReportFillInPlugin_47", "fi-bcm-formplugin"), IntrConstant.getBuyerName(), i + 1);
                    }
                    this.getView().showTipNotification(tip);
                    return Boolean.FALSE;
                }
            }
            if (!validateDim(modelNumber, tab, i, row, dimFields)) {
                return Boolean.FALSE;
            }
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");

            // Seller and buyer are read from their fixed field columns. The string form of each
            // cell value is looked up as an entity number.
            Object sellNum = getCellValue(row.get(tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER)));
            Object buyNum = getCellValue(row.get(tab.getColIndex(IntrConstant.FIELD_IC_NUMBER)));
            IDNumberTreeNode sellNode = entityMap.get(sellNum.toString());
            IDNumberTreeNode buyNode = entityMap.get(buyNum.toString());
            if (sellNode == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("[%1$s]在此期间未生效或不参与当前组织的合并，请检查第%2$s行的数据后再保存。", "IntrMultiTabReportFillInPlugin_49", "fi-bcm-formplugin"), sellNum, i + 1));
                return Boolean.FALSE;
            }
            if (buyNode == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("[%1$s]在此期间未生效或不参与当前组织的合并，请检查第%2$s行的数据后再保存。", "IntrMultiTabReportFillInPlugin_49", "fi-bcm-formplugin"), buyNum, i + 1));
                return Boolean.FALSE;
            }

            // A row whose seller and buyer are the same entity is rejected. So is any pair for
            // which checkCommonParentEntity fails against the longnumber of the current form
            // entity.
            if (sellNode.getNumber().equals(buyNode.getNumber()) || !IntrEntityHelper.checkCommonParentEntity(entity.getString("longnumber"), sellNode.getLongNumber(), buyNode.getLongNumber())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("销售方和采购方的直接共同父级须为当前组织[%1$s]，请检查第%2$s行的数据后再保存。", "IntrMultiTabReportFillInPlugin_48", "fi-bcm-formplugin"), entity.getString("name"), i + 1));
                return Boolean.FALSE;
            }
            // keyMap keeps the first row on which each unique key appeared. A later duplicate
            // therefore cites both rows, 1-based: rows 7 and 12 are reported as Line:8 and
            // Line:13.
            String uniKey = getUniqueKey(tab, uniqueFields, row);
            if (keyMap.containsKey(uniKey)) {
                String mergeName = IntrTemplateHelper.getTemplateInfo(getModelId(), tab.getTemplateId()).getString("mergenode.name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("拓展数据模型\"%1$s\"的唯一字段不允许重复，请检查数据后再保存：Line:%2$s与Line:%3$s重复。", "IntrMultiTabReportFillInPlugin_46", "fi-bcm-formplugin"), mergeName, keyMap.get(uniKey) + 1, i + 1));
                return Boolean.FALSE;
            } else {
                keyMap.put(uniKey, i);
            }

        }
        return Boolean.TRUE;
    }

    /**
     * A row with no cells is blank. Otherwise it is blank only when every column in the field
     * index map holds null or whitespace-only text; cells outside the map are ignored.
     */
    private boolean isBlanRow(IntrReportTabInfo tab, List<Cell> row) {
        if (row.size() == 0) {
            return Boolean.TRUE;
        } else {
            for (Map.Entry<String, Integer> kv : tab.getFieldIndexMap().entrySet()) {
                Object cellValue = getCellValue(row.get(kv.getValue()));
                if (cellValue != null && org.apache.commons.lang3.StringUtils.isNotBlank(cellValue.toString())) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    }

    @Override
    protected List<IntrRow> getAllRowData(IntrReportTabInfo tab, SpreadManager spreadManager) {
        List<IntrRow> rows = new ArrayList<>(16);
        Sheet sheet = getEffectiveSheet(spreadManager);
        List<IntrField> mergeFieldList = tab.getFileds();
        int maxRowCount = getMaxRowCount(sheet);
        for (int i = tab.getStartPoint().p1; i <= maxRowCount; i++) {
            List<Cell> row = sheet.getRow(i, Boolean.TRUE);
            if (isBlanRow(tab, row)) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(mergeFieldList.size());
            for (IntrField field : mergeFieldList) {
                Object cellValue = getCellValue(row.get(tab.getColIndex(field.getNumber())));
                data.put(field.getNumber(), cellValue);
            }
            rows.add(new IntrRow(data, i));
        }
        return rows;
    }

    @Override
    protected void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker, Sheet sheet, List<IntrField> head) {

    }

    @Override
    protected boolean isClsReport() {
        return Boolean.TRUE;
    }

    @Override
    protected void afterSaveSubAction() {

    }
}
