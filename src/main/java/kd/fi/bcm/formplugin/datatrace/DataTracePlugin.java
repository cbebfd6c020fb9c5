package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    private static String spreadKey = "report";
    private static String UNAGGROW = "unaggrow";
    private static final String ISCANDIF = "candif";
    private static final Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList(new String[]{"ADJT", "SADJ",
            "EJET", "SEJE", "CCTotal", "CC", "PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ",
            "SEIC", "SEOE", "SEOther", "SEIT", "SECF"}));
    private static final Set<String> doNotIncludeSub = new HashSet<>(Arrays.asList(new String[]{"Account", "ChangeType",
            "Currency", "Process", "AuditTrail"}));
    private static final String[] staticFixHeads = {"Process", "AuditTrail", "Entity", "Account", "ChangeType",
            "Currency"};
    private static final String[] staticFixHeadsATCT = {"Process", "Entity", "Account", "Currency"};
    private static final String[] staticFixHeads1 = {"Entity", "Account", "ChangeType", "Currency"};
    private static final String[] staticFixHeads1ATCT = {"Entity", "Account", "Currency"};
    private static final String[] staticDifTraceProcess = {"ERpt", "DIF", "Rpt"};
    private static final String[] selectDimList = {"Entity", "AuditTrail", "Process", "Currency"};
    private static final String[] selectDimListATCT = {"Entity", "Process", "Currency"};
    private static final String UNFOLDFILED = "unfoldFiled";
    private static final String TRACE_MODEL = "tracemodel";

    /**
     * Read once when the plugin instance is created; later changes to the parameter are not picked
     * up by this instance.
     */
    private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    private static final String UNFOLD_TO_X = "unfoldtox";
    private static final String FATHER_CURRENCY = "fatherCurrency";
    private static final String CELL_VALUE = "cellValue";

    /**
     * 展开前缀
     */
    public static final String EXPAND_PLUS = "▶ ";
    /**
     * Prefix of a row whose children are shown. EXPAND_PLUS marks a collapsed row that can be
     * unfolded.
     */
    public static final String EXPAND_SUB = "▽ ";

    /**
     * 添加同级对齐
     */
    private static final String PEER_ALIGNMENT = "    ";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public String getSpreadKey() {
        return DataTracePlugin.spreadKey;
    }

    /**
     * 触发事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        Sheet sheet = this.getEffectiveSheet();
        Map<String, Object> captionInfo;
        switch (key) {
            case "btn_showallcolumn":
                String inputMode = this.getModel().getValue("hiddeninfo").toString();
                captionInfo = new HashMap<>(16);
                // hiddeninfo toggles between "hidden" and "isdisplay", and the button caption is
                // switched to offer the opposite action.
                if ("hidden".equals(inputMode)) {
                    this.getModel().setValue("hiddeninfo", "isdisplay");
                    captionInfo.put("text",
                            new LocaleString(ResManager.loadKDString("隐藏其余列", "DataTracePlugin_1",
                                    "fi-bcm-formplugin", new Object[]{})));
                    setColumnDisplay(sheet, true);
                } else {
                    this.getModel().setValue("hiddeninfo", "hidden");
                    captionInfo.put("text",
                            new LocaleString(ResManager.loadKDString("显示所有列", "DataTracePlugin_2",
                                    "fi-bcm-formplugin", new Object[]{})));
                    setColumnDisplay(sheet, false);
                }
                this.getView().updateControlMetadata("btn_showallcolumn", captionInfo);
                break;
            case "btn_packup":
                packUp(sheet);
                break;
            case "btn_export":
                Map<String, Object> exportParams = new HashMap<>(16);
                exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        ResManager.loadKDString("数据追溯", "DataTracePlugin_3", "fi-bcm-formplugin", new Object[]{}));
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), DataTracePlugin.spreadKey, exportParams);
                break;
            case "btn_unfolddescendant":
                // -9999 means no depth limit, and checkUnfold and unfoldAllRow treat it that way.
                unfoldAllDescendants(-9999);
                break;
            case "btn_unfoldlevel1":
                unfoldAllDescendants(1);
                break;
            case "btn_unfoldlevel2":
                unfoldAllDescendants(2);
                break;
            case "btn_unfoldlevel3":
                unfoldAllDescendants(3);
                break;
            case "btn_unfoldlevelX":
                unfoldLevelToX();
                break;
            case "linkdata":
                linkData();
                break;
            case "btn_link_integration":
                linkIntegration();
                break;
            case "unfoldbyorg":
                // Changing the unfold field clears the sheet and rebuilds it from scratch, because
                // existing expansions belong to the previous field.
                this.getPageCache().put(UNFOLDFILED, "Entity");
                packUp(sheet);
                visibleButton();
                break;
            case "unfoldbyprocess":
                this.getPageCache().put(UNFOLDFILED, "Process");
                packUp(sheet);
                visibleButton();
                break;
            case "difmodel":
                List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) getFormCustomParam("selectDimCell");
                handleProcessCS(selectDimCell);
                Map<String, Object> dimList = this.getMemberFromJson(selectDimCell);
                Map<String, Object> commonMemberList = (Map<String, Object>) getFormCustomParam("commonMemberList");
                // Entries from commonMemberList overwrite members of the same dimension taken from
                // the selected cells.
                commonMemberList.forEach((k, v) -> {
                    dimList.put(k, v);
                });
                // The "model" parameter must arrive as a Long; any other boxed type fails this
                // cast with ClassCastException.
                long modelId = (long) this.getFormCustomParam("model");
                // Entity must be present in the merged map, otherwise toString throws
                // NullPointerException.
                String orgNum = dimList.get("Entity").toString();
                dimList.get("Process").toString();
                dimList.get("Currency").toString();
                dimList.get("AuditTrail").toString();
                String cube = MemberReader.findModelNumberById(modelId);

                IDNumberTreeNode pnode = MemberReader.findProcessMemberByNum(cube, "DIF");
                MemberReader.findEntityMemberByNum(cube, orgNum);
                if (pnode == IDNumberTreeNode.NotFoundTreeNode) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("过程无差额成员，请先到维度页面生成合并差额过程成员。",
                                    "DataTracePlugin_27", "fi-bcm-formplugin",
                                    new Object[]{}));
                    return;
                }
                getPageCache().put(ISCANDIF, "1");
            // No break above: "difmodel" falls through into these steps after setting the candif
            // flag, so TRACE_MODEL stores "difmodel" and the sheet is rebuilt from the Entity
            // view. When the DIF process member is missing, the return above skips both the flag
            // and the mode change.
            case "normalmode":
                this.getPageCache().put(UNFOLDFILED, "Entity");
                this.getPageCache().put(TRACE_MODEL, key);
                packUp(sheet);
                this.changeModel(key);
                break;
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                this.getModel().setValue("showtype", key);
                changeDisplay(sheet, key);
                break;
            default:
                break;
        }
    }

    /**
     * unfoldToX
     */
    private void unfoldLevelToX() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, UNFOLD_TO_X));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (UNFOLD_TO_X.equals(actionId) && null != closedCallBackEvent.getReturnData()) {
            // Return data is null when the dialog closes without a value. Otherwise it must be an
            // Integer.
            int x = (int) closedCallBackEvent.getReturnData();
            unfoldAllDescendants(x);
        }
    }

    private void clearSpreadData(Sheet sheet) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
        map.put("status", true);
        int rowCount = sheet.getMaxRowCount();
        List<Integer> delNumberList = new ArrayList<>(rowCount);
        // Always deletes row 1 so the header at row 0 survives. Each deletion shifts the next row
        // up, so rowCount - 1 deletions empty the body. For rowCount 5 it deletes four times and
        // sends [1, 1, 1, 1] so the client repeats the same steps.
        for (int i = 1; i < rowCount; i++) {
            delNumberList.add(1);
            sheet.delRow(1);
        }
        map.put("data", delNumberList);
        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 按钮事件
     */
    private void packUp(Sheet sheet) {
        // Everything below the header is removed before the data is rebuilt, so no expanded rows
        // remain.
        this.clearSpreadData(sheet);
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // 字段索引定位法
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        buildSpreadData(sheet, cellValues, columnIndexMap);
    }

    /**
     * 禁用公式穿透
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        this.getView().showTipNotification(
                ResManager.loadKDString("本页面暂不支持公式向导", "DataTracePlugin_4", "fi-bcm-formplugin", new Object[0]));
    }

    public void unfoldAllDescendants() {
        unfoldAllDescendants(-9999);
    }

    public void unfoldAllDescendants(int unfoldLevel) {
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        // Start and end are equal for a single cell, so zero here means exactly one row or column
        // is selected.
        int selectRow = selector.getEndRow() - selector.getStartRow();
        int selectCol = selector.getEndCol() - selector.getStartCol();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // Row 0 is the header, and its cells carry the dimension number of each column.
        Object dimNumber = sheet.getCell(0, colNumber).getUserObject("number");
        if (dimNumber != null && checkUnfold(dimNumber.toString(), unfoldLevel)) {
            return;
        }
        // 字段索引定位法
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        // Row 0 is excluded so the header cannot be unfolded. The cell must carry a member number.
        if (rowNumber > 0 && selectRow == 0 && selectCol == 0 && selectCell.getUserObject("number") != null) {
            // Requires the sheet to have rMoney and fMoney columns, since a missing index fails on
            // unboxing. Amount columns cannot be unfolded.
            if (colNumber != columnIndexMap.get("rMoney") && colNumber != columnIndexMap.get("fMoney")) {
                // Leading full-width and ASCII spaces are the level indent and are stripped before
                // checking the expand prefix.
                String values = selectCell.getValue().toString().replaceAll("^[　 ]+", "");
                if (values.startsWith(EXPAND_PLUS)) {
                    unfoldAllRow(sheet, rowNumber, colNumber, unfoldLevel);
                } else if (values.startsWith(EXPAND_SUB)) {
                    // 已展开,先折叠再展开
                    packUpRow(rowNumber, colNumber, sheet, selectCell);
                    unfoldAllRow(sheet, rowNumber, colNumber, unfoldLevel);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            // 请选择一个有效单元格。
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个有效单元格。", "DataTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Returns TRUE when the unfold must be aborted. -9999 means all descendants and is never
     * blocked. AuditTrail and Process only allow all descendants, and any other level must be
     * positive.
     */
    private Boolean checkUnfold(String number, int unfoldLevel) {
        if (unfoldLevel == -9999) {
            return Boolean.FALSE;
        } else {
            if ("AuditTrail".equals(number)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("审计线索维度不支持展开到1/2/3/X级，请直接展开所有下级。", "DataTracePlugin_24"
                                , "fi-bcm-formplugin", new Object[0]));
                return Boolean.TRUE;
            } else if ("Process".equals(number)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("合并过程维度不支持展开到1/2/3/X级，请直接展开所有下级。", "DataTracePlugin_25"
                                , "fi-bcm-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
        }
        if (unfoldLevel <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9",
                            "fi-bcm-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void unfoldAllRow(Sheet sheet, int rowNumber, int colNumber, int unfoldLevel) {
        boolean isOrgUnfold = isOrgUnfold();
        int selectDimLevel = Integer.parseInt(sheet.getCell(rowNumber, colNumber).getUserObject().get("level").toString());
        Pair<Integer, String> insertRowCount = this.addNewRow(rowNumber, colNumber, sheet, isOrgUnfold);
        if (insertRowCount.p1 > 0) {
            int maxOpeRowCount = rowNumber + insertRowCount.p1;
            // The upper bound grows as children are inserted, so rows added during the loop are
            // also visited, in tree order. Depth is limited by dimLevel - selectDimLevel <
            // unfoldLevel. With the selected row at level 2 and unfoldLevel 2, level-3 children
            // are expanded, but level-4 grandchildren (difference 2) are not.
            for (int i = rowNumber + 1; i < maxOpeRowCount + 1; i++) {
                Cell cell = sheet.getCell(i, colNumber);
                String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
                int dimLevel = Integer.parseInt(cell.getUserObject().get("level").toString());
                if (tempValues.startsWith(EXPAND_PLUS) && (unfoldLevel == -9999 || dimLevel - selectDimLevel < unfoldLevel)) {
                    Pair<Integer, String> insertCount = addNewRow(i, colNumber, sheet, isOrgUnfold);
                    if (insertCount.p1 > 0) {
                        maxOpeRowCount = maxOpeRowCount + insertCount.p1;
                    }
                }
            }
        } else {
            // The message from addNewRow is preferred; the generic no-data tip is used only when
            // it is empty.
            String msg = StringUtils.isEmpty(insertRowCount.p2) ? ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]) : insertRowCount.p2;
            this.getView().showTipNotification(msg);
        }
        //缓存表格数据
        cacheSpreadModel();
    }

    /**
     * 自动加载行后，前端修改相关单元格背景色
     */
    private void afterAddNewRows(Sheet sheet, int rowNumber, Cell clickCell, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, int insertRowCount, Set<Integer> hyperlinkSet, Set<Integer> grayBackColorRows) {
        if (insertRowCount > 0) {
            SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
            //更新父节点的展开行数
            SearchHelper.updateDataTraceParenOpenRowCount(sheet, clickCell, insertRowCount, true);

            Set<Integer> unAggRows = this.getUnAggRowfromCache();

            // Cached unaggregated row indices below the insertion point move down by
            // insertRowCount. They are collected in newRow first, so a shifted index cannot clash
            // with an index not yet visited. For rowNumber 3 and 4 inserted rows, row 5 becomes 9
            // and row 3 stays.
            Iterator<Integer> iterator = unAggRows.iterator();
            Set<Integer> newRow = new HashSet<>(10);
            while (iterator.hasNext()) {
                int row = iterator.next();
                if (row > rowNumber) {
                    iterator.remove();
                    newRow.add(row + insertRowCount);
                }
            }
            unAggRows.addAll(newRow);
            // 背景色
            SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, rowNumber + 1, 0, insertRowCount, sheet.getMaxColumnCount(), "#FFFFFF", false);

            // The clicked row is highlighted only when it is not an unaggregated row, so the gray
            // marking is kept.
            if (!unAggRows.contains(rowNumber)) {
                SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, rowNumber, 0, 1, sheet.getMaxColumnCount(), "#eff3fd", false);
            }

            for (Integer row : grayBackColorRows) {
                SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, row, 0, 1, sheet.getMaxColumnCount(), "#cbcbcb", false);
            }
            // Gray rows are recorded as unaggregated, so later insertions shift them and they keep
            // their color.
            unAggRows.addAll(grayBackColorRows);
            this.cacheUnAggRow(unAggRows);
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, rowNumber + 1, 0, insertRowCount, sheet.getMaxColumnCount());
            setTwoPoint(sheet, columnIndexMap);
            //为需要超链接的行设置超链接
            for (int num : hyperlinkSet) {
                // The hyperlink goes only on the fMoney cell of each listed row.
                spreadEasyInvoker.setHyperLinkCellSimple(num, columnIndexMap.get("fMoney"), 1, 1, "openDataEntry");
            }
            //点击行的金额单元格按需变色
            int clickRowNum = clickCell.getRow();
            Cell rMoneyCell = sheet.getCell(clickRowNum, columnIndexMap.get("rMoney"));
            if (rMoneyCell.getUserObject("needChangeColor") != null) {
                SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, clickRowNum, columnIndexMap.get("rMoney"), 1, 1, "#ffd4aa", false);
            }
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), DataTracePlugin.spreadKey, Lists.newArrayList(cellValues));
        }
    }

    /**
     * 从缓存获取已经加载的未聚合行号
     */
    private Set<Integer> getUnAggRowfromCache() {
        Set<Integer> result;
        if (this.getPageCache().get(DataTracePlugin.UNAGGROW) != null) {
            result = SerializationUtils.fromJsonString(this.getPageCache().get(DataTracePlugin.UNAGGROW), Set.class);
        } else {
            result = new HashSet<>(10);
        }
        return result;
    }

    /**
     * 存入未聚合行到缓存，公用方法
     */
    private void cacheUnAggRow(Set<Integer> rows) {
        this.getPageCache().put(DataTracePlugin.UNAGGROW, SerializationUtils.toJsonString(rows));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildAllData(false);
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
        spreadEasyInvoker.addContextMenuItem("unfoldAllDescendants",
                ResManager.loadKDString("展开所有下级", "DataTracePlugin_7", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        // The extended-data link menu is not offered in the RPT application.
        if (!ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
            spreadEasyInvoker.addContextMenuItem("linkExtData",
                    ResManager.loadKDString("联查拓展数据", "DataTracePlugin_8", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"});
        }
        //设置按钮可见性
        settingButtonIsVisibleByConfigParam();
        if (!supportNewLink) {
            this.getView().setVisible(false, new String[]{"linkdata"});
        }
    }

    /**
     * 按配置参数设置按钮可见性
     */
    private void settingButtonIsVisibleByConfigParam() {
        //不满足配置条件时隐藏联查集成
        if (!ConfigServiceHelper.isHwApp()) {
            this.getView().setVisible(false, new String[]{"btn_link_integration"});
        }
        this.visibleButton();
    }
}
