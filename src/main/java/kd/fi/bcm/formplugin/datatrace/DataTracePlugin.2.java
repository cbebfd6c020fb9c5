package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {
    private static String spreadKey = "report";
    private static final String[] staticFixHeads = {"Process", "AuditTrail", "Entity", "Account", "ChangeType", "Currency"};
    private static final String[] staticFixHeadsATCT = {"Process", "Entity", "Account", "Currency"};
    private static final String[] staticFixHeads1 = {"Entity", "Account", "ChangeType", "Currency"};
    private static final String[] staticFixHeads1ATCT = {"Entity", "Account", "Currency"};
    private void visibleButton() {
        if(isDifModel()) {
            changeModel("difmodel");
        } else {
            // The normal mode is cached only here; the comparison branch leaves "tracemodel" as it
            // was.
            this.getPageCache().put("tracemodel", "normalmode");
            changeModel("normalmode");
        }
        if (isOrgUnfold()) {
            this.getView().setVisible(false, "unfoldbyorg");
            this.getView().setVisible(true, "unfoldbyprocess");
        } else {
            this.getView().setVisible(true, "unfoldbyorg");
            this.getView().setVisible(false, "unfoldbyprocess");
        }
        // 模型上存在来源字段则显示是否显示数据来源边栏按钮 否则隐藏
        if(OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            this.getView().setVisible(true, "isdatasourcetag");
        } else {
            this.getView().setVisible(false, "isdatasourcetag");
        }
    }
    private void buildAllData(boolean needClearSheet) {
        setPageDimValue();
        // This list collects both header and data cell updates and is sent to the client only
        // once, at the end of buildSpreadData.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        Sheet sheet = this.getEffectiveSheet();
        if (needClearSheet) {
            clearAllContent(sheet);
        }
        buildSpreadHead(sheet, cellValues);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        // Only the header row, row 0, gets the grey background.
        SearchHelper.setCellBackColor(this.getClientViewProxy(), spreadKey, 0, 0, 1, sheet.getMaxColumnCount(), "#f4f4f4", true);
        setFrozen();
        setColumnWidth(sheet.getMaxColumnCount(), columnIndexMap);
        setColumnDisplay(sheet, false);
        // 设置当前表格添加按钮穿透Entity
        this.getPageCache().put("unfoldFiled","Entity");
        this.getPageCache().put("tracemodel", "normalmode");
        buildSpreadData(sheet, cellValues, columnIndexMap);
    }

    private void clearAllContent(Sheet sheet) {
        SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
        int insertCount = 0;
        if (SearchHelper.getObjectCache(this.getView(),"tranceInsertCount") != null) {
            insertCount = (Integer) SearchHelper.getObjectCache(this.getView(),"tranceInsertCount");
            LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
            map.put("status", true);
            List<Integer> delNumberList = new ArrayList<>(insertCount);
            // Row 1 is deleted every time because each deletion shifts the next inserted row up
            // into row 1. The list of 1s tells the client to do the same deletions.
            for (int i = 0; i < insertCount; i++) {
                delNumberList.add(1);
                sheet.delRow(1);
            }
            map.put("data", delNumberList);
            SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
            // Resetting the count keeps a later clear from deleting rows again.
            SearchHelper.setObjectCache(this.getView(),"tranceInsertCount", null);
        }
    }
    private void setColumnDisplay(Sheet sheet, boolean isDisplay) {
        List<String> fixHead = Arrays.asList("Process", "AuditTrail", "Entity", "Account", "ChangeType", "Currency", "fMoney", "rMoney");
        if (!isExistAuditTrailDimension()) {
            fixHead = Arrays.asList("Process", "Entity", "Account", "Currency", "fMoney", "rMoney");
        }
        // The +2 accounts for the fMoney and rMoney columns, which are not dimensions. "colSize"
        // is only cached by buildSpreadHead, so that must run first or this cast fails on null.
        int colSize = (int) SearchHelper.getObjectCache(this.getView(),"colSize") + 2;
        // The array length must equal the number of header cells whose number is outside fixHead,
        // or the loop below overruns it. Example: 10 dimensions with AuditTrail give colSize 12,
        // minus 8 fixed entries, so 4 custom columns are hidden.
        int[] colArray = new int[colSize - fixHead.size()];
        int index = 0;
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            Cell cell = sheet.getCell(0, i);
            if (cell.getUserObject("number") != null) {
                String dinNumber = (String) cell.getUserObject("number");
                if (!fixHead.contains(dinNumber)) {
                    colArray[index] = i;
                    index++;
                }
            }
        }
        SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), spreadKey, colArray, isDisplay);
    }
    private void changeDisplay(Sheet sheet, String type) {
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // Row 0 is the header and is skipped. Only cells carrying both name and number are
        // relabelled.
        for (int i = 1; i < sheet.getTable().size(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell.getUserObject("name") != null && cell.getUserObject("number") != null) {
                    String dinNumber = (String) cell.getUserObject("number");
                    String dinName = (String) cell.getUserObject("name");
                    // 成员加上操作符
                    String value = cell.getValue().toString();
                    StringBuilder sb = new StringBuilder();
                    // A leading two-character marker is kept so that rewriting the label does not
                    // drop it.
                    if (value.startsWith("\u25B6 ") || value.startsWith("\u25BD ")) {
                        sb.append(value, 0, 2);
                    }
                    // 添加操作符
                    appendAgg(sb, value);
                    switch (type) {
                        case "btn_number":
                            sb.append(dinNumber);
                            break;
                        case "btn_name":
                            sb.append(dinName);
                            break;
                        case "btn_numname":
                            sb.append(dinName).append("|").append(dinNumber);
                            break;
                        // An unknown type leaves just the marker and operator in the cell.
                        default:
                            break;
                    }
                    cell.setValue(sb.toString());
                    cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString()));
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        cacheSpreadModel();
    }
    /**
     * Only the first operator found is appended, in this fixed order. A value containing several
     * operator marks keeps just the earliest one in this list.
     */
    private void appendAgg(StringBuilder sb, String value) {
        if (value.contains(AggOprtEnum.ADD.getMiniDesc())) {
            sb.append(AggOprtEnum.ADD.getMiniDesc());
        } else if (value.contains(AggOprtEnum.SUBSTRACT.getMiniDesc())) {
            sb.append(AggOprtEnum.SUBSTRACT.getMiniDesc());
        } else if (value.contains(AggOprtEnum.MULTI.getMiniDesc())) {
            sb.append(AggOprtEnum.MULTI.getMiniDesc());
        } else if (value.contains(AggOprtEnum.DIVIDE.getMiniDesc())) {
            sb.append(AggOprtEnum.DIVIDE.getMiniDesc());
        } else if (value.contains(AggOprtEnum.SKIP.getMiniDesc())) {
            sb.append(AggOprtEnum.SKIP.getMiniDesc());
        } else if (value.contains(AggOprtEnum.NONE.getMiniDesc())) {
            sb.append(AggOprtEnum.NONE.getMiniDesc());
        }
    }

    private void setPageDimValue() {
        this.getModel().setValue("model", this.getFormCustomParam("model"));
        this.getModel().setValue("year", this.getFormCustomParam("year"));
        this.getModel().setValue("period", this.getFormCustomParam("period"));
        this.getModel().setValue("scenario", this.getFormCustomParam("scenario"));
    }
    private void buildSpreadHead(Sheet sheet, List<Map<String, Object>> cellValues) {
        // 获取所有维度（去除年、期间、版本）
        DynamicObjectCollection col = getAllDimInfo();
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for (DynamicObject obj : col) {
            allDimMap.put(obj.getString("number"), obj);
        }
        SearchHelper.setObjectCache(this.getView(),"colSize", col.size());
        int colIndex = 0;
        //固定维度
        String[] fixHead = staticFixHeads;
        // 判断是否存在审计追踪
        if (!isExistAuditTrailDimension()) {
            fixHead = staticFixHeadsATCT;
        }
        // trancedim must be non-null here, since toString is called on it.
        if ("org".equalsIgnoreCase(getModel().getValue("trancedim").toString())) {
            // 按组织追溯时的固定维度
            fixHead = staticFixHeads1;
            if (!isExistAuditTrailDimension()) {
                fixHead = staticFixHeads1ATCT;
            }
            // In org mode the entity-side heads and the money columns come first. Process (and
            // AuditTrail) are then appended after rMoney with no money columns. Example without
            // AuditTrail: columns 0-3 are dimensions, 4 is fMoney, 5 is rMoney, 6 is Process.
            colIndex = buildFixDim(sheet, cellValues, allDimMap, fixHead, true, colIndex) + 1;
            fixHead = new String[]{"Process", "AuditTrail"};
            if (!isExistAuditTrailDimension()) {
                fixHead = new String[]{"Process"};
            }
            colIndex = buildFixDim(sheet, cellValues, allDimMap, fixHead, false, colIndex);
        } else {
            colIndex = buildFixDim(sheet, cellValues, allDimMap, fixHead, true, colIndex) + 1;
        }
        // 自定义维度
        for (DynamicObject dim : allDimMap.values()) {
            Cell hideCell = sheet.getCell(0, colIndex);
            hideCell.setValue(dim.getString("name"));
            hideCell.setUserObject("number", dim.getString("number"));
            hideCell.setUserObject("dimId", dim.getString("id"));
            cellValues.add(packedUpdateCellMap(0, colIndex, dim.getString("name")));
            colIndex++;
        }

        // 隐藏侧边按钮
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), spreadKey);
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
    }
    // 获取所有维度
    private DynamicObjectCollection getAllDimInfo() {
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        // Year, Period and Scenario are shown as page fields by setPageDimValue, so they get no
        // column.
        qFilter.and("number", "not in", new String[]{"Year", "Period", "Scenario"});
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,issysdimension", new QFilter[]{qFilter}, "number desc");
    }
    // 构建固定维度
    private int buildFixDim(Sheet sheet, List<Map<String, Object>> cellValues,
                            Map<String, DynamicObject> allDimMap, String[] fixHead,
                            boolean needCurrency, int beginCol) {
        // The return value is the column of the last written header. Example: 6 heads from column
        // 0 with needCurrency fill columns 0-5, then fMoney at 6 and rMoney at 7, and return 7.
        // The caller then adds 1 to get the next free column, 8.
        int colIndex = fixHead.length;
        for (int i = 0; i < colIndex; i++) {
            Cell cell = sheet.getCell(0, i + beginCol);
            // Every name in fixHead must exist among the model's dimensions; a missing one gives
            // null here.
            DynamicObject dim = allDimMap.get(fixHead[i]);
            String displayName = dim.getString("name");
            if ("Process".equalsIgnoreCase(fixHead[i])) {
                displayName = String.format(ResManager.loadKDString("合并%s", "DataTracePlugin_9",
                        "fi-bcm-formplugin", new Object[0]), displayName);
            }
            cell.setValue(displayName);
            cell.setUserObject("number", dim.getString("number"));
            cell.setUserObject("dimId", dim.getString("id"));
            cellValues.add(packedUpdateCellMap(0, i + beginCol, displayName));
            // 已使用维度，删除
            allDimMap.remove(fixHead[i]);
        }
        if (needCurrency) {
            // The money columns are placed at fixHead.length, not offset by beginCol, so they only
            // line up when beginCol is 0. That matches the only call that passes needCurrency as
            // true.
            Cell cell = sheet.getCell(0, colIndex);
            cell.setValue(ResManager.loadKDString("追溯数", "DataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
            cell.setUserObject("number", "fMoney");
            cellValues.add(packedUpdateCellMap(0, colIndex, ResManager.loadKDString("追溯数", "DataTracePlugin_10",
                    "fi-bcm-formplugin", new Object[0])));
            colIndex++;
            Cell cell2 = sheet.getCell(0, colIndex);
            cell2.setValue(ResManager.loadKDString("表格数", "DataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
            cell2.setUserObject("number", "rMoney");
            cellValues.add(packedUpdateCellMap(0, colIndex, ResManager.loadKDString("表格数", "DataTracePlugin_11",
                    "fi-bcm-formplugin", new Object[0])));
        }

        return colIndex + beginCol;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void buildSpreadData(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap) {
        Set<Integer> hyperlinkSet = new HashSet<>(16);
        List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) this.getFormCustomParam("selectDimCell");
        // 处理合并过程成员
        handleProcessCS(selectDimCell);
        // 公用维度成员
        Map<String, Object> commonMemberList = (Map<String, Object>) this.getFormCustomParam("commonMemberList");
        // 组织编码与ID对照
        Map<String, Long> orgNumberIdMap = (Map<String, Long>) this.getFormCustomParam("orgNumberIdMap");
        // 对比模式处理
        if(isDifModel()) {
            HandleDifProcessAuditTrailCurrency(selectDimCell, commonMemberList, orgNumberIdMap);
        }
        // 获取维度成员
        Map<String, Object> dimMemList = getMemberFromDB(selectDimCell);
        dimMemList.putAll(getPageMemberFromDB(commonMemberList, orgNumberIdMap));
        // getRealDataList fills one key per row, in row order. realValue and sourceValue are
        // looked up by that key.
        String[] selectKey = new String[selectDimCell.size()];
        // 数值
        Map<String, Object> realValue = getRealDataList(selectDimCell, commonMemberList, selectKey, dimMemList, FacTabFieldDefEnum.FIELD_MONEY.getField());
        // 数据来源
        Map<String, Object> sourceValue = null;
        // 是否显示数据来源边栏标记
        if (isShowDataSourceTag()) {
            sourceValue = getRealDataList(selectDimCell, commonMemberList, selectKey, dimMemList, FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }

        int rowNum = 1;
        for (int i = 0; i < selectDimCell.size(); i++) {
            Map<String, Object> map = selectDimCell.get(i);
            if (map.get("Entity") != null) {
                // An Entity value such as "a_b" becomes "b", and "a_b_c" also becomes "b". A value
                // without an underscore is left as it is.
                String[] values = map.get("Entity").toString().split("_");
                if (values.length > 1) {
                    map.put("Entity", values[1]);
                }
            }
            // Common members are merged after the row's own values, so they override the same keys
            // in the row map.
            map.putAll(commonMemberList);
            this.buildNewRowCellForInit(sheet, cellValues, columnIndexMap, dimMemList, i + rowNum, map);
            // 追溯数
            Cell cell = sheet.getCell(i + rowNum, columnIndexMap.get("fMoney"));
            cell.setValue(realValue.get(selectKey[i]));
            cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
            cellValues.add(packedUpdateCellMap(i + rowNum, columnIndexMap.get("fMoney"), realValue.get(selectKey[i])));
            // 表格数
            Cell cell2 = sheet.getCell(i + rowNum, columnIndexMap.get("rMoney"));
            cell2.setValue(map.get("cellValue"));
            cell2.setUserObject("cellFlag", GlobalIdUtil.genStringId());
            cellValues.add(packedUpdateCellMap(i + rowNum, columnIndexMap.get("rMoney"), map.get("cellValue")));
            dealSpecialCell(sheet, cellValues, columnIndexMap, i + rowNum, hyperlinkSet);
            // 颜色变换
            if ((cell.getValue() instanceof BigDecimal) && (cell2.getValue() instanceof  BigDecimal)) {
                if (((BigDecimal)cell.getValue()).compareTo((BigDecimal)cell2.getValue()) != 0) {
                    cell2.setUserObject("needChangeColor", 1);
                    SearchHelper.setCellBackColor(this.getClientViewProxy(), spreadKey,
                            i + rowNum, columnIndexMap.get("rMoney"),
                            1, 1, "#ffd4aa", false);
                }
            } else if ((cell.getValue() != null && cell2.getValue() != null)
                    && !(cell.getValue().toString().equals(cell2.getValue().toString()))) {
                cell2.setUserObject("needChangeColor", 1);
                SearchHelper.setCellBackColor(this.getClientViewProxy(), spreadKey,
                        i + rowNum, columnIndexMap.get("rMoney"),
                        1, 1, "#ffd4aa", false);
            }
            // Source values are taken as Long.
            if (sourceValue != null && sourceValue.size() > 0 &&sourceValue.get(selectKey[i]) != null) {
                Long source = (Long)sourceValue.get(selectKey[i]);
                // i + 1 is the same row as i + rowNum, because rowNum is 1.
                setAttachmentMark(OlapSourceEnum.getNumber(source), i + 1, columnIndexMap.get("fMoney"), 1, 1);
            }
        }
        setTwoPoint(sheet, columnIndexMap);
        // 添加加号
        long modelId =(long) this.getFormCustomParam("model");
        BaseConvertFormula convertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId,0L);
        Map<String, String> orgCurrencyMap = SearchHelper.getCurrencyByOrg(sheet, 0L, modelId);
        Map<String, List<String>> unfoldMap = DataTraceHelper.getUnfoldMapForProcess(orgCurrencyMap, convertFormula, isExistAuditTrailDimension(), Boolean.FALSE);
        // Plus buttons are considered for every row from 1 to the last row.
        addPlusClickCell(sheet, cellValues, columnIndexMap, orgCurrencyMap, 1, sheet.getMaxRowCount(), unfoldMap, convertFormula);
        // 更新单元格
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        for (Integer integer : hyperlinkSet) {
            int num = integer.intValue();
            spreadEasyInvoker.setHyperLinkCellSimple(num, (int) columnIndexMap.get("fMoney"), 1, 1, "openDataEntry");
        }
        // 锁定
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), spreadKey, true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        // 缓存表格模型
        cacheSpreadModel();
    }
    private boolean isShowDataSourceTag() {
        // The flag stays false unless the model has the source measure, whatever the check box
        // holds.
        boolean flag = Boolean.FALSE;
        if(OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (boolean)this.getModel().getValue("isdatasourcetag");
        }
        return flag;
    }
    public void setAttachmentMark(String text, int r, int c, int rc, int cc) {
        List<Map<String, Integer>> rangedetails = new ArrayList<>(16);
        Map<String, Integer> rangedetail = new HashMap<>(16);
        rangedetail.put("r", r);
        rangedetail.put("c", c);
        rangedetail.put("rc", rc);
        rangedetail.put("cc", cc);
        rangedetails.add(rangedetail);
        if (!rangedetails.isEmpty()) {
            List<Map<String, Object>> parameters = new ArrayList<>(10);
            Map<String, Object> parameter = new HashMap<>(16);
            parameter.put("range", rangedetails.toArray());
            parameter.put("vi", true);
            parameter.put("text", text);
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{3});
            parameters.add(parameter);
            if (!parameters.isEmpty()) {
                SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", "report", parameters.toArray());
            }
        }
    }
    /**
     * Table values are cleared before the dimension members are adjusted.
     */
    private void HandleDifProcessAuditTrailCurrency(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList, Map<String, Long> orgNumberIdMap) {
        handleDifCellValue(selectDimCell);
        handleDifProcess(selectDimCell, commonMemberList);
        handleDifAuditTrail(selectDimCell, commonMemberList);
        handleDifCurrency(selectDimCell, commonMemberList, orgNumberIdMap);
    }
    /**
     * With cellValue cleared, the rMoney column is empty in comparison mode. The highlight step
     * then never marks these rows.
     */
    private void handleDifCellValue(List<Map<String, Object>> selectDimCell) {
        for(Map<String, Object> map : selectDimCell) {
            if(map.get("cellValue") != null) {
                // 置为空
                map.put("cellValue", null);
            }
        }
    }
}
