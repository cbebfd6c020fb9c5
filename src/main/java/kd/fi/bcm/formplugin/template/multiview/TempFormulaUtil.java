/*
 * Utilities that move cell formulas between a SpreadManager's first sheet and the compressed
 * spread JSON sent to the client, check formula references and dimension members, and colour
 * formula cells. collectFormulas loads stored formulas keyed by each cell's dimension and member
 * numbers, writes them into the sheet and returns them as a row/column table.
 * dealSpreadManagerAndSpreadJson then applies such a table to the sheet and copies Excel-only
 * formulas into the JSON. The JSON helpers decode with dealBase64Str, Base64 and GZIP, edit the
 * first sheet's dataTable by string row and column keys, and re-encode with a "base64" prefix,
 * while checkIsOnlyExcel decides which formulas stay in the JSON.
 */
package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IBreakableExpressionHandler;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;

public class TempFormulaUtil {

    /**
     * Returns the dataTable object of the named sheet inside the parsed spread JSON;
     * dealSpreadManagerAndSpreadJson writes its cells into it.
     */
    private static JSONObject getDataTable(JSONObject object,String sheetname){
       return DataAndJsonTranslator.getDataTable(object,sheetname);
    }

    /**移除非纯excel的公式*/
    public static String removeFormula(SpreadManager sm,JSONObject object) {

        // Only sheet 0 is scanned. Each cell whose formula is not purely Excel has its value
        // cleared, is flagged unchanged and is collected, so the matching JSON cell can be
        // stripped below; both the SpreadManager and the JSON are changed.
        List<Cell> cells = new ArrayList<>(10);
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if(cell.hasFormula() && !checkIsOnlyExcel(cell.getFormula())){
                cell.setValue(null);
                cells.add(cell);
                cell.setChangeVal(false);
            }
        });

        // When no cell qualifies, or the sheets, data or dataTable level is absent, the JSON is
        // returned as text without edits.
        if(cells.size() > 0){

            String sheetname = sm.getBook().getSheet(0).getSheetName();
            Object sheetsObj = object.get("sheets");
            if(sheetsObj == null){
                return object.toJSONString();
            }
            JSONObject sheets = (JSONObject) sheetsObj;
            Object sheetObj = sheets.get(sheetname);
            // If no sheet entry has the SpreadManager's sheet name, the first non-null sheet entry
            // in iteration order is used instead.
            if(sheetObj == null){
                for(Map.Entry<String,Object> entry:sheets.entrySet()){
                    if(entry == null){
                        continue;
                    }
                    sheetObj = entry.getValue();
                    if(sheetObj != null){
                        break;
                    }
                }
            }
            Object dataObj = null;
            if(sheetObj != null){
                JSONObject sheet = (JSONObject) sheetObj;
                 dataObj = sheet.get("data");
            }
            if(dataObj == null){
                return object.toJSONString();
            }
            JSONObject data = (JSONObject) dataObj;
            Object dataTableObj = data.get("dataTable");
            if(dataTableObj == null){
                return object.toJSONString();
            }
            JSONObject dataTable = (JSONObject) dataTableObj;
            for(Cell c:cells){
                // dataTable is keyed by row number and then column number as strings, so the cell
                // at row 4, column 2 is dataTable["4"]["2"]; missing rows or cells are skipped,
                // not created.
                Object row = dataTable.get(c.getRow() + "");
                if(row == null){
                    continue;
                }
                JSONObject cell = (JSONObject)((JSONObject)row).get(c.getCol() + "");
                if(cell == null){
                    continue;
                }
                cell.remove("value");
                cell.remove("formula");
            }
            return object.toJSONString();
        }
        return object.toJSONString();
    }


    /**
     * Decodes the spread JSON (dealBase64Str, then Base64, then GZIP, then UTF-8). It strips
     * non-Excel formulas and their values through removeFormula and re-encodes the result as
     * "base64" followed by the Base64 of the GZIP output. A null input yields null.
     */
    public static String removeAccFormula(SpreadManager sm,String spreadJson){
        if(spreadJson == null){
            return null;
        }
        spreadJson = dealBase64Str(spreadJson);
        //解压
        String ssjson =  new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
        JSONObject object  = JSONObjectUtil.parseObjectOrder(ssjson);
        String sb = removeFormula(sm,object);
        //压缩
        byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(sb));
        String base64Text = new String(base64Bytes);
        return "base64" + base64Text;
    }

    /**处理base64转码、解压问题*/
    public static String dealSpreadJson(SpreadManager sm,String spreadJson){
        // Unlike removeFormula, only the "formula" key of non-Excel cells is removed; their values
        // stay and the SpreadManager cells are left as they are. Every non-null input comes back
        // re-encoded with the "base64" prefix, even when nothing was removed.
        if(spreadJson == null){
            return null;
        }
        spreadJson = dealBase64Str(spreadJson);
        //解压
        String ssjson =  new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
        JSONObject object  = JSONObjectUtil.parseObjectOrder(ssjson);
        List<Cell> cells =  new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if(cell.hasFormula() && !checkIsOnlyExcel(cell.getFormula())){
                cells.add(cell);
            }
        });
        //处理移除公式
        if(cells.size() > 0){

            String sheetname = sm.getBook().getSheet(0).getSheetName();
            Object sheetsObj = object.get("sheets");
            if(sheetsObj == null){
                // The early exits still re-encode, so callers get the same encoded form on every
                // path.
                return "base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString())));
            }
            JSONObject sheets = (JSONObject) sheetsObj;
            Object sheetObj = sheets.get(sheetname);
            if(sheetObj == null){
                for(Map.Entry<String,Object> entry:sheets.entrySet()){
                    if(entry == null){
                        continue;
                    }
                     sheetObj = entry.getValue();
                    if(sheetObj != null){
                        break;
                    }
                }
            }
            JSONObject sheet = (JSONObject) sheetObj;
            Object dataObj = sheet == null ? null : sheet.get("data");
            if(dataObj == null){
                return "base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString())));
            }
            JSONObject data = (JSONObject) dataObj;
            Object dataTableObj = data.get("dataTable");
            if(dataTableObj == null){
                return "base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString())));
            }
            JSONObject dataTable = (JSONObject) dataTableObj;
            for(Cell c:cells){
                Object row = dataTable.get(c.getRow() + "");
                if(row == null){
                    continue;
                }
                JSONObject cell = (JSONObject)((JSONObject)row).get(c.getCol() + "");
                if(cell == null){
                    continue;
                }
                cell.remove("formula");
            }
        }

        //压缩
        byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
        String base64Text = new String(base64Bytes);
        return "base64" + base64Text;
    }


    /**
     * 处理base64转码的字符
     *
     * @param spreadJson 公式整体Json含base64
     * @return 公式整体Json
     */
    public static String dealBase64Str(String spreadJson) {

        // Every decoding path in this class calls this before Base64-decoding.
        return DataAndJsonTranslator.dealBase64Str(spreadJson);
    }



    /**
     * 处理formula指定列表，返回有操作的spread 、及sreadJson
     *
     * @param table
     * @param sm
     * @param json
     * @return
     */
    public static Map<String,String> dealSpreadManagerAndSpreadJson(Table table,SpreadManager sm,String json){
        // The table maps row to column to formula text, as collectFormulas produces it. Each entry
        // is written into its sheet-0 cell, and an empty string clears the formula to null. A cell
        // is collected for the JSON update when its previous formula was Excel-only or its new
        // text is Excel-only; && binds before ||, so the new text is tested even when the cell had
        // no formula.
        Map<String,String> map = new HashMap<>(4);
        List<Cell> cells =  new ArrayList<>(table.size());
        Map<Integer, Map<Integer, Object>> resultRowMap = table.rowMap();
        for(Map.Entry<Integer,Map<Integer,Object>> resultRow:resultRowMap.entrySet()){
            Map<Integer, Object> resultCVs = resultRowMap.get(resultRow.getKey());
            for(Map.Entry<Integer,Object> resultCol:resultCVs.entrySet()){
                Cell cell = sm.getBook().getSheet(0).getCell(resultRow.getKey(), resultCol.getKey());
                boolean isExcel = false;
                if(cell.hasFormula() && checkIsOnlyExcel(cell.getFormula()) || checkIsOnlyExcel(resultCol.getValue().toString())){
                    isExcel = true;
                }
                cell.setFormula(resultCol.getValue().toString().equals("") ? null : resultCol.getValue().toString());
                if(isExcel){
                    cells.add(cell);
                }
            }
        }

        // The JSON edits start only after every table entry has been applied to sm, because
        // removeAccFormula below reads the updated cell formulas.
        json = dealBase64Str(json);

        //解压
        String ssjson =  new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json)), java.nio.charset.StandardCharsets.UTF_8);
        JSONObject obj  = JSONObjectUtil.parseObjectOrder(ssjson);
        String sheetname = sm.getBook().getSheet(0).getSheetName();
        JSONObject dataTable = getDataTable(obj, sheetname);

        // For each collected cell, the row and column objects are created when missing, the new
        // formula is written (or removed when it is the empty string) and the value is set to
        // null. For example, entry (3, 2) -> "" removes "formula" from dataTable["3"]["2"] and
        // nulls its value.
        for(Cell c:cells){

            Object rowValue = dataTable.get(c.getRow() + "");
            JSONObject cell = rowValue == null ? null : (JSONObject)((JSONObject)rowValue).get(c.getCol() + "");
            if(cell == null){
                JSONObject rowObject = (JSONObject)dataTable.get(c.getRow() + "");
                if(rowObject == null){
                    rowObject = new JSONObject();
                    dataTable.put(c.getRow() + "",rowObject);
                }
                cell = (JSONObject)rowObject.get(c.getCol() + "");
                if(cell == null){
                    cell = new JSONObject();
                    rowObject.put(c.getCol() + "",cell);
                }
            }
            cell.put("formula", resultRowMap.get(c.getRow()).get(c.getCol()));
            if(resultRowMap.get(c.getRow()).get(c.getCol()).equals("")){
                cell.remove("formula");
            }
            cell.put("value",null);
        }
        // removeAccFormula then strips the formulas and values of cells whose sheet formula is not
        // Excel-only, so non-Excel formulas from the table do not reach "spreadjson". "data"
        // carries the serialized SpreadManager, which holds all table formulas.
        String rptjson = removeAccFormula(sm,obj);
        map.put("spreadjson",rptjson);
        map.put("data",JsonSerializerUtil.toJson(sm));

        return map;

    }

    /**
     * 处理SpreadJsonModel处理Formula
     * @param cells 需要处理的cell
     * @param sheetName sheet页名称
     * @param spreadJson 原Spreadjson
     * @return 公式处理后的Spreadjson
     */
    public static String dealSpreadJson(List<Cell> cells, String sheetName, String spreadJson) {
        return SpecialCalLogic.dealSpreadJson(cells, sheetName, spreadJson);
    }


    /**
     * 收集公式，收集返回所有有操作的cell对应的fomula
     *
     * @param templateModel
     * @param spm
     * @return
     */
    public static Table collectFormulas(TemplateModel templateModel, SpreadManager spm, long orgId) {
        // An empty formula map returns null rather than an empty table, so callers must handle
        // null.
        Map<String, String> formulas = IntergrationUtil.getAcctByOrg(templateModel.getId(), templateModel.getModelId(), orgId);
        if(formulas.size() == 0){
            return null;
        }

        // The key builders live outside the lambda and are reset for each cell. A cell bound to
        // member M1 of dimension D1 and member M2 of dimension D2 gets the key "D1|D2|&M1|M2|". If
        // that key misses, the floating-row key from TemplateFloatUtil is tried.
        Table resultCells = HashBasedTable.create();
        StringBuilder dimKey = new StringBuilder();
        StringBuilder membKey = new StringBuilder();
        spm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.getMemberFromUserObject() != null) {
                dimKey.setLength(0);
                membKey.setLength(0);
                cell.getMemberFromUserObject().forEach(m -> {
                    membKey.append(m.getNumber()).append("|");
                    dimKey.append(m.getDimension().getNumber()).append("|");
                });
                String key = dimKey + "&" + membKey;
                String str = formulas.get(key);
                if(str == null){
                    String floatFKey= TemplateFloatUtil.setSpreadCellFormuala(cell,spm);
                    str = formulas.get(floatFKey);
                }

                int row = cell.getRow();
                int col = cell.getCol();
                Cell cel = spm.getBook().getSheet(0).getCell(row, col);
                if(str != null){
                    // The stored text loses its first character, so "=A1+B1" becomes "A1+B1". An
                    // empty string is kept as it is and later clears the formula in
                    // dealSpreadManagerAndSpreadJson.
                    String formula = StringUtils.isEmpty(str) ? str: str.substring(1);
                    cel.setFormula(formula);
                    resultCells.put(row,col,formula);
                }


            } else {
                //处理浮动行
                String floatFKey= TemplateFloatUtil.setSpreadCellFormuala(cell,spm);
                // Cells without bound members are matched only by the floating-row key.
                String str = formulas.get(floatFKey);

                if(str != null){
                    String formula = StringUtils.isEmpty(str) ? str: str.substring(1);
                    int row = cell.getRow();
                    int col = cell.getCol();
                    Cell cel = spm.getBook().getSheet(0).getCell(row, col);
                    cel.setFormula(formula);

                    resultCells.put(row,col,formula);

                }
            }

        });
        return resultCells;
    }


    /**移除非纯excel的公式*/
    public static String removeAccFormula(SpreadManager sm,JSONObject object) {
        // Same encoding as the String overload, but it takes JSON that is already parsed; a null
        // object returns null.
        if(object == null){
            return null;
        }

        String sb = removeFormula(sm,object);
        //压缩
        byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(sb));
        String base64Text = new String(base64Bytes);
        return "base64" + base64Text;
    }

    /**
     * 检查公式是否正确 ;
     *
     * @param formula
     * @return
     */
    @Deprecated
    public static boolean checkFormulaExits(String formula) {
        return new FormulaCheckModel().isPass(formula);
    }


    /**
     * 判断是否只有excel公式，如果是返回true
     *
     * @param formula
     * @return
     */
    @Deprecated
    public static boolean checkIsOnlyExcel(String formula) {
        // The JSON helpers in this class rely on this test to choose which formulas stay in the
        // spread JSON.
        return new FormulaCheckModel().isOnlyExcel(formula);
    }

    /**
     * 判断循环引用,如果返回true，则为循环引用
     *
     * @param formula
     * @param str     单元格格式：A3
     * @return
     * @throws Exception
     */
    public static boolean isCycleRefrenceCal(String formula, String str) throws Exception {
        // The walk callback returns false to stop at the first self-reference and true to keep
        // walking; the flag carries the result out of the lambda.
        AtomicBoolean flag = new AtomicBoolean(false);
        try {
            Point point = ExcelUtils.pos2Point(str);
            Expression parse = ExcelFormulaPaserHelper.parse(formula);
            ExcelFormulaPaserHelper.walk(parse, (IBreakableExpressionHandler) expr -> {
                if (expr instanceof AreaExpr) {
                    AreaExpr areaExpr = (AreaExpr) expr;
                    // An area reference counts as cyclic when RangeModel reports str's range
                    // inside the area's start and end rows and columns.
                    if (new RangeModel(str).checkIsInArea(new RangeModel(areaExpr.getStart_col(), areaExpr.getEnd_col(), areaExpr.getStart_row(), areaExpr.getEnd_row()))) {
                        flag.set(true);
                        return false;
                    }
                } else if (expr instanceof ReferenceExpr) {
                    ReferenceExpr referenceExpr = (ReferenceExpr) expr;
                    // A single reference matches when its row equals point.y and its column equals
                    // point.x, as ExcelUtils.pos2Point derives them from str.
                    if (point.y == referenceExpr.getRow() && point.x == referenceExpr.getCol()) {
                        flag.set(true);
                        return false;
                    }
                }
                return true;
            });

        } catch (Exception e) {
            // Parse and walk failures reach the caller unchanged.
            throw e;
        }
        return flag.get();
    }

    public static void markColor(long modelId, SpreadManager spreadModel, IClientViewProxy clientViewProxy, String spreadKey, long templateId, String orgNumber){
        // An orgNumber of a single space selects rows whose orgnumber is not a single space; any
        // other value needs an exact match. Cells whose id appears in the matching bcm_cellformula
        // rows get the background colour.
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("template","=",templateId);
        if(" ".equals(orgNumber)) {
            qFilter.and("orgnumber", "!=", orgNumber);
        }else {
            qFilter.and("orgnumber", "=", orgNumber);
        }
        DynamicObjectCollection cellformulas = QueryServiceHelper.query("bcm_cellformula","cell",qFilter.toArray());
        Set<Integer> cellIds = new HashSet<>(16);
        for (DynamicObject cell : cellformulas) {
            cellIds.add(cell.getInt("cell"));
        }
        SpreadEasyInvoker.setCellStyleMethod(spreadModel, clientViewProxy, spreadKey,
                MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#FFA500"),
                false, cell -> cellIds.contains(cell.getCellId()));
    }

    public static void setStyle(SpreadManager spreadModel, IClientViewProxy clientViewProxy, String spreadKey) {
        // Sets horizontal alignment 0 on every formula cell of spreadModel.
        SpreadEasyInvoker.setCellStyleMethod(spreadModel, clientViewProxy, spreadKey,
                MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 0),
                false, cell -> cell.hasFormula());
    }

    public static void markErrorColor(long modelId, SpreadManager spreadModel, IClientViewProxy clientViewProxy, String spreadKey, long templateId, long orgId, long peroidId, long yearId, long scenarioId) {
        // The same six-field filter is reused for the bcm_datacollectlog query below.
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("template","=",templateId);
        qFilter.and("org","=",orgId);
        qFilter.and("period","=",peroidId);
        qFilter.and("fy","=",yearId);
        qFilter.and("scenario","=",scenarioId);
        Boolean isExist = QueryServiceHelper.exists("bcm_datacollect",qFilter.toArray());
        if (isExist){
            DynamicObjectCollection cellformulas = QueryServiceHelper.query("bcm_datacollectlog","datafrom,cellid",qFilter.toArray());
            Set<Integer> cellIds = new HashSet<>(16);
            for (DynamicObject dataformula : cellformulas) {
                int cellId = dataformula.getInt("cellid");
                // Only log rows with a non-empty datafrom add their cell id.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(dataformula.getString("datafrom"))){
                    cellIds.add(cellId);
                }
            }
            Predicate<Cell> predicate = null;
            // If any such ids exist, only the formula cells among them are marked. Otherwise the
            // log is queried for this model and org, template 0 or this template, and a datafrom
            // of a single space; any row found there marks every formula cell. If neither applies,
            // predicate stays null and no style is set, not even the alignment.
            if (!cellIds.isEmpty()){
                predicate = cell -> cell.hasFormula() && cellIds.contains(cell.getCellId());
            }else {
                QFilter qf = new QFilter("model", "=", modelId);
                qf.and("org", "=", orgId);
                qf.and(new QFilter("template","=",0).or("template","=",templateId));
                qf.and("datafrom", "=", " ");
                DynamicObjectCollection cellErrors = QueryServiceHelper.query("bcm_datacollectlog", "error", qf.toArray());
                if (CollectionUtils.isNotEmpty(cellErrors)) {
                    predicate = cell -> cell.hasFormula();
                }
            }
            if (predicate != null){
                SpreadEasyInvoker.setCellStyleMethod(spreadModel, clientViewProxy, spreadKey,
                        MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 0, SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#FFD700"),
                        false, predicate);
            }
        }else {
            // With no bcm_datacollect record only the alignment is applied, with no background
            // colour.
            setStyle(spreadModel,clientViewProxy,spreadKey);
        }


    }

    /**
     * 对传入的公式进行指定的两个维度的校验
     * @param dimNumber
     * @param number
     * @param modelId
     */
    public static String checkDimCombinationForFormula(String dimNumber, String number, long modelId) {
        // Results are cached per thread under a key such as "checkDimCombinationForFormula_D#M#5"
        // for dimension D, member M and model 5. The string "fi-bcm-formplugin" marks a passing
        // check and is returned as null; any other string is an error message.
        String key="checkDimCombinationForFormula_"+dimNumber+'#'+number+'#'+modelId;
        if (ThreadCache.exists(key)){
            return "fi-bcm-formplugin".equals(ThreadCache.get(key))?null:ThreadCache.get(key).toString();
        }
        String tips = checkDimCombination(dimNumber,number,modelId);
        ThreadCache.put(key,tips);
        return "fi-bcm-formplugin".equals(tips)?null:tips;
    }

    /**
     * 校验公式中成员是的维度和成员的有效性和正确性
     *
     * @param dimNumber
     * @param number
     * @param modelId
     */
    private static String checkDimCombination(String dimNumber, String number, long modelId) {
        // System variable numbers pass before any model lookup.
        if (Arrays.asList(SystemVarsEnum.values()).stream().anyMatch(e -> e.getNumber().equals(number)))
            return  "fi-bcm-formplugin";
        String modelNumber = MemberReader.findModelNumberById(modelId);
        EffectCombChecker effectCombChecker = new EffectCombChecker(modelId);
        // Process-dimension members pass only for these three numbers. Audit-trail members pass
        // only when EffectCombChecker.getAtInputNums lists them, and that set is read only for the
        // audit-trail dimension.
        List<String> bpInputNums = Arrays.asList("CSTE", "IRpt", "EIRpt");
        Set<String> atInputNums = new HashSet<>(16);
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        if ("bcm_audittrialmembertree".equals(entityname)) {
            atInputNums = effectCombChecker.getAtInputNums();
        }
        if ("bcm_processmembertree".equals(entityname) && !bpInputNums.contains(number)) {
            return FormulaMessage.getProcessMseeage();
        }
        if ("bcm_audittrialmembertree".equals(entityname) && !atInputNums.contains(number)) {
            return FormulaMessage.getAuditTrailMseeage();
        }
        // A member missing from the model throws KDBizException, which also skips the cache write
        // in checkDimCombinationForFormula.
        IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNumber, dimNumber, number);
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            // With the CM043 model parameter on, dynamic members pass. This check must stay before
            // the next one, which otherwise rejects both dynamic and label members.
            if (ConfigServiceHelper.getBoolParam(modelId, "CM043") && node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                return "fi-bcm-formplugin";
            }
            if (node.getStorageType() == StorageTypeEnum.LABEL || node.getStorageType() == StorageTypeEnum.DYNAMIC)
                return  FormulaMessage.getDetailMseeage();
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("维度【%1s】中的维度成员【编码为: %2s】不存在。", "TempFormulaUtil_0", "fi-bcm-formplugin", new Object[0]),
                    dimNumber,number));
        }
        // Members of any other storage type pass.
        return "fi-bcm-formplugin";
    }
}
