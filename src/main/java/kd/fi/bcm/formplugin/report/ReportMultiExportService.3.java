package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReportMultiExportService implements Serializable {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportMultiExportTask.class);

    protected Set<String> numbers;

    /* 报表穿透参数大类信息 */
    protected DynamicObject audittrial;

    // excel文件名称类型
    protected String excelfiletype;

    protected FileContext fileContext =  new FileContext();

    public Map<String,String> rptNum2Defined = new HashMap<>(16);

    public Map<String,String> rptName2Defined = new HashMap<>(16);

    public Map<String,Map<String,String>> jqOrgMappingsingleMap;

    DynamicObject cyObj_view = null;

    String fileruleStr = null;

    String sheetruleStr = null;

    String filetxt = null;

    String sheettxt = null;

    String schemeName = "";


    /**
     * Builds the file and sheet names for one export key, as split by getSheetKey on "|" into 11
     * parts. With no naming rule the name depends on excelfiletype; otherwise each rule code in
     * the rule string is replaced by the matching key part.
     */
    public Pair<String,String> getFileSheetName(String key,String reportDataType){
        String sheetName="";
        String fileName="";
        String[] keys = key.split("\\|");
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        if(StringUtils.isEmpty(fileruleStr)) {
            if ("2".equals(excelfiletype)) {//年度|财年
                fileName = keys[2] + "_" + keys[1];
            } else if ("1".equals(excelfiletype)){//期间|单组织
                fileName = keys[7] + "_" + keys[9] + "_" + keys[1];
            }else{//单组织|期间
                fileName = keys[7] + "_" + keys[9] + "_" + keys[2];
            }
        }else{
            // A report with an empty user-defined number falls back to keys[0]; rptNum2Defined
            // must hold an entry for every report number, or get() returns null and throws.
            fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),rptNum2Defined.get(keys[0]).isEmpty()?keys[0]:rptNum2Defined.get(keys[0]));
            fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),rptName2Defined.get(keys[0]).isEmpty()?keys[1]:rptName2Defined.get(keys[0]));
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(),keys[2]);
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(),keys[3]);
            fileName = fileName.replace(ExportFileRuleEnum.ORG_CODE.getCode(),keys[4]);
            fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(),keys[5]);
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(),keys[6]);
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(),keys[7]);
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(),keys[8]);
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(),keys[9]);
            fileName = fileName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(),sdf.format(new Date()));
            // cyObj_view must be set whenever a naming rule is used, since both currency codes are
            // read from it.
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyObj_view.getString("number"));
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(),cyObj_view.getString("name"));
            fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(),StringUtils.isEmpty(filetxt)?"":filetxt);
            fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(),keys[10]);
            fileName = fileName.replace(ExportFileRuleEnum.SCHEMENAME.getCode(),schemeName);
            if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)){
                String orgNumber = keys[2];
                // Per-organisation codes are looked up by "orgNumber@reportDataType"; without a
                // match these codes stay in the name as written.
                Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
                if(map != null) {
                    fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }
        if(StringUtils.isEmpty(sheetruleStr)){
            if ("2".equals(excelfiletype)) {//年度|财年
                sheetName = keys[7]+keys[9];
            } else if ("1".equals(excelfiletype)){//期间|单组织
                sheetName = keys[2];
            }else{//单组织|期间
                sheetName = rptName2Defined.get(keys[0]).isEmpty()?keys[1]:rptName2Defined.get(keys[0]);
            }
        }else{
            sheetName = sheetruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),rptNum2Defined.get(keys[0]).isEmpty()?keys[0]:rptNum2Defined.get(keys[0]));
            sheetName = sheetName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),rptName2Defined.get(keys[0]).isEmpty()?keys[1]:rptName2Defined.get(keys[0]));
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(),keys[2]);
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NAME.getCode(),keys[3]);
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_CODE.getCode(),keys[4]);
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(),keys[5]);
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(),keys[6]);
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(),keys[7]);
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(),keys[8]);
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(),keys[9]);
            sheetName = sheetName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(),sdf.format(new Date()));
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyObj_view.getString("number"));
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(),cyObj_view.getString("name"));
            sheetName = sheetName.replace(ExportFileRuleEnum.TXT.getCode(),StringUtils.isEmpty(sheettxt)?"":sheettxt);
            sheetName = sheetName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(),keys[10]);
            if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)){
                String orgNumber = keys[2];
                Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
                if(map != null) {
                    sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }
        return Pair.onePair(fileName,sheetName);
    }

    /**
     * Part order here fixes the keys[] indexes read by getFileSheetName: 0 report number, 1 report
     * name, 2–5 org number, name, code and short name, 6–7 year, 8–9 period, 10 template catalog.
     * Values must not contain "|", or the indexes shift.
     */
    protected String getSheetKey(DynamicObject temp,FYPeriodPair currenctfp,DynamicObject currentOrg) {

        return temp.getString("number") + "|"
                + temp.getString("name") + "|"
                + currentOrg.getString("number") + "|"
                + currentOrg.getString("name") + "|"
                + currentOrg.getString("orgcode") + "|"
                + currentOrg.getString("simplename") + "|"
                + currenctfp.getFy().getString("number") + "|"
                + currenctfp.getFy().getString("name") + "|"
                + currenctfp.getPeriod().getString("number") + "|"
                + currenctfp.getPeriod().getString("name") + "|"+temp.getString("templatecatalog.name");
    }

    /**
     * Decodes the Base64, GZIP-compressed spread JSON, renames and reindexes its sheets, fills
     * their values and writes the result to out. Errors are logged and not thrown; the workbook is
     * returned unchanged.
     */
    public SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo,
                                               String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair, OutputStream out,
                                               SXSSFWorkbook workbook) {

        try {
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            // OrderedField keeps the JSON key order, which the row rebuild in floatSpreadJson
            // depends on when it walks entries in sequence.
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) obj.get("sheets");

            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                // The sheet's own index is offset by this sheet's position in the export, so
                // sheets from several reports do not collide.
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                // 设置值
                setSheetValue(sheet,pair);
            }
            writeJson(obj,out,sheetInfo.getIndex());

        }catch (Exception e){
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        return workbook;
    }

    private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> p) {

        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        //dataTable为空时返回
        if (dataTable==null){
            return;
        }
        if (fileContext.isFloat) {
        	Map<String, List<String>> deleteData = floatSpreadJson(dataTable,sheet);
            if(deleteData != null && !deleteData.isEmpty()){
                // When any float area removed data, every cell value in the table is dropped so
                // only the values written below remain.
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove("value");
                    }
                }
            }
        }

        // For ADJE, a save-by-dimension cell gets its value even when the entry has no "v", which
        // clears it to null.
        boolean isADJE = audittrial.getString("number").equals("ADJE");

        // 直接取值的单元格
        for (Map<String, Object> val : p.p1) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            // 根据行取数据
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                continue;
            }
            String colKey = String.valueOf(colIndex);

            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                continue;
            }
            if (fileContext.isSaveByDim) {
                if(isADJE){
                    cell.put("value", val.get("v"));
                }else{
                    if(val.containsKey("v")){
                        cell.put("value", val.get("v"));
                    }
                }
            }else{
                cell.put("value", val.get("v"));
            }
        }
        // 单元格不存在时补建后写值
        for (Map<String, Object> val : p.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            // 根据行取数据
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey,row);
            }
            String colKey = String.valueOf(colIndex);

            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey,cell);
            }
            // A string value equal after trimming to the existing one is left as is, keeping the
            // template's own text.
            if(val.get("v") != null && cell.get("value") instanceof String && val.get("v") instanceof String){
                if(cell.get("value").toString().trim().equals(val.get("v").toString().trim())){
                    continue;
                }
            }
            if (fileContext.isSaveByDim) {
                cell.put("value", val.get("v"));
            } else {
                // Outside save-by-dimension a null value never overwrites what the cell already
                // holds.
                if (val.get("v") !=null ) {
                    cell.put("value", val.get("v"));
                }
            }
        }

        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        Predicate<String> testIsFormula = s-> {
            for (String n : numbers) {
                if (s.contains(n)) {
                    return true;
                }
            }
            return false;
        };

        dataTable.forEach((r,p1)-> {
            if(p1 != null) {
                ((JSONObject) p1).forEach((c, v) -> {
                    if (v != null) {

                        Object formula = ((JSONObject) v).get("formula");
                        Object value = ((JSONObject) v).get("value");

                        // Formulas containing a registered formula number are dropped so the
                        // exported cell keeps only its value.
                        if(formula!=null && testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))){
                            ((JSONObject) v).remove("formula");
                        }
                        // In non-report exports an Integer zero is removed, leaving the cell blank
                        // rather than showing 0.
                        if (!fileContext.isReport &&  value instanceof Integer && ((Integer) value).intValue()==0 ) {
                            ((JSONObject) v).remove("value");
                        }
                    }
                });
            }
        });

        if(fileContext.isFloat) {
            data.put("dataTable", dataTable);
        }
        // Float area info is per call: it is cleared and isFloat reset even when no float
        // processing ran, so the next sheet starts without it.
        ThreadCache.remove("floatarea");
        fileContext.isFloat = false;
    }

    protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable,JSONObject sheet) {
        Object serialStr = ThreadCache.get("floatarea");
        // Returned map is keyed "r" for row areas and "c" for column areas, each holding string
        // indexes whose cell values are cleared; an empty map means no float area applied and
        // dataTable is left as is.
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        if (serialStr == null) //还原模板后serialStr没数据，或者表内无浮动
            return deleteDatas;
            List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;
            dataTable = transposeTable(dataTable, floatAreas);
            JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
            int anti_lastEndIndex = 0;
            int lastEndIndex = 0;

            int newFloatSize = 0;

            // Orders areas by position on their float axis so row shifts add up front to back; a
            // column area is compared on X and a row area on Y, using the first area's axis for
            // both.
            floatAreas.sort((o1, o2)-> {
                RangeModel r1 = new RangeModel(o1.getOriginalDynaRange());
                RangeModel r2 = new RangeModel(o2.getOriginalDynaRange());
                if(o1.isCol()){
                    if(r2.getX_start()-r1.getX_end() > 0)
                        return -1;
                    else if(r2.getX_start()-r1.getX_end()<0){
                        return 1;
                    }else{
                        return 0;
                    }
                }else{
                    if(r2.getY_start()-r1.getY_end() > 0)
                        return -1;
                    else if(r2.getY_start()-r1.getY_end()<0){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
                if(floatArea.isHasFloat()){
                    List<String> deleteData = new ArrayList<>(16);
                    for (Integer index : floatArea.getDeledata()) {
                        deleteData.add(String.valueOf(index));
                    }
                    String key = floatArea.isCol()? "c":"r";
                    if(deleteDatas.get(key) != null){
                        deleteDatas.get(key).addAll(deleteData);
                    }else{
                        deleteDatas.put(key,deleteData);
                    }
                    dealDeleteData(dataTable, deleteDatas);
                    
                    //浮动无消除时，不需要调整
            		int needFloatSize = floatArea.getRowMapSize();
            		if(needFloatSize < 1)
            			continue;
                }

                int float_oriendIndex = floatArea.getOriginalendIndex_report();
                int float_oristartIndex = floatArea.getOriginalStartIndex_report();
                int rptFloatSize = float_oriendIndex - float_oristartIndex +1;
                // 进位规则，复制最后一行作为基准，一般来说 OriginalEndIndex 应该比 OriginalStartIndex 大，除非为一行
                JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
                if (copyRow == null) {
                    copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
                    if (copyRow == null) {
                        return deleteDatas;
                    }
                }
                String copyRowJson = copyRow.toJSONString();
                int fixIndex = 0;
                int lastati_row = 0;
                for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                    int anti_row = Integer.parseInt(entry.getKey());
                    // Gap between this row key and the last one seen, so missing row keys keep
                    // their spacing in the copy. Example: keys 3 then 6 give diff_sum 2.
                    int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
                    lastati_row = anti_row;
                    //小于开始的位置i，或行为0时，直接复制行
                    if ((anti_row < float_oristartIndex - newFloatSize && anti_row > anti_lastEndIndex) || ((anti_row == 0) && (anti_lastEndIndex == 0))) {
                        copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), entry.getValue());
                        fixIndex += 1 + diff_sum;
                        continue;
                    //进位时，直接复制行
                    } else if (anti_row == float_oristartIndex - newFloatSize) {
                        fixIndex += diff_sum;
                        int index = lastEndIndex + fixIndex;
                        // Writes floatSize rows for the area: existing report rows first, then
                        // copies of copyRowJson for the extra rows beyond the report's range.
                        for (int i = 0; i < floatArea.getFloatSize(); i++) {
                            if ((anti_row >= float_oristartIndex - newFloatSize) && (anti_row <= float_oriendIndex - newFloatSize)) {
                                // JSONObject keys are strings, so this Integer lookup finds
                                // nothing and the fallback walks back to earlier keys the same
                                // way.
                                if (dataTable.get(anti_row) == null){
                                    Integer j = anti_row;
                                    // 有行有可能不存在，找之前最后一个存在的行
                                    while (j >= 0){
                                        if (dataTable.get(j) != null){
                                            copydataTable.put(String.valueOf(index), JSONObject.parseObject(dataTable.get(j).toString(), Feature.OrderedField));
                                            break;
                                        }
                                        j--;
                                    }
                                }else{
                                    copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                                }
                            anti_row++;
                            } else {
                                // Each added row gets its own parsed copy so later value writes do
                                // not share one object.
                                JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
                                copydataTable.put(String.valueOf(index), value);
                            }
                            index++;
                        }
                    }
                }
                // Running total of rows added (positive) or removed (negative) by earlier areas;
                // report indexes of later areas are reduced by it to find the same rows in the
                // shifted table. Example: an area of 3 report rows expanded to 5 adds 2.
                newFloatSize += floatArea.getFloatSize() - rptFloatSize;
                anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
                // Next free target index after this area, counting the rows copied before it and
                // the area's own rows.
                lastEndIndex += fixIndex + floatArea.getFloatSize();
            }

            FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
            Object spansObj = sheet.get("spans");
            fservice.doAdjust(spansObj);
            int endFixIndex = 0;
            int lastati_row = 0;
            // Copies the rows after the last area's end, or every row when there is none, to
            // follow the last placed area with the same gap handling.
            for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                int anti_row = Integer.parseInt(entry.getKey());
                int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
                lastati_row = anti_row;
                if (anti_row > anti_lastEndIndex || anti_lastEndIndex == 0) {
                    copydataTable.put(String.valueOf(lastEndIndex + endFixIndex + diff_sum),
                            JSONObject.parseObject(entry.getValue().toString(), Feature.OrderedField));
                    endFixIndex += 1 + diff_sum;
                }
            }
            // transposeTable is applied before and after the rebuild so the row-based loop also
            // serves column areas.
            copydataTable = transposeTable(copydataTable, floatAreas);
            // Cleared and refilled in place because the caller still holds this dataTable object;
            // reassigning the parameter alone would not reach it.
            dataTable.clear();
            dataTable.putAll(copydataTable);
        return deleteDatas;
    }

    /**
     * 处理需要消除的数据，将消除区域内的数据清空
     * @param dataTable 取值列表，剔除消除区域
     * @param deleteData 需要消除的数据位置
     */
    private static void dealDeleteData(JSONObject dataTable, Map<String, List<String>> deleteData) {
        // Only the "r" list is applied when both keys are present; "c" is used only when there are
        // no row deletions.
        if(deleteData != null && !deleteData.isEmpty()){
            if(deleteData.containsKey("r")){
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    if(deleteData.get("r").contains(rowEntry.getKey())){
                        for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                            ((JSONObject) cellEntry.getValue()).remove("value");
                        }
                    }
                }
            }else if(deleteData.containsKey("c")){
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        if(deleteData.get("c").contains(cellEntry.getKey())){
                            ((JSONObject) cellEntry.getValue()).remove("value");
                        }
                    }
                }
            }
        }
    }
}
