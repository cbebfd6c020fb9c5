/*
 * Reconciles a sheet's compressed front-end JSON with the server-side SpreadManager and the
 * TemplateModel's area entries. The JSON holds a per-sheet data table of row key → column key →
 * cell object with optional value and formula. beforeSaveTemplate is the main path. It renames the
 * sheet in the JSON, then clears values and formulas that are not allowed in data, floating or
 * extended areas from both the manager cells and the JSON. It then copies what remains of the JSON
 * into the manager through a Guava table keyed by row and column strings, and recompresses the
 * JSON. Other entry points diff the two sides, align model area entries with the manager's
 * position infos, and locate header, sequence and formula-capable rows; every manager access uses
 * sheet 0 only.
 */
package kd.fi.bcm.formplugin.template.multiview.validators;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * All members are static; the formulaChecker field is the only mutable state and it is shared by
 * every call.
 */
public class TemplateVerification {

    /**
     * Keys of a cell object in the JSON data table; updateValueAndFormulaToJson also reads FORMULA
     * from change maps, where clearIllegalValueOrFormula puts the removed formula.
     */
    private static final String FORMULA = "formula";
    private static final String VALUE = "value";
    /**
     * Given a fresh instance by showManagerAndSpreadJsonDiff and syncValueAndFormulaToSm before
     * either calls checkIsOnlyExcel on it.
     */
    private static FormulaChecker formulaChecker;

    /**
     * 校验spreadjson和Manager转json的不同
     * @param spreadJson spread的json
     * @param sm SpreadManager对象
     * @return 不同点显示
     */
    public static List<Map<String, Object>> showManagerAndSpreadJsonDiff(String spreadJson, SpreadManager sm, boolean isRptData) {
        formulaChecker = new FormulaChecker();
        List<Map<String, Object>> valueMapList = new ArrayList<>(10);
        // The JSON is decompressed and parsed with key order kept, and its data table is looked up
        // by the manager sheet's own name.
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(spreadJson));
        Sheet sheet = sm.getBook().getSheet(0);
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(object, sheet.getSheetName());
        for (Map.Entry<String, Object> row : dataTable.entrySet()) {
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                if (cell == null || !(cell.getValue() instanceof JSONObject)) {continue;}
                // Each JSON cell is matched to the manager cell by its numeric row and column
                // keys; a non-numeric key makes parseInt throw.
                Cell spreadCell = sheet.getCell(Integer.parseInt(row.getKey()), Integer.parseInt(cell.getKey()));
                // A missing front formula compares as an empty string, while a missing front value
                // stays null.
                String formulaObj = "";
                Object valueObj = null;
                if (((JSONObject) cell.getValue()).get(FORMULA) != null) {
                    formulaObj = ((JSONObject) cell.getValue()).get(FORMULA).toString();
                }
                if (((JSONObject) cell.getValue()).get(VALUE) != null) {
                    valueObj = ((JSONObject) cell.getValue()).get(VALUE);
                }
                String formula = spreadCell.getFormula();
                Object value = spreadCell.getValue();
                boolean isOnlyExcel = false;
                // For report data, a backend formula for which checkIsOnlyExcel is false is
                // blanked so it is compared as empty. Outside report data every cell is treated as
                // isOnlyExcel, which lets a null backend value match a front value of 0.
                if (formula == null) {
                    formula = "";
                } else if (isRptData) {
                    isOnlyExcel = formulaChecker.checkIsOnlyExcel(formula);
                    if (!isOnlyExcel && isRptData) {
                        formula = "";
                    }
                }
                if (!isRptData) {
                    isOnlyExcel = true;
                }
                // A cell is left out only when the trimmed formulas match and checkValueEqual
                // finds no difference. Example: backend 5 against front 5.0 with the same formula
                // is left out, while any formula mismatch is recorded whatever the values.
                if (formula.trim().equals(formulaObj.trim())) {
                    if (!checkValueEqual(value, valueObj, isOnlyExcel)) {
                        continue;
                    }
                }
                valueMapList.add(getOneData(spreadCell, formulaObj, formula, valueObj, value));
            }
        }
        return valueMapList;
    }

    /**
     * 判断两个值是否不相等
     * @param value1 value1
     * @param value2 value2
     * @return 比较结果
     */
    private static boolean checkValueEqual(Object value1, Object value2, boolean isOnlyExcel) {
        // Returns true when the values differ. Two numbers compare through BigDecimal of their
        // string forms, so 1 and 1.00 count as equal.
        if (value1 instanceof Number && value2 instanceof Number) {
            BigDecimal bigDecimal = new BigDecimal(value1.toString());
            BigDecimal bigDecimal2 = new BigDecimal(value2.toString());
            return bigDecimal.compareTo(bigDecimal2) != 0;
        } else if (value1 == value2) {
            return false;
        } else if (value1 == null) {
            if (isOnlyExcel && value2.toString().equals("0")) {
                return false;
            }
        } else if (value2 != null) {
            return !value1.toString().trim().equals(value2.toString().trim());
        }
        // Reached when the first value is non-null and the second is null, or when the first is
        // null without the zero exception; both count as different.
        return true;
    }

    /**
     * 获取一个单元格的数据
     * @param cell SpreadManager单元格
     * @param frontFormula 前端公式
     * @param backFormula 后端公式
     * @param frontValue 前端值
     * @param backValue 后端值
     * @return 封装好的数据
     */
    private static Map<String, Object> getOneData(Cell cell, Object frontFormula, Object backFormula,
        Object frontValue, Object backValue) {
        // location is the position string that ExcelUtils.xy2Pos builds from the cell's column and
        // then its row.
        Map<String, Object> map = new HashMap<>(10);
        map.put("location", ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));
        map.put("frontformula", frontFormula);
        map.put("backformula", backFormula);
        map.put("frontvalue", frontValue);
        map.put("backvalue", backValue);
        return map;
    }

    /**
     * 获取所有区域中数据区域的起始和结束点
     * @param sm SpreadManager对象
     * @return 起始和结束点
     */
    private static Pair<Point, Point> getAreaRange(SpreadManager sm) {
        // Spans all position infos vertically. start is the point of the area with the smallest
        // start row and end the point of the area with the largest end row; columns are never
        // compared. Example: areas A2:C5 and B1:D3 give start from B1 and end from C5. Each range
        // must contain a colon, and with no position infos both points stay null.
        Point startPoint = null;
        Point endPoint = null;
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint != null && endPoint != null) {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            } else {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }

        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * 获取数据区域的表头区域
     * @param sheet Spread-sheet
     * @param rangeModel 数据区域
     * @return 顶部涉及的区域
     */
    public static List<RangeModel> getHeaderRangeModel(Sheet sheet, RangeModel rangeModel) {
        // Empty when rangeModel is null. Otherwise it holds two ranges. The first covers the
        // columns just left of the data area, one per dimension in the sheet's row header, from
        // two rows above the area down to its last row. The second covers the two rows directly
        // above the area across its columns. Example: x 5..8, y 10..20 with two dimensions gives x
        // 3..4, y 8..20 and x 5..8, y 8..9.
        List<RangeModel> rangeModels = new ArrayList<>(16);
        if (rangeModel != null) {
            List<String> dimNums = sheet.getRowHeader().getDimNums();
            rangeModels.add(
                new RangeModel(rangeModel.getX_start() - dimNums.size(), rangeModel.getX_start() - 1,
                    rangeModel.getY_start() - 2, rangeModel.getY_end()));
            rangeModels.add(
                new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), rangeModel.getY_start() - 2,
                    rangeModel.getY_start() - 1));
        }
        return rangeModels;
    }

    /**
     * 获取工作底稿中声明的行维度
     * @param tm TemplateModel
     * @return 维度集合
     */
    private static Set<String> getRowDimForWp(TemplateModel tm) {
        // Distinct dimension numbers over the row-dimension entries of every area entry; the set's
        // size is how many columns getCanSetFormulDataArea checks per row.
        Set<String> rowDim = new HashSet<>(16);
        tm.getAreaRangeEntries().forEach(
            areaRangeEntry -> areaRangeEntry.getRowDimEntries()
                .forEach(rowDimensionEntry -> rowDim.add(rowDimensionEntry.getDimension().getNumber())));
        return rowDim;
    }

    /**
     * 获取工作底稿中可以填写公式的数据区域的行
     * @param tm TemplateModel对象
     * @param sm SpreadManager对象
     * @return 可以填写公式的数据区域的行的集合
     */
    public static Set<Integer> getCanSetFormulDataArea(TemplateModel tm, SpreadManager sm) {
        // Returns no rows when the model declares no row dimension. clearIllegalValueOrFormula
        // keeps workpaper cells inside plain areas only on the rows returned here.
        Set<Integer> rows = new HashSet<>(16);
        Set<String> rowDim = getRowDimForWp(tm);
        if (!rowDim.isEmpty()) {
            Pair<Point, Point> areaRange = getAreaRange(sm);
            if (areaRange != null) {
                Point startPoint = areaRange.p1;
                Point endPoint = areaRange.p2;
                // Each row from the top of the highest area to the bottom of the lowest is checked
                // in the rowDim.size() columns just left of the start column, leftmost first.
                // Example: two dimensions and start column 6 check columns 4 then 5.
                for (int j = startPoint.y; j <= endPoint.y; j++) {
                    boolean flag = false;
                    for (int i = rowDim.size(); i > 0; i--) {
                        if (!flag) {
                            Cell cell = sm.getBook().getSheet(0).getCell(j, startPoint.x - i);
                            // The row is kept as soon as one of these cells has no member in its
                            // user object; flag then stops further checks for that row.
                            if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                rows.add(j);
                                flag = true;
                            }
                        }
                    }
                }
            }
        }
        return rows;
    }

    /**
     * 根据SpreadManager里的区域同步model的区域数据
     * @param sm SpreadManager
     * @param tm TemplateModel
     * @return 是否发生变化
     */
    public static boolean syncAreaRangeByModel(SpreadManager sm, TemplateModel tm) {
        // First pass drops every model entry whose start and range have no matching position info
        // in the manager.
        Iterator<AreaRangeEntry> iterator = tm.getAreaRangeEntries().iterator();
        boolean isChange = false;
        while (iterator.hasNext()) {
            AreaRangeEntry e = iterator.next();
            PositionInfo spreadPositionInfo = sm.getAreaManager()
                .findPositionInfo(e.getStartPosition(), e.getAreaRange());
            if (spreadPositionInfo == null) {
                iterator.remove();
                isChange = true;
            }
        }

        // Second pass adds a bare entry for each manager position that no model entry matches; the
        // iterator variable is reused and restarted for each position.
        Iterator<PositionInfo> infoIterator = sm.getAreaManager().getPostionInfoSet().iterator();
        while (infoIterator.hasNext()) {
            PositionInfo positionInfo = infoIterator.next();
            String areaRange = positionInfo.getAreaRange();
            String start = positionInfo.getStartPosition();
            iterator = tm.getAreaRangeEntries().iterator();
            boolean flag = Boolean.TRUE;
            while (iterator.hasNext()) {
                AreaRangeEntry e = iterator.next();
                // A match needs both strings equal, so A1:C5 starting at A1 does not match A1:C5
                // starting at B1.
                if (areaRange.equals(e.getAreaRange()) && start.equals(e.getStartPosition())) {
                    flag = Boolean.FALSE;
                    break;
                }
            }
            if (flag) {
                AreaRangeEntry areaEntry = getAreaRangeEntryFloat(tm, areaRange, start);
                tm.getAreaRangeEntries().add(areaEntry);
                isChange = true;
            }

        }
        return isChange;
    }

    /**
     * 根据区域范围和起始位置获取AreaRangeEntry
     * @param template template
     * @param areaRange 区域范围
     * @param startPosition 起始位置
     * @return 获取的AreaRangeEntry
     */
    private static AreaRangeEntry getAreaRangeEntryFloat(TemplateModel template, String areaRange, String startPosition) {
        // The new entry is built with the template and given only a range and start position;
        // nothing else is set here.
        AreaRangeEntry areaRangeEntry = new AreaRangeEntry(template);
        areaRangeEntry.setAreaRange(areaRange);
        areaRangeEntry.setStartPosition(startPosition);
        return areaRangeEntry;
    }

    /**
     * 判断区域是否是序列区域
     * @param r 行
     * @param c 列
     * @param sm SpreadManager
     * @return 是否是序列区域
     */
    public static boolean isSeqDataAreaRange(int r, int c, SpreadManager sm) {

        // Collects the sequence area of every position that has sequence info. c is then tested
        // against the column bounds and r against the row bounds, both inclusive, and the first
        // sequence area containing the cell returns true.
        List<String> seqAreas = new ArrayList<>(16);
        sm.getAreaManager().getPostionInfoSet().forEach(ps -> {
            if (ps.getSequenceInfo() != null) {
                seqAreas.add(ps.getSequenceInfo().getSeqArea());
            }
        });

        for (String seqArea : seqAreas) {
            RangeModel rangeModel = new RangeModel(seqArea);
            if (rangeModel.getX_start() <= c && rangeModel.getX_end() >= c) {
                if (rangeModel.getY_start() <= r && rangeModel.getY_end() >= r) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 保存前在服务端同步Excel表达式和单元格数值到元数据
     * @param json Excel的json
     * @param sm SpreadManager
     * @param tm TemplateModel
     * @param isFromWp 是否是工作底稿
     * @param delValues 收集被清除的数值
     * @param delFormulas 需要清除的公式，并收集被清除的公式
     * @return 压缩后的Excel的json和提示信息
     */
    public static Pair<String, String> beforeSaveTemplate(String json, SpreadManager sm, TemplateModel tm,
        boolean isFromWp, List<Map<String, Object>> delValues, List<Map<String, Object>> delFormulas) {
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        // The sheet is renamed before the data table is looked up, because getDataTable finds it
        // by the sheet name.
        modifySheetName(object, tm.getName(), isFromWp);
        // Recomputes the name modifySheetName wrote: templates keep the first 31 characters, so a
        // 40-character name is cut to 31, while workpapers keep the full name.
        String sheetName = !isFromWp && tm.getName().length() > 31 ? tm.getName().substring(0, 31) : tm.getName();
        JSONObject dataJsonObj = DataAndJsonTranslator.getDataTable(object, sheetName);
        // 针对模板这里增加锁定单元格的处理
        if (!isFromWp) {
            TemplateUtil.setTemplateLockedCellStatus(dataJsonObj, sm);
        }
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        List<Map<String, Object>> values = new ArrayList<>(16);
        // Clearing runs before the JSON is collected, so removed values and formulas are neither
        // copied back into the manager nor kept in the JSON. It also strips the cells listed in
        // the caller's delFormulas from the JSON.
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair =
            clearIllegalValueOrFormula(tm, sm, isFromWp, dataJsonObj, delFormulas);
        // When the JSON holds any cell, this copies its values and formulas into the manager and
        // empties manager cells that have no JSON entry. For templates it also strips members from
        // cells outside every area. In this mode the call returns null, so its result is ignored.
        syncValueAndFormulaToSm(sm, collectValuesAndFormulas(dataJsonObj), true, true, false, isFromWp);
        if (pair != null) {
            values.addAll(pair.p1);
            formulas.addAll(pair.p2);
        }

        // The message gets one sentence per kind of removal, values first and then formulas, and
        // stays empty when nothing was cleared.
        StringBuilder message = new StringBuilder();
        String typeName = isFromWp ? ResManager.loadKDString("工作底稿", "TemplateVerification_1", "fi-bcm-formplugin")
            : ResManager.loadKDString("报表", "TemplateVerification_2", "fi-bcm-formplugin");
        if (!values.isEmpty()) {
            message.append(String.format(
                ResManager.loadKDString("%s模板中数据区域不可填写数值！", "TemplateVerification_0", "fi-bcm-formplugin"),
                typeName));
        }
        if (!formulas.isEmpty()) {
            message.append(
                isFromWp ? ResManager.loadKDString("工作底稿模板中完整维度的数据区域内的单元格不允许录入公式！", "TemplateVerification_5",
                    "fi-bcm-formplugin")
                    : ResManager.loadKDString("报表模板中拓展数据区域内的单元格不允许录入公式！", "TemplateVerification_6",
                        "fi-bcm-formplugin"));
        }
        // The edited JSON, with the renamed sheet and stripped cells, is gzipped and
        // Base64-encoded behind a base64 text prefix.
        json = "base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString())));
        // The output lists are appended only after clearIllegalValueOrFormula has read
        // delFormulas, so that call sees only the caller's own entries.
        delFormulas.addAll(formulas);
        delValues.addAll(values);
        return Pair.onePair(json, message.toString());
    }

    /**
     * 同步数值和公式到SpreadManager
     * @param sm SpreadManager
     * @param table 集合表
     * @param isUpdateValue 是否更新数值
     * @param isUpdateFormula 是否更新公式
     * @param isNeedTips 是否需要提示
     * @return 同步结果
     */
    private static Object syncValueAndFormulaToSm(SpreadManager sm,
        Table<String, String, Pair<Object, String>> table, boolean isUpdateValue, boolean isUpdateFormula,
        boolean isNeedTips, boolean isFromWp) {
        // With an empty table nothing is touched: value-only mode returns false and formula mode
        // with tips returns an empty string.
        StringBuilder stringBuffer = new StringBuilder();
        AtomicBoolean flag = new AtomicBoolean(false);
        if (!table.isEmpty()) {
            formulaChecker = new FormulaChecker();
            List<String> areas = new ArrayList<>(16);
            sm.getAreaManager().getPostionInfoSet().forEach(ps -> areas.add(ps.getAreaRange()));
            Sheet sheet = sm.getBook().getSheet(0);
            // Each existing cell of sheet 0 removes its own entry from the table, so after the
            // walk the table holds only positions that were never visited.
            sheet.iteratorCells(cell -> {
                // 清除不在区域内的单元格的维度成员信息
                if (!isFromWp && isUpdateValue) {
                    if (areas.isEmpty() || !SpreadAreaUtil.isInArea(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                        areas)) {
                        // flag reports a change only if members were actually present, but the
                        // members are cleared either way.
                        if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                            flag.set(true);
                        }
                        cell.clearMembersOfUserObject();
                        if (cell.getUserObject().containsKey("cross_nums")) {
                            cell.removeUserObject("cross_nums");
                        }
                        cell.setMdDataDomain(false);
                    }
                }
                // The keys are the row and column numbers as strings, matching the JSON data-table
                // keys.
                Pair<Object, String> pair = table.remove(cell.getRow() + "", cell.getCol() + "");
                String formula = null;
                String cellFormula = cell.getFormula() == null ? "" : cell.getFormula().trim();
                boolean isChange = false;
                boolean isOnlyExcel = false;
                if (pair != null) {
                    if (isUpdateFormula) {
                        formula = pair.p2 == null ? "" : pair.p2.trim();
                        if (!formula.equals(cellFormula)) {
                            // When the JSON drops a backend formula, it is cleared only if its
                            // lowercased text starts with an entry of RptFormulaUtil.rptformulas.
                            // Otherwise the lambda returns early and the cell keeps its formula
                            // and value, with no tip.
                            if (!cellFormula.isEmpty() && formula.isEmpty()) {
                                boolean anyMatch = RptFormulaUtil.rptformulas.stream()
                                    .anyMatch(item -> cellFormula.toLowerCase(Locale.ENGLISH).startsWith(item));
                                if (!anyMatch) {
                                    return;
                                }

                            }
                            // An empty JSON formula is stored as null rather than as an empty
                            // string.
                            cell.setFormula(StringUtils.isNotEmpty(formula) ? formula : null);
                            isChange = true;
                        }
                    }

                    // The check runs on the formula as it stands after any update, and a true
                    // result lets a null backend value match a JSON value of 0.
                    if (cell.hasFormula()) {
                        isOnlyExcel = formulaChecker.checkIsOnlyExcel(cell.getFormula());
                    }
                    if (isUpdateValue) {
                        Object value = pair.p1;
                        Object cellValue = cell.getValue();
                        // The value is written only when it differs, so flag marks a real change;
                        // a backend 3 against a JSON 3.0 leaves the cell alone.
                        if (checkValueEqual(cellValue, value, isOnlyExcel)) {
                            cell.setValue(value);
                            flag.set(true);
                        }
                    }
                } else {
                    // A visited cell with no JSON entry loses both its value and its formula
                    // whatever the update flags say; isChange then reflects only whether it had a
                    // formula.
                    isChange = cell.hasFormula();
                    if (cell.getValue() != null || isChange) {
                        flag.set(true);
                        cell.setValue(null);
                        cell.setFormula(null);
                    }
                }
                // Each tip names the cell with its old and new formula, writing null for an empty
                // side, and ends with a semicolon.
                if (isNeedTips && isUpdateFormula && isChange) {
                    String format = String.format(ResManager.loadKDString("单元格%1$s后端公式由%2$s改为%3$s", "MultiViewTemplateProcess_77", "fi-bcm-formplugin"),
                        ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                        StringUtils.isEmpty(cellFormula) ? "null" : cellFormula,
                        StringUtils.isNotEmpty(formula) ? formula : "null");
                    stringBuffer.append(format).append(";");
                }
            });
            // 剩余未匹配到已有单元格的数据，补充写入表格
            if (!table.isEmpty()) {
                // Leftover entries are written into the cells sheet.getCell returns for their
                // positions. Only non-empty values and formulas are set, formulas trimmed, and the
                // tip shows the old formula as null.
                table.rowMap().forEach((row, v) -> v.forEach((col, pair) -> {
                    if (pair != null) {
                        Cell cell = sheet.getCell(Integer.parseInt(row), Integer.parseInt(col));
                        if (isUpdateValue) {
                            if (pair.p1 != null && StringUtils.isNotEmpty(pair.p1.toString())) {
                                flag.set(true);
                                cell.setValue(pair.p1);
                            }
                        }
                        if (isUpdateFormula) {
                            if (pair.p2 != null && StringUtils.isNotEmpty(pair.p2)) {
                                cell.setFormula(pair.p2.trim());
                                if (isNeedTips) {
                                    String format = String.format(ResManager.loadKDString("单元格%1$s后端公式由%2$s改为%3$s", "MultiViewTemplateProcess_77", "fi-bcm-formplugin"),
                                        ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                                        "null",
                                        pair.p2.trim());
                                    stringBuffer.append(format).append(";");
                                }
                            }
                        }
                    }
                }));

            }

        }
        // The result type follows the flags. Formula-only with tips returns the tip text,
        // value-only returns whether anything changed, and every other mix returns null.
        if (isUpdateFormula && !isUpdateValue && isNeedTips) {
            return stringBuffer.toString();
        } else if (isUpdateValue && !isUpdateFormula) {
            return flag.get();
        }
        return null;
    }

    /**
     * 备份区域的原始范围，并收集各类区域范围
     * @param sm SpreadManager
     * @param areas 区域内区域范围
     * @param extRangeModel 拓展区域范围
     * @param floatAreas 浮动区域范围
     */
    private static void adjsutOriginal(SpreadManager sm, List<RangeModel> areas,
        List<RangeModel> extRangeModel, List<RangeModel> floatAreas) {

        // Copies each position's current range and start through setOriginalAreaRange and
        // setOriginalStartPosition, and each base point's dynamic range through
        // setOriginalDynaRange, before any cell is cleared.
        sm.getAreaManager().getPostionInfoSet().forEach(e -> {
            e.setOriginalAreaRange(e.getAreaRange());
            e.setOriginalStartPosition(e.getStartPosition());
            // The base-point dynamic ranges become the floating areas that
            // clearIllegalValueOrFormula clears completely.
            if (e.getBasePoints() != null && !e.getBasePoints().isEmpty()) {
                e.getBasePoints().forEach(basePointInfo ->
                {
                    basePointInfo.setOriginalDynaRange(basePointInfo.getDynaRange());
                    floatAreas.add(new RangeModel(basePointInfo.getDynaRange()));
                });
            }
            SequenceInfo sequenceInfo = e.getSequenceInfo();
            // setOriSeqArea gets null, and the sequence's data area takes the position's current
            // range.
            if (sequenceInfo != null) {
                sequenceInfo.setOriSeqArea(null);
                sequenceInfo.setDataArea(e.getAreaRange());
            }
            // Each area lands in exactly one list, so extended areas never receive the plain-area
            // checks.
            if (e.getExtendInfo() != null) {
                extRangeModel.add(new RangeModel(e.getAreaRange()));
            } else {
                areas.add(new RangeModel(e.getAreaRange()));
            }
        });
    }

    /**
     * 清理数据区域中的填写值
     * @param tm TemplateModel
     * @param sm SpreadManager
     * @return 值和公式的更新集合
     */
    public static Pair<List<Map<String, Object>>, List<Map<String, Object>>> clearValueOfDataArea(TemplateModel tm,
        SpreadManager sm) {
        // Runs the template-mode clearing on the model's stored spread JSON, with the data table
        // looked up by the full model name and no extra formulas. The parsed JSON is local, so the
        // result lives only in the cleared manager cells and the returned lists.
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(tm.getSpreadJson()));
        return clearIllegalValueOrFormula(tm, sm, false, DataAndJsonTranslator.getDataTable(object, tm.getName()),
            new ArrayList<>(16));
    }

    /**
     * 清理非法数值和公式
     * @param tm TemplateModel
     * @param sm SpreadManager
     * @param isFromWp 是否是工作底稿
     * @param dataJsonObj SpreadJson
     * @param delFormulas 会删除的公式
     * @return 值和公式的更新集合
     */
    private static Pair<List<Map<String, Object>>, List<Map<String, Object>>> clearIllegalValueOrFormula(
        TemplateModel tm, SpreadManager sm, boolean isFromWp, JSONObject dataJsonObj,
        List<Map<String, Object>> delFormulas) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        List<Map<String, Object>> changes = new ArrayList<>(16);
        List<RangeModel> areas = new ArrayList<>(16);
        List<RangeModel> floatAreas = new ArrayList<>(16);
        List<RangeModel> extRangeModel = new ArrayList<>(16);
        // Must run first, because it fills the three range lists that every cell check below
        // reads.
        adjsutOriginal(sm, areas, extRangeModel, floatAreas);
        Set<Integer> rows = new HashSet<>(16);
        // The formula-capable rows matter only for workpapers; for templates the set stays empty
        // and is never read.
        if (isFromWp) {
            rows = getCanSetFormulDataArea(tm, sm);
        }
        Set<Integer> finalRows = rows;
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // 工作底稿没有拓展区域概念，模板有。
            boolean isClearVal = false;
            boolean isClearFormula = false;
            // Floating areas clear both value and formula in either mode.
            if (!floatAreas.isEmpty() && floatAreas.stream().anyMatch(e -> e.checkIsInArea(cell))) {
                isClearVal = true;
                isClearFormula = true;
            }
            if (!isFromWp && extRangeModel.stream().anyMatch(e -> e.checkIsInArea(cell))) {
                isClearVal = true;
                isClearFormula = true;
            }
            // In a plain area, a workpaper cell keeps its content only on rows from
            // getCanSetFormulDataArea. For a template cell, the value flag is assigned true only
            // when the cell has no formula and TemplateEntryFormulaCheck reports complete row and
            // column dimensions there. This branch never sets the formula flag.
            if (areas.stream().anyMatch(e -> e.checkIsInArea(cell))) {
                if (isFromWp) {
                    if (!finalRows.contains(cell.getRow())) {
                        isClearVal = true;
                        isClearFormula = true;
                    }
                } else {
                    PositionInfo e = sm.getInAreaPositionInfoByXY(cell.getRow(), cell.getCol());
                    if (e != null) {
                        isClearVal = !cell.hasFormula() && new TemplateEntryFormulaCheck(tm, sm).isCompleteRowColDim(
                            cell.getRow(), cell.getCol(), e);
                    }
                }
            }
            // Each cleared cell yields at most one change map. It is the value-update map if a
            // value was removed, otherwise the formula map, and the old formula goes under the
            // formula key so the JSON cell loses its formula too.
            Map<String, Object> change = new HashMap<>(16);
            // A value whose string form is empty counts as no value, so it is neither reported nor
            // cleared.
            if (isClearVal && cell.getValue() != null && StringUtils.isNotEmpty(cell.getValue().toString())) {
                values.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                change = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null);
                cell.setValue(null);
            }
            if (isClearFormula && cell.hasFormula()) {
                formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                if (change.isEmpty()) {
                    change = SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null);
                }
                change.put("formula", cell.getFormula());
                cell.setFormula(null);
            }
            if (!change.isEmpty()) {
                changes.add(change);
            }
        });
        // The caller's formula entries are stripped from the JSON together with this pass's
        // changes.
        changes.addAll(delFormulas);
        updateValueAndFormulaToJson(changes, dataJsonObj);
        return Pair.onePair(values, formulas);
    }

    /**
     * 更新change项的公式和值到前端json
     * @param changes change
     * @param dataJsonObj 前端json
     */
    private static void updateValueAndFormulaToJson(List<Map<String, Object>> changes, JSONObject dataJsonObj) {
        // Row and column are read as Integers under the UpdataValueMethod R and C keys, and
        // changes that point at rows or cells missing from the JSON are skipped. The value is
        // always removed, but the formula only when the change carries a non-null formula entry.
        if (!changes.isEmpty()) {
            changes.forEach(e -> {
                int row = (Integer) e.get(SpreadProperties.UpdataValueMethod.R.k());
                int col = (Integer) e.get(SpreadProperties.UpdataValueMethod.C.k());
                if (dataJsonObj.get(row + "") == null) {
                    return;
                }
                JSONObject rowCells = (JSONObject) dataJsonObj.get(row + "");
                if (rowCells.get(col + "") == null) {
                    return;
                }
                JSONObject cell = (JSONObject) rowCells.get(col + "");
                if (cell != null) {
                    cell.remove(VALUE);
                    if (e.get(FORMULA) != null) {
                        cell.remove(FORMULA);
                    }
                }
            });
        }
    }

    /**
     * 修改前端json的sheetName
     * @param object 前端json
     * @param sheetName 报表名称
     * @param isFromWp 是否是工作底稿
     */
    private static void modifySheetName(JSONObject object, String sheetName, boolean isFromWp) {
        // Every sheet entry is moved under the single given name, after the template cut. Its
        // value is cloned, put under the new key and the old key removed, and then the sheet's own
        // name field is set.
        JSONObject sheets = (JSONObject) object.get("sheets");
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            String k = entry.getKey();
            if (!isFromWp) {
                // 模板时sheetName限制31位
                if (sheetName.length() > 31) {
                    sheetName = sheetName.substring(0, 31);
                }
            }
            if (!sheetName.equals(k)) {
                sheets.put(sheetName, ObjectUtils.clone(entry.getValue()));
                sheets.remove(k);
            }
            JSONObject name = (JSONObject) sheets.get(sheetName);
            name.put("name", sheetName);
        }
    }

    /**
     * 公式同步到Manager
     * @param obj 数据源
     * @param sm SpreadManager
     * @param tName 报表名称
     * @return 更新结果
     */
    public static String syncFormulaToSm(Object obj, SpreadManager sm, String tName) {

        // A null source, or one with no value or formula, leaves the manager untouched and returns
        // null tips. Otherwise formulas are synced with tips, so the result is the tip text, which
        // is empty when nothing changed. Manager cells with no JSON entry are still emptied.
        Table<String, String, Pair<Object, String>> table = HashBasedTable.create();
        String tips = null;
        if (obj != null) {
            JSONObject dataJsonObj = getJsonObjByObj(obj, tName);
            table = collectValuesAndFormulas(dataJsonObj);
        }
        if (!table.isEmpty()) {
            tips = syncValueAndFormulaToSm(sm, table, false, true, true, false).toString();
        }
        return tips;
    }

    /**
     * 数值同步到Manager
     * @param obj 数据源
     * @param sm SpreadManager
     * @param tm TemplateModel
     * @return 更新结果
     */
    public static boolean syncValueToSm(Object obj, SpreadManager sm, TemplateModel tm) {

        // Unlike syncFormulaToSm, the sync runs even with an empty table, which then returns
        // false. A non-empty table also strips members from template cells outside every area. A
        // value-only sync always returns a Boolean, so the instanceof check only guards the cast.
        Table<String, String, Pair<Object, String>> table = HashBasedTable.create();
        if (obj != null) {
            JSONObject dataJsonObj = getJsonObjByObj(obj, tm.getName());
            table = collectValuesAndFormulas(dataJsonObj);
        }
        Object val = syncValueAndFormulaToSm(sm, table, true, false, false, false);
        if (val instanceof Boolean) {
            return Boolean.TRUE.equals(val);
        }
        return false;
    }

    /**
     * 根据参数化数据源转换成json对象
     * @param obj 数据源
     * @param sheetName sheetName
     * @return json
     */
    private static JSONObject getJsonObjByObj(Object obj, String sheetName) {
        // A String is treated as compressed spread JSON and its data table is taken by sheetName.
        // A JSONObject is used as the data table itself, and any other type gives an empty object
        // and so an empty table.
        JSONObject dataJsonObj = new JSONObject();
        if (obj instanceof String) {
            dataJsonObj = DataAndJsonTranslator.getDataTable(
                JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress((String) obj)), sheetName);
        } else if (obj instanceof JSONObject) {
            dataJsonObj = (JSONObject) obj;
        }
        return dataJsonObj;
    }

    /**
     * 收集JSONObject的数值和公式
     * @param dataJsonObj JSONObject
     * @return 数值和公式的集合
     */
    private static Table<String, String, Pair<Object, String>> collectValuesAndFormulas(JSONObject dataJsonObj) {
        // Builds row key → column key → (value, formula string) from the data table, skipping
        // cells that are not objects and cells with neither value nor formula. A row whose value
        // is not a JSONObject makes the cast throw.
        Table<String, String, Pair<Object, String>> table = HashBasedTable.create();
        for (Map.Entry<String, Object> row : dataJsonObj.entrySet()) {
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                if (cell == null || !(cell.getValue() instanceof JSONObject)) {continue;}
                Object value = null;
                String formula = null;
                Object formulaObj = ((JSONObject) cell.getValue()).get(FORMULA);
                Object valueObj = ((JSONObject) cell.getValue()).get(VALUE);
                if (valueObj != null) {
                    value = valueObj;
                }
                if (formulaObj != null) {
                    formula = formulaObj.toString();
                }
                if (value != null || formula != null) {
                    table.put(row.getKey(), cell.getKey(), Pair.onePair(value, formula));
                }
            }
        }
        return table;
    }
}
