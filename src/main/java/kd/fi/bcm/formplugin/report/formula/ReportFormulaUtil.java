/*
 * Supports report sheets with floating areas, which are rows or columns that repeat the first line
 * of a range. getCellFormula looks up a cell's integration-rule formula across the organization's
 * parent chain. collectOriginFloatFormula records the formulas of each float's first line into the
 * base point's origin-formula map, and copyExcel later reads that map to copy those formulas
 * across the float, shifting relative references and producing r/c/f maps that can be pushed to
 * the client. getMemberGroupCell and isFloatAreaCell classify cells by float area and dimension
 * members, and the first caches its list per thread.
 */
package kd.fi.bcm.formplugin.report.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

public class ReportFormulaUtil {

    /**
     * Key under which getMemberGroupCell stores its list in ThreadCache; the key does not include
     * the spread model passed in.
     */
    public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";

    /**
     * Anchored at the start, so it matches only a leading '$' plus a letter, as in $B3, which is a
     * column fixed against horizontal shifting.
     */
    public final static Pattern FIX_COL = Pattern.compile("^\\$[a-zA-Z]");

    /**
     * Found anywhere in the text, so B$3 and $B$3 both count as row-fixed, while $B3 does not.
     */
    public final static Pattern FIX_ROW = Pattern.compile("\\$[0-9]");

    /**
     * Lower-case function names whose calls collectRefParam gathers, so that the cell references
     * inside their third argument can be shifted too.
     */
    public final static List<String> specialFormulas = Collections.singletonList("getjlentry");

    /**
     * Zero-based, so it selects the third getjlentry argument, which holds comma-separated
     * "dim|ref" items.
     */
    public static final Integer GETTJENTRYPARAMINDEX = 2;

    @SuppressWarnings("unchecked")
    public static String getCellFormula(Cell cell, long modelId, long orgId, long tmpId) {
        if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
            return null;
        }
        StringBuilder dimKey = new StringBuilder();
        StringBuilder membKey = new StringBuilder();
        if (cell.getMemberFromUserObject() != null) {
            cell.getMemberFromUserObject().forEach(m -> {
                if (StringUtils.isNotEmpty(((DimMember) m).getOriNumber())) {
                    membKey.append(((DimMember) m).getOriNumber()).append('|');
                } else {
                    membKey.append(m.getNumber()).append('|');
                }
                dimKey.append(m.getDimension().getNumber()).append('|');
            });
        }
        // The organization's parent chain; "0" is appended last so that rules stored under org 0
        // are matched and also handed to addRulesObjToMap after all real organizations.
        List<String> orgparent =
                IntergrationUtil.getOrgParentNodeList(String.valueOf(modelId), String.valueOf(orgId));
        orgparent.add("0");
        Map<String, DynamicObject> acctmap = new HashMap<>();
        // 取所有父节点数据
        QFilter qf1 = QFilter.of("template= ? and dimkey=? and membkey=?",
                new Object[] {tmpId, dimKey.toString(), membKey.toString()});
        QFilter qf2 = new QFilter("org", "in", orgparent);
        DynamicObjectCollection allRules = QueryServiceHelper.query("bcm_intergration_entity", "id,dimkey,membkey,org.id,floatarea,floatindex,datafrom", new QFilter[] {qf1, qf2});
        Map<String, List<DynamicObject>> org2Rules = IntergrationUtil.classRulesByOrg(allRules);
        // Rules are fed to addRulesObjToMap in parent-chain order, so how that method merges
        // entries decides which rule each key keeps.
        for (String orgnode : orgparent) {
            List<DynamicObject> rules = org2Rules.get(orgnode);
            if (rules != null) {
                for (DynamicObject dot : rules) {
                    IntergrationUtil.addRulesObjToMap(acctmap, dot);
                }
            }
        }
        // Only the value that the map's iterator yields first is used, and a leading '=' is
        // stripped so callers get the bare expression.
        if (acctmap.size() != 0) {
            String formula = acctmap.values().iterator().next().getString("datafrom");
            if (formula.startsWith("=")) {
                formula = formula.substring(1);
            }
            return formula;
        }
        return null;
    }

    /**
     * Only positions with base points are floating. For a horizontal float the scan runs over the
     * area's rows at the float's first column; for a vertical float it runs over the area's
     * columns at the float's first row. Point.x is the column and Point.y the row. Only sheet 0 is
     * read.
     */
    public static void collectOriginFloatFormula(SpreadManager spreadModel) {
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String[] range = positionInfo.getAreaRange().split(":");
                String[] floatRange = basePointInfo.getDynaRange().split(":");
                Point start = ExcelUtils.pos2Point(range[0]);
                Point end = ExcelUtils.pos2Point(range[1]);
                Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                boolean directHoriz = basePointInfo.isDirectHoriz();
                Sheet sheet = spreadModel.getBook().getSheet(0);
                if (directHoriz) {
                    collectOriginFormulaForCell(start.y, end.y, floatStart.x, sheet, directHoriz, basePointInfo);
                } else {
                    collectOriginFormulaForCell(start.x, end.x, floatStart.y, sheet, directHoriz, basePointInfo);
                }
            }
        }
    }

    private static void collectOriginFormulaForCell(int direcStart, int direcEnd, int floatStart, Sheet sheet,
                                                    boolean directHoriz, BasePointInfo basePointInfo) {
        // The map is keyed by the position along the first line, meaning the row index for a
        // horizontal float and the column index for a vertical one. An existing entry is never
        // overwritten, so repeated calls keep the first formula seen.
        Map<Integer, String> originFormulaByCellPosition = basePointInfo.getOriginFormulaByCellPosition();
        for (int j = direcStart; j <= direcEnd; j++) {
            Cell cell;
            if (directHoriz) {
                cell = sheet.getCell(j, floatStart);
            } else {
                cell = sheet.getCell(floatStart, j);
            }
            if (cell.hasFormula() && !originFormulaByCellPosition.containsKey(j)) {
                originFormulaByCellPosition.put(j, cell.getFormula());
            }
        }
    }

    /**
     * Needs collectOriginFloatFormula to have filled the base points' origin formulas, otherwise
     * the cells' current formulas are taken as the source. Each base point's original dynamic
     * range gives the float's old start, so addExcel can tell how far the float has moved.
     */
    public static List<Map> copyExcel(SpreadManager spreadModel, IClientViewProxy view, String spreadKey) {
        List<Map> formulas = new ArrayList<>(16);
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String[] range = positionInfo.getAreaRange().split(":");
                String[] floatRange = basePointInfo.getDynaRange().split(":");
                Point start = ExcelUtils.pos2Point(range[0]);
                Point end = ExcelUtils.pos2Point(range[1]);
                Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);

                String[] originalRange = basePointInfo.getOriginalDynaRange().split(":");
                Point originFloatStart = ExcelUtils.pos2Point(originalRange[0]);

                boolean directHoriz = basePointInfo.isDirectHoriz();
                Sheet sheet = spreadModel.getBook().getSheet(0);

                if (directHoriz) {
                    formulas.addAll(addExcel(start.y, end.y, floatStart.x, floatEnd.x, sheet, directHoriz,
                            originFloatStart.x, basePointInfo));
                } else {
                    formulas.addAll(addExcel(start.x, end.x, floatStart.y, floatEnd.y, sheet, directHoriz,
                            originFloatStart.y, basePointInfo));
                }

            }
        }
        // With a null view the sheet model is still updated and the maps are returned, but nothing
        // is sent to the client; non-empty results go out in one call.
        if (view != null && CollectionUtils.isNotEmpty(formulas)) {
            SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, formulas);
        }
        return formulas;
    }

    /**
     * Processes each cell on the float's first line that has a formula or a recorded origin
     * formula. The Expression is mutated in place, so every shift builds on the one before. A
     * formula is copied only when isOnlyExcel accepts it; other formulas are left uncopied.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map> addExcel(int direcStart, int direcEnd, int floatStart, int floatEnd, Sheet sheet,
                                      boolean directHoriz, int originStart, BasePointInfo basePointInfo) {
        List<String> excelNotSupportFormulas = FormulaRegister.getExcelNotSupportFormulas();
        List<Map> formulas = new ArrayList<>(16);
        Map<Integer, String> originFormulaByCellPosition = basePointInfo.getOriginFormulaByCellPosition();
        for (int j = direcStart; j <= direcEnd; j++) {
            Cell cell;
            if (directHoriz) {
                cell = sheet.getCell(j, floatStart);
            } else {
                cell = sheet.getCell(floatStart, j);
            }
            // Starts true, and isOnlyExcel can only turn it false.
            AtomicBoolean onlyExcel = new AtomicBoolean(true);
            if (cell.hasFormula() || originFormulaByCellPosition.containsKey(j)) {
                Expression ex = null;
                String formula = cell.getFormula();
                try {
                    Object originFormula = originFormulaByCellPosition.get(j);
                    if (originFormula != null) {
                        formula = originFormula.toString();
                        cell.setFormula(formula);
                    }
                    ex = ExcelFormulaPaserHelper.parse(formula);
                    isOnlyExcel(excelNotSupportFormulas, onlyExcel, ex);
                } catch (Exception e) {
                    // Parse failures, and any exception from isOnlyExcel, surface as a business
                    // error naming the cell axis and the formula text.
                    throw new KDBizException(String.format(ResManager.loadKDString("%1s 单元格 %2s 公式解析错误 %3s", "ReportFormulaUtil_1", "fi-bcm-formplugin"), cell.getExcelAxis(), formula, e));
                }

                if (onlyExcel.get()) {

                    AtomicBoolean hasRef = new AtomicBoolean(false);
                    List<ReferenceExpr> refParamList = new ArrayList<>();
                    Map<AreaExpr, Pair<Boolean, Boolean>> areaParamListMap = new HashMap<>(10);
                    ArrayList<FunctionExpr> specialFormulas = new ArrayList<>();
                    // Collects the relative references and areas, meaning those not fixed along
                    // the float direction, plus any getjlentry calls, all as live nodes inside ex.
                    ExcelFormulaPaserHelper.walk(ex, exp ->
                            collectRefParam(exp, refParamList, areaParamListMap, hasRef, directHoriz, specialFormulas));
                    // Distance the float start has moved from its original position. For example,
                    // an original start at row 5 and a current start at row 8 give insert = 3, so
                    // =A5 on the first line becomes =A8.
                    int insert = floatStart - originStart;
                    Map<Integer, Pair<Integer, List<Object>>> specialParameters = new HashMap<>(5);
                    // Only getjlentry calls whose third argument contains '|' are registered. Each
                    // is keyed by its index in specialFormulas so that shiftingSpecialFormula can
                    // write the new arguments back to the same call.
                    for (int i = 0; i < specialFormulas.size(); i++) {
                        FunctionExpr specialFormula = specialFormulas.get(i);
                        if (specialFormula.getFuncionName().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")) {
                            List<Object> parameters = specialFormula.getParameters();
                            if (parameters != null && parameters.size() > GETTJENTRYPARAMINDEX) {
                                Object thirdParam = parameters.get(GETTJENTRYPARAMINDEX);
                                if (thirdParam != null && thirdParam.toString().contains("|")) {
                                    Pair<Integer, List<Object>> index2param = new Pair<>(GETTJENTRYPARAMINDEX, parameters);
                                    specialParameters.put(i, index2param);
                                }
                            }
                        }
                    }
                    // When the float has not moved, the first line keeps its formula and only the
                    // copies below are generated.
                    if (insert != 0) {
                        shiftingFormula(directHoriz, refParamList, areaParamListMap, insert);
                        shiftingSpecialFormula(directHoriz, specialFormulas, specialParameters, insert, cell.getExcelAxis());
                        // 公式未变化时无需触发修改单元格api
                        String express = ex.toString();
                        if (ObjectUtils.notEqual(express, cell.getFormula())) {
                            // get_dim_attr and getjlentry formulas are updated in the model but
                            // not added to the list sent to the client.
                            if (!express.toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") && !express.toLowerCase(Locale.ENGLISH).startsWith("getjlentry")){
                                collectCellFormula(ex, cell.getRow(), cell.getCol(), formulas);
                            }
                            cell.setFormula(ex.toString());
                        }
                    }

                    // Each later line shifts the already-shifted expression by one more step. With
                    // a vertical float over rows 8 to 10, =A8 becomes =A9 and then =A10. Plain
                    // references are shifted only when any were collected; getjlentry arguments
                    // are shifted on every step.
                    for (int i = floatStart + 1; i <= floatEnd; i++) {
                        if (hasRef.get()) {
                            shiftingFormula(directHoriz, refParamList, areaParamListMap, 1);
                        }
                        shiftingSpecialFormula(directHoriz, specialFormulas, specialParameters, 1, cell.getExcelAxis());
                        int row, col;
                        if (directHoriz) {
                            row = j;
                            col = i;
                        } else {
                            row = i;
                            col = j;
                        }
                        // 目标单元格已有相同公式时不再下发
                        if (!sheet.getCell(row, col).hasFormula() || !ObjectUtils.equals(ex.toString(), sheet.getCell(row, col).getFormula())) {
                            sheet.getCell(row, col).setFormula(ex.toString());
                            String formulaStr = ex.toString().toLowerCase(Locale.ENGLISH).trim();
                            if (!formulaStr.startsWith("get_dim_attr") && !formulaStr.startsWith("getjlentry")) {
                                collectCellFormula(ex, row, col, formulas);
                            }
                        }
                    }
                }

            }
        }
        return formulas;
    }

    /**
     * Rewrites each registered call's "dim|ref" argument in place. Items that split into exactly
     * two parts and parse as a single cell reference are shifted by the given amount. For a
     * vertical shift of 1, "D1|A5,D2|B5" becomes "D1|A6,D2|B6". Items of any other form are kept
     * as they were. A parse failure is reported against the given axis.
     */
    @SuppressWarnings("unchecked")
    private static void shiftingSpecialFormula(boolean directHoriz,
                                               ArrayList<FunctionExpr> specialFormulas,
                                               Map<Integer, Pair<Integer, List<Object>>> specialParameters,
                                               Integer index, String axis) {
        for (Map.Entry<Integer, Pair<Integer, List<Object>>> entry : specialParameters.entrySet()) {
            Pair<Integer, List<Object>> index2params = entry.getValue();
            List<Object> params = index2params.p2;
            Object param = params.get(index2params.p1);
            String[] split = new String[0];
            if (param instanceof StringExpr) {
                split = ((StringExpr) param).getValue().split(",");
            }
            for (int i1 = 0; i1 < split.length; i1++) {
                String dim2mem = split[i1];
                String[] dim2Ref = dim2mem.split("\\|");
                if (dim2Ref.length == 2) {
                    String ref = dim2Ref[1];
                    try {
                        Expression parse = ExcelFormulaPaserHelper.parse(ref);
                        if (parse instanceof ReferenceExpr) {
                            ReferenceExpr refExp = ((ReferenceExpr) parse);
                            shiftingFormula(directHoriz, Collections.singletonList(refExp), new HashMap<>(), index);
                            split[i1] = String.join("|", dim2Ref[0], refExp.toString());
                        }
                    } catch (Exception e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1s 单元格 %2s 公式解析错误 %3s", "ReportFormulaUtil_1", "fi-bcm-formplugin"), axis, ref, e));
                    }
                }
            }
            // Items are rejoined with ',' and stored back at index 2, which is the same slot that
            // GETTJENTRYPARAMINDEX selects.
            String newThirdParam = String.join(",", split);
            params.set(2, new StringExpr(newThirdParam));
            specialFormulas.get(entry.getKey()).setParameters(params);
        }
    }

    /**
     * Converts the expression to text immediately, because ex keeps being mutated by later shifts.
     * The keys r, c and f are the row, column and formula text passed on to the client call.
     */
    private static void collectCellFormula(Expression ex, int row, int col, List<Map> formulas) {
        Map<String, Object> formula = new HashMap<>();
        formula.put("r", row);
        formula.put("c", col);
        formula.put("f", ex.toString());
        formulas.add(formula);
    }

    /**
     * Adds insert to the column of each reference for a horizontal float, or to its row for a
     * vertical one. Area ends are moved unless they are flagged as fixed: p1 marks the start and
     * p2 the end.
     */
    private static void shiftingFormula(boolean directHoriz, List<ReferenceExpr> refParamList, Map<AreaExpr, Pair<Boolean, Boolean>> areaParamListMap, int insert) {
        if (!refParamList.isEmpty()) {
            for (ReferenceExpr referenceExpr : refParamList) {
                if (directHoriz) {
                    int col = referenceExpr.getCol() + insert;
                    referenceExpr.setCol(col);
                } else {
                    // On a row-fixed reference this returns from the whole method, so the
                    // remaining references and all areas are left unshifted in that call.
                    // References collected by collectRefParam never reach this case.
                    if (FIX_ROW.matcher(referenceExpr.getName()).find()) {
                        return;
                    }
                    int row = referenceExpr.getRow() + insert;
                    referenceExpr.setRow(row);
                }
            }
        }
        if (!areaParamListMap.isEmpty()) {
            for (Map.Entry<AreaExpr, Pair<Boolean, Boolean>> areaExprPairEntry : areaParamListMap.entrySet()) {
                // 横向
                if (directHoriz) {
                    AreaExpr areaExpr = areaExprPairEntry.getKey();
                    if (!areaExprPairEntry.getValue().p1) {
                        int start_col = areaExpr.getStart_col() + insert;
                        areaExpr.setStart_col(start_col);
                    }
                    if (!areaExprPairEntry.getValue().p2) {
                        int end_col = areaExpr.getEnd_col() + insert;
                        areaExpr.setEnd_col(end_col);
                    }
                } else {
                    AreaExpr areaExpr = areaExprPairEntry.getKey();
                    if (!areaExprPairEntry.getValue().p1) {
                        int start_row = areaExpr.getStart_row() + insert;
                        areaExpr.setStart_row(start_row);
                    }
                    if (!areaExprPairEntry.getValue().p2) {
                        int end_row = areaExpr.getEnd_row() + insert;
                        areaExpr.setEnd_row(end_row);
                    }

                }
            }
        }
    }

    /**
     * Uses matches, so the whole string must fit the pattern, unlike the find used with FIX_COL
     * and FIX_ROW elsewhere.
     */
    public static boolean checkRef(String ref, Pattern regex) {
        Matcher m = regex.matcher(ref);
        return m.matches();
    }

    /**
     * The flag stays true only while every function met is named get_dim_attr... or getjlentry...,
     * or is absent from the unsupported list, with names compared in lower case. Once it turns
     * false the guard stops further checks, and nodes that are not functions never change it.
     */
    public static void isOnlyExcel(List<String> excelNotSupportFormulas, AtomicBoolean onlyExcel, Expression ex) {
        ExcelFormulaPaserHelper.walk(ex, exp -> {
            if (onlyExcel.get() && exp instanceof FunctionExpr) {
                // 取值函数或不在不支持列表中的excel函数，才算单纯的excel公式
                onlyExcel.set(((FunctionExpr) exp).getFuncionName().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")
                        || ((FunctionExpr) exp).getFuncionName().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")
                        || !excelNotSupportFormulas.contains(((FunctionExpr) exp).getFuncionName().toLowerCase(Locale.ENGLISH))
                        || exp instanceof ReferenceExpr);
            }
        });
    }

    /**
     * Sorts parse-tree nodes for shifting. A reference fixed along the float direction, such as
     * $A5 for a horizontal float or A$5 for a vertical one, is skipped. An area is skipped only
     * when both ends are fixed; otherwise it is stored with one fixed flag per end. hasRef is set
     * only for references or areas that were kept.
     */
    private static void collectRefParam(Expression ex, List<ReferenceExpr> refParamList, Map<AreaExpr, Pair<Boolean, Boolean>> areaParamListMap, AtomicBoolean hasRef, boolean directHoriz, List<FunctionExpr> specialFormula) {
        if (ex instanceof ReferenceExpr) {
            boolean fixRef = directHoriz ? FIX_COL.matcher(((ReferenceExpr) ex).getName()).find() : FIX_ROW.matcher(((ReferenceExpr) ex).getName()).find();
            if (fixRef) {
                return;
            }
            refParamList.add(((ReferenceExpr) ex));
            hasRef.set(true);
        } else if (ex instanceof AreaExpr) {
            // Assumes the area name contains ':' so that both ends exist; each end is tested on
            // its own.
            String[] split = ((AreaExpr) ex).getName().split(":");
            boolean fixStartRef = directHoriz ? FIX_COL.matcher(split[0]).find() : FIX_ROW.matcher(split[0]).find();
            boolean fixEndRef = directHoriz ? FIX_COL.matcher(split[1]).find() : FIX_ROW.matcher(split[1]).find();
            if (fixStartRef && fixEndRef) {
                return;
            }
            areaParamListMap.put(((AreaExpr) ex), Pair.onePair(fixStartRef, fixEndRef));
            hasRef.set(true);
        } else if (ex instanceof FunctionExpr) {
            // Checks the class-level specialFormulas constant, not the list parameter, and
            // lower-cases with the default locale, unlike the ENGLISH locale used elsewhere.
            if (specialFormulas.contains(((FunctionExpr) ex).getFuncionName().toLowerCase())) {
                specialFormula.add(((FunctionExpr) ex));
            }
        }
    }

    /**
     * 生成成员组合单元格
     */
    public static List<Cell> getMemberGroupCell(SpreadManager spreadModel) {
        // 结果按线程缓存
        return ThreadCache.get(MEMBER_GROUP_CELL, () -> {
            // For each floating position, the column and row domain members are reduced to
            // dimension-to-member maps. A horizontal float scans rows at its first column and
            // tests cells against the row dimensions; a vertical float scans columns at its first
            // row and tests against the column dimensions.
            List<Cell> resultList = new ArrayList<>(16);
            for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                    continue;
                }
                Map<String, String> rowDim = new HashMap<>(16);
                Map<String, String> colDim = new HashMap<>(16);
                genTuples(spreadModel.getAreaManager().getColDimDomain(positionInfo), colDim);
                genTuples(spreadModel.getAreaManager().getRowDimDoman(positionInfo), rowDim);
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    String[] range = positionInfo.getAreaRange().split(":");
                    String[] floatRange = basePointInfo.getDynaRange().split(":");
                    Point start = ExcelUtils.pos2Point(range[0]);
                    Point end = ExcelUtils.pos2Point(range[1]);
                    Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                    Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);
                    boolean directHoriz = basePointInfo.isDirectHoriz();
                    // Starts from the whole area and then narrows the float direction to the
                    // dynamic range. Only the float's first column or row, and the span across it,
                    // are used afterwards.
                    int startR = start.y;
                    int startC = start.x;
                    int endR = end.y;
                    int endC = end.x;
                    if (directHoriz) {
                        startC = floatStart.x;
                        endC = floatEnd.x;
                    } else {
                        startR = floatStart.y;
                        endR = floatEnd.y;
                    }
                    Sheet sheet = spreadModel.getBook().getSheet(0);
                    if (directHoriz) {
                        for (int j = startR; j <= endR; j++) {
                            Cell cell = sheet.getCell(j, startC);
                            checkCellMemberGroup(resultList, rowDim, cell);
                        }
                    } else {
                        for (int j = startC; j <= endC; j++) {
                            Cell cell = sheet.getCell(startR, j);
                            checkCellMemberGroup(resultList, colDim, cell);
                        }
                    }
                }

            }
            return resultList;
        });
    }

    /**
     * A cell qualifies only when it has a formula, is not in the md data domain, has a formula
     * starting with get_dim_attr or getjlentry, and passes isMemberGroup. The parameter named
     * rowDim also receives the column map.
     */
    private static void checkCellMemberGroup(List<Cell> resultList, Map<String, String> rowDim, Cell cell) {
        if (cell.hasFormula() && !cell.isMdDataDomain()
                && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")
                || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry"))) {
            boolean isMemberGroup = isMemberGroup(rowDim, cell);
            if (isMemberGroup) {
                resultList.add(cell);
            }
        }
    }

    /**
     * 判断指定单元格是否在浮动区域内
     */
    public static boolean isFloatAreaCell(SpreadManager spreadModel, Cell cell) {
        // The cell is turned into a Point of column and row, and its text form is tested against
        // each floating area range. The result is true at the first area that contains it and
        // false when no area does.
        boolean isFloatAreaCell = false;
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            String areaRang = positionInfo.getAreaRange();
            Point cellPoint = new Point(cell.getCol(), cell.getRow());
            if (ExcelUtils.isWithInScope(areaRang, cellPoint.toString())) {
                return true;
            }
        }
        return isFloatAreaCell;
    }

    /**
     * Requires the cell to have a non-null member for every dimension key in dims, but the member
     * values themselves are not compared. A cell with members passes when dims is empty, and a
     * cell whose member list is null always fails.
     */
    private static boolean isMemberGroup(Map<String, String> dims, Cell cell) {
        boolean isMemberGroup = true;
        Map<String, String> dimMp = new HashMap<>(16);
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                dimMp.put(dimMember.getDimension().getNumber(), dimMember.getNumber());
            }
            for (Map.Entry<String, String> dim : dims.entrySet()) {
                if (!dimMp.containsKey(dim.getKey()) || dimMp.get(dim.getKey()) == null) {
                    isMemberGroup = false;
                }
            }
        } else {
            isMemberGroup = false;
        }
        return isMemberGroup;
    }

    /**
     * A null domain leaves the map unchanged. Null members are skipped, and a later member of the
     * same dimension overwrites an earlier one.
     */
    private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
        if (domain == null) {
            return;
        }
        for (IDimMember m : domain.getAllMembers()) {
            if (m != null) {
                mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
            }
        }

    }

}
