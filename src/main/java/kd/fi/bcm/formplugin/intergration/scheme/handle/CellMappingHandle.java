/*
 * Builds and saves cell mappings between the Excel attachments of an integration scheme and report
 * templates, and pairs cells of two maps by mutual first choice. batchSheetCellMapping loads the
 * selected sheet mappings and the spread data of their templates, then opens each non-XML
 * attachment. For each sheet whose name matches a mapping, it walks the template grid and checks
 * cells against the fixed, float and overall areas from getFloatArea. It moves rows with
 * getTrueJqJ, reads values with getFixValue and caches them per template cell. saveMappingCell
 * then groups that cache into ordered g_/f_ blocks with getOrderData, writes them as JSON and
 * updates the sheet mapping status. Area strings such as "B3:F5" become 0-based {startRow,
 * startCol, endRow, endCol} arrays, which the position checks share; getCouple is an instance
 * method whose step limit comes from initMaxSize.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.CellPointModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellMappingHandle {

    /**
     * Joins a row index and a column index into cache keys and source positions; row 3, column 4
     * becomes "3#4".
     */
    private static String KEY_SPLIT = "#";

    /**
     * Prefix of group keys for runs of cells outside float areas in getOrderData, numbered from 1
     * as g_1, g_2 and so on.
     */
    private static String G_PRE = "g_";

    /**
     * Prefix of group keys for float-area cells in getOrderData; the number is the 1-based
     * position of the area in the float list.
     */
    private static String F_PRE = "f_";
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(CellMappingHandle.class);

    /**
     * Step limit for getCouple, held per instance; 0 means it is not loaded yet, so the first
     * getCouple call loads it through initMaxSize.
     */
    private transient int maxCellSize = 0;

    /**
     * Returns the first area whose inclusive 0-based bounds {startRow, startCol, endRow, endCol}
     * contain row i and column j, or null when none does; with the area [2,1,4,5], the cell (3,2)
     * returns that array.
     */
    public static Integer[] getInFloatArea(int i, int j, List<Integer[]> floatAreaInt) {
        for (Integer[] area : floatAreaInt) {
            if (area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                return area;
            }
        }
        return null;
    }

    /**
     * Inverse of getFloatAreaInt: adds one back to each 0-based index, turns the columns into
     * letters with TurnSystem26Util and appends the row numbers, giving start cell + ":" + end
     * cell.
     */
    public static String getRealArea(Integer[] area) {
        return TurnSystem26Util.ToNumberSystem26(area[1] + 1) + (area[0] + 1) + ":" + TurnSystem26Util.ToNumberSystem26(area[3] + 1) + (area[2] + 1);
    }

    /**
     * The value is cached in ThreadCache under a fixed key, so the config lookup runs once per
     * thread cache; a missing or non-numeric maxMatchCountLimit, or any other exception while
     * reading it, yields 10000000.
     */
    public void initMaxSize() {
        maxCellSize = ThreadCache.get("MatchCount.getMaxSize", () -> {
            try {
                String size = ConfigServiceHelper.getStringParamNoModel("maxMatchCountLimit");
                int sizeInt = Integer.parseInt(size);
                return sizeInt;
            } catch (Exception e) {
                return 10000000;
            }
        });
    }

    /**
     * Returns a ";"-joined list of sheet names that produced no mapped cells or were not found in
     * any attachment, such as "Sheet1;Sheet3;"; an empty string means every selected sheet mapping
     * got data. Each matched sheet name is removed from sheetTemplateMap after processing. So the
     * names left after all workbooks are the sheets never seen, and a name found in two
     * attachments is processed only in the first.
     */
    public static String batchSheetCellMapping(Long schemeId, List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] sheetMappings = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,template", new QFilter[] { idFilter });
        Map<String, Long> sheetTemplateMap = new HashMap<>();
        Map<String, Long> sheetMappingMap = new HashMap<>();
        // Fills both maps keyed by sheet name; the returned template ids drive the template load
        // on the next lines.
        List<Long> templateIds = getTemplateIdsAndMap(sheetMappings, sheetTemplateMap, sheetMappingMap);
        QFilter templateIdsFilter = new QFilter("id", "in", templateIds);
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "rptdata,id", new QFilter[] { templateIdsFilter });
        Map<Long, String> templateIdDataMap = getTemplateIdDataMap(templates);
        // 获取模板附件
        boolean isFromJq = isFromJq(schemeId);
        // getTempUrls throws when the scheme has no attachment; XML attachments stay in this list
        // so hasXmlAttachment can see them, and the loop then skips them.
        List<String> urls = getTempUrls(schemeId, false);
        StringBuilder sb = new StringBuilder();
        boolean hasXmlAttachment = hasXmlAttachment(urls);
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                continue;
            }
            // Throws for a name ending in neither xls nor xlsx, so any other attachment type stops
            // the whole batch.
            int workbookType = getWorkbookType(url);
            Workbook xwb = getWorkbook(url, workbookType);
            // The try opens before any sheet is read, so closeWorkbook runs even when a later step
            // throws.
            try {
            int sheetCount = xwb.getNumberOfSheets();
            // 遍历sheet // 每一个sheet的cell都填充到对应的单据分录中
            String innerSheetName = null;
            Long templateId = null;
            Long sheetMappingId = null;
            String rptData = null;
            SpreadManager spread = null;
            Map<String, Object> dataCacheMap = null;
            Object fixValue = null;
            Map<String, List<String>> areaMap = null;
            List<String> floatArea = null;
            List<String> fixedArea = null;
            List<String> allArea = null;
            List<Integer[]> floatAreaInt = null;
            List<Integer[]> fixedAreaInt = null;
            List<Integer[]> allAreaInt = null;
            int isInFloatArea = 0;
            int isInFixedArea = 0;
            boolean hasMapping = false;
            for (int k = 0; k < sheetCount; k++) {
                if (workbookType == 1) {
                    innerSheetName = ((HSSFWorkbook) xwb).getSheetName(k);
                } else {
                    innerSheetName = ((XSSFWorkbook) xwb).getSheetName(k);
                }
                // Only sheets named by a selected sheet mapping are processed; the workbook's
                // other sheets are ignored.
                if (sheetTemplateMap.containsKey(innerSheetName)) {
                    templateId = sheetTemplateMap.get(innerSheetName);
                    sheetMappingId = sheetMappingMap.get(innerSheetName);
                    rptData = templateIdDataMap.get(templateId);
                    // Only the first sheet of the template spread is used; it gives the grid size,
                    // and the spread's area manager gives the fixed and float areas.
                    spread = JsonSerializerUtil.toSpreadManager(rptData);
                    Sheet bcmSheet = spread.getBook().getSheet(0);
                    org.apache.poi.ss.usermodel.Sheet jqSheet = null;
                    if (workbookType == 1) {
                        jqSheet = ((HSSFWorkbook) xwb).getSheet(innerSheetName);
                    } else {
                        jqSheet = ((XSSFWorkbook) xwb).getSheet(innerSheetName);
                    }
                    // Both bounds are inclusive in the loops below, so a count of 5 walks the
                    // indices 0 to 5.
                    int maxRowCount = bcmSheet.getMaxRowCount();
                    int maxColumnCount = bcmSheet.getMaxColumnCount();
                    // A fresh cache for each sheet; its keys are template positions written as
                    // "row#col".
                    dataCacheMap = new HashMap<>();
                    fixValue = null;
                    areaMap = getFloatArea(spread);
                    floatArea = areaMap.get("float");
                    fixedArea = areaMap.get("fixed");
                    allArea = areaMap.get("all");
                    // getFloatArea returns the float areas sorted by row, which getTrueJqJ needs
                    // when it adds up row shifts.
                    floatAreaInt = getFloatAreaInt(floatArea);
                    fixedAreaInt = getFloatAreaInt(fixedArea);
                    allAreaInt = getFloatAreaInt(allArea);
                    // 都转为int类型，便于判断所在位置
                    Row row = null;
                    Cell jqCell = null;
                    int jqI = 0;
                    for (int i = 0; i <= maxRowCount; i++) {
                        for (int j = 0; j <= maxColumnCount; j++) {
                            // isInFloatArea returns 1 on the first row of a float area, 2 on its
                            // later rows, 3 inside some area that is not a float area, and 4
                            // outside all areas; the same check against fixed areas yields 1 or 2
                            // for any fixed cell.
                            isInFloatArea = isInFloatArea(i, j, floatAreaInt, allAreaInt);
                            isInFixedArea = isInFloatArea(i, j, fixedAreaInt, allAreaInt);
                            // So a cell is read when it lies in a fixed area, on the first row of
                            // a float area, or inside some area that is not a float area. Later
                            // float-area rows and cells outside every area are skipped, because
                            // getTrueJqJ counts each float area as one attachment row.
                            if (isInFixedArea == 1 || isInFixedArea == 2 || // 固定区域，需要计算实际位置
                                    isInFloatArea == 1 || isInFloatArea == 3) // 浮动区域
                            {
                                // Turns the template row into the attachment row, while the column
                                // stays the same; with float areas on rows 2..5 and 8..10,
                                // template row 9 maps to attachment row 6.
                                jqI = getTrueJqJ(i, floatAreaInt);
                                row = jqSheet.getRow(jqI);
                                // A row missing from the attachment is cached as an empty value,
                                // while a missing cell in an existing row is not cached at all.
                                if (row == null) {
                                    // 认为全都是空
                                    caCheBcmData(i, j, jqI, j, "", dataCacheMap);
                                    continue;
                                }
                                jqCell = row.getCell(j);
                                if (jqCell == null) {
                                    // 空白单元格不执行映射
                                    continue;
                                }
                                // For JQ or JQONLINE schemes without an XML attachment, only text
                                // wrapped in [ and ] is mapped; a numeric cell reads as text like
                                // "5.0" and fails this test.
                                if (isFromJq && !hasXmlAttachment) {
                                    // 只映射以[]包围的单元格
                                    if (!checkNotStandardContent(jqCell)) {
                                        continue;
                                    }
                                }
                                // 获取单元格的值及其位置信息
                                fixValue = getFixValue(jqCell, jqSheet, jqI);
                                // Stores the attachment position (same column) with the value from
                                // getFixValue; for example, key "9#2" holds ["6#2", "[12,abc]"].
                                caCheBcmData(i, j, jqI, j, fixValue, dataCacheMap);
                            }
                        }
                    }
                    // 将固定区域、浮动区域等信息保存到映射记录中
                    hasMapping = saveMappingCell(dataCacheMap, sheetMappingId, schemeId, spread, floatArea, null, null);
                    // saveMappingCell returns false when the sheet gave no cached cells, after it
                    // has already saved the empty mapping and set the status to 0.
                    if (!hasMapping) {
                        sb.append(innerSheetName).append(";");
                    }
                    // 释放掉
                    sheetTemplateMap.remove(innerSheetName);
                }
            }
            } finally {
                closeWorkbook(xwb);
            }
        }

        // Names still in sheetTemplateMap matched no sheet in any Excel attachment, so they are
        // reported too.
        for (Map.Entry<String, Long> map : sheetTemplateMap.entrySet()) {
            sb.append(map.getKey()).append(";");
        }

        return sb.toString();
    }

    /**
     * A failure to close is only logged, so it never replaces an exception already thrown from the
     * sheet loop.
     */
    private static void closeWorkbook(Workbook xwb) {
        try {
            xwb.close();
        } catch (IOException e) {
            log.error("close workbook error");
        }
    }

    // 检查非规范的
    private static boolean checkNotStandardContent(Cell jqCell) {
        // Formula, blank and error cells give null here and are rejected; "[A1]" passes, while
        // "A1" and "5.0" do not.
        String jqCellValue = getJqCellValue(jqCell);
        if (jqCellValue == null) {
            return false;
        }
        if (jqCellValue.startsWith("[") && jqCellValue.endsWith("]")) {
            return true;
        }
        return false;
    }

    /**
     * Loads the full scheme and reads the number of its source; only JQ and JQONLINE count.
     */
    private static boolean isFromJq(Long schemeId) {
        // 判断是否为JQ的数据源
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String srcNumber = scheme.getString("issrc.number");
        return "JQ".equals(srcNumber) || "JQONLINE".equals(srcNumber);
    }

    /**
     * The .xml ending is matched without regard to case; the result relaxes the bracket-only rule
     * for JQ schemes.
     */
    private static boolean hasXmlAttachment(List<String> urls) {
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1 on the first row of an area in floatAreaInt, 2 on a later row of such an area, 3
     * inside an area of allAreaInt only, and 4 elsewhere. The first list is checked first, so a
     * cell in both lists gets 1 or 2; callers pass either float or fixed areas as the first list.
     */
    public static int isInFloatArea(int i, int j, List<Integer[]> floatAreaInt, List<Integer[]> allAreaInt) {
        for (Integer[] area : floatAreaInt) {
            if (area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                if (area[0] == i) {
                    // 在浮动区域
                    return 1;
                }
                // 在单元格区域
                return 2;
            }
        }
        for (Integer[] area : allAreaInt) {
            if (area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                // 在单元格
                return 3;
            }
        }
        // 不在范围内
        return 4;
    }

    // 获取浮动区域范围
    public static Map<String, List<String>> getFloatArea(SpreadManager spread) {
        // All three lists are put in the map before the early return, so callers always get the
        // float, fixed and all keys, with empty lists when the template has no areas.
        Map<String, List<String>> areaMap = new HashMap<>();
        List<String> areaRangeList = new LinkedList<>();
        List<String> areaFixedList = new LinkedList<>();
        // 浮动区域+固定区域总和
        List<String> areaAllList = new LinkedList<>();
        areaMap.put("float", areaRangeList);
        areaMap.put("fixed", areaFixedList);
        areaMap.put("all", areaAllList);
        Set<PositionInfo> postionInfoSet = spread.getAreaManager().getPostionInfoSet();
        if (postionInfoSet == null || postionInfoSet.size() == 0) {
            return areaMap;
        }
        List<BasePointInfo> basePoints;
        Pattern p = Pattern.compile("[A-Z]+");
        Matcher matcher = null;
        String needCol = null;
        Map<Integer, String> floatMap = new HashMap<>();
        List<Integer> floatIndexList = new LinkedList<>();
        String areaRangeOut = null;
        for (PositionInfo positionInfo : postionInfoSet) {
            areaRangeOut = positionInfo.getAreaRange();
            if (areaRangeOut == null) {
                continue;
            }
            // 所有区域-要记录列
            areaAllList.add(areaRangeOut);
            // needCol holds the column letters of the whole area's end cell, such as "F" for
            // "B3:F10"; float ranges are widened to this column.
            matcher = p.matcher(areaRangeOut.split(":")[1]);
            if (matcher.find()) {
                needCol = matcher.group();
            }
            // An area with extend info is taken whole as a float range. An area without base
            // points is fixed, and otherwise each base point's dynamic range becomes one float
            // range; every area is also added to the all list.
            if (positionInfo.getExtendInfo() != null) {
                // 扩展行情况下，取整个区域范围
                addFloatRange2Map(positionInfo.getAreaRange(), needCol, floatMap, floatIndexList);
                continue;
            }
            basePoints = positionInfo.getBasePoints();
            if (basePoints == null || basePoints.size() == 0) {
                // 静态网格
                areaFixedList.add(areaRangeOut);
                continue;
            }
            for (BasePointInfo basePointInfo : basePoints) {
                String areaRangeInner = basePointInfo.getDynaRange();
                addFloatRange2Map(areaRangeInner, needCol, floatMap, floatIndexList);
            }
        }
        // Float ranges are gathered unordered and then replaced by a list sorted by row, which
        // getTrueJqJ and the numbering in getFloatIndex depend on.
        if (floatIndexList.size() > 0) {
            areaRangeList = sortAreaRangeList(floatIndexList, floatMap);
            areaMap.put("float", areaRangeList);
        }
        return areaMap;
    }

    /**
     * Keeps the start cell, swaps the end column for needCol and keys the result by the end row
     * number; "B3:D3" with needCol "F" gives "B3:F3" under key 3. Empty ranges and end cells
     * without letters are skipped. If two ranges end on the same row, floatMap keeps only the
     * later string while the row number is listed twice.
     */
    private static void addFloatRange2Map(String areaRange, String needCol, Map<Integer, String> floatMap, List<Integer> floatIndexList) {
        Pattern p = Pattern.compile("[A-Z]+");
        if (!StringUtils.isEmpty(areaRange)) {
            // 起始单元格不变，结束列取整体区域的结束列
            String[] split = areaRange.split(":");
            String needPre = split[0];
            Matcher matcher = p.matcher(split[1]);
            if (!matcher.find()) {
                return;
            }
            String needRow = split[1].replace(matcher.group(), "");
            Integer needRowInt = Integer.valueOf(needRow);
            floatMap.put(needRowInt, needPre + ":" + needCol + needRow);
            floatIndexList.add(needRowInt);
        }
    }

    /**
     * Sorts the row numbers ascending, which changes the list passed in, and looks each up in
     * floatMap; rows [7, 3] give the range for 3 and then the one for 7.
     */
    private static List<String> sortAreaRangeList(List<Integer> areaRangeList, Map<Integer, String> floatMap) {
        Collections.sort(areaRangeList);
        List<String> newList = new LinkedList<>();
        for (int i = 0; i < areaRangeList.size(); i++) {
            newList.add(floatMap.get(areaRangeList.get(i)));
        }
        return newList;
    }

    /**
     * Updates or creates the single bcm_iscellmappingdata record for the sheet mapping id: it
     * reuses the first existing record or makes one with scheme, sheet mapping and creator. The
     * JSON holds the ordered data from getOrderData and the float list, plus groupSetting and an
     * areaMark list sorted by start row when these are present. It then sets mappingstatus to 1 if
     * any cell was grouped, otherwise 0, and returns true only in the first case.
     */
    public static boolean saveMappingCell(Map<String, Object> dataCacheMap, Long id, Long schemeId, SpreadManager spread,
            List<String> floatArea, List<Triple<String, String, Pair<String, String>>> groupSetting,
            Map<String, String> areaMark) {
        boolean hasMapping = false;
        // 保存映射单元格
        QFilter filter = new QFilter("sheetmappingid", "=", id);
        DynamicObject[] data = BusinessDataServiceHelper.load("bcm_iscellmappingdata", "id", new QFilter[] { filter });
        DynamicObject saveData = null;
        Map<String, Object> mappingdata = new HashMap<>();
        // Parsing throws if the current request's user id is not numeric.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (data.length == 0) {
            saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iscellmappingdata");
            saveData.set("scheme", schemeId);
            saveData.set("sheetmappingid", id);
            saveData.set("creater", userId);
        } else {
            saveData = BusinessDataServiceHelper.loadSingle(data[0].get("id"), "bcm_iscellmappingdata");
        }
        List<Map<String, Object>> orderData = getOrderData(dataCacheMap, spread, floatArea);
        if (!ObjectUtils.isEmpty(groupSetting)) {
            mappingdata.put("groupSetting", groupSetting);
        }
        if (!ObjectUtils.isEmpty(areaMark)) {
            // 获取位置顺序信息-计算区域特性信息
            List<Map<String, String>> areaMarkList = getAreaMarkList(areaMark);
            mappingdata.put("areaMark", areaMarkList);
        }
        mappingdata.put("data", orderData);
        mappingdata.put("floatArea", floatArea);
        saveData.set("mappingjson", JSONObject.toJSONString(mappingdata));
        saveData.set("modifydate", new Date());
        saveData.set("modifier", userId);
        SaveServiceHelper.save(new DynamicObject[] { saveData });
        // 保存后修改SheetMapping中的mappingstatus
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(id, "bcm_issheetmapping");
        if (orderData.size() == 0) {
            sheetMapping.set("mappingstatus", 0);
        } else {
            hasMapping = true;
            sheetMapping.set("mappingstatus", 1);
        }
        SaveServiceHelper.save(new DynamicObject[] { sheetMapping });
        return hasMapping;
    }

    /**
     * Turns each area/mark entry into an {area, mark} map and sorts by the area's 0-based start
     * row, so "A5:C6" comes before "A10:C12" because 4 < 9. Entries with the same start row keep
     * their HashMap iteration order, and each comparison parses both area strings again.
     */
    private static List<Map<String, String>> getAreaMarkList(Map<String, String> areaMark) {
        List<Map<String, String>> res = new ArrayList<>(16);
        Map<String, String> tempMap = null;
        for (Map.Entry<String, String> map : areaMark.entrySet()) {
            tempMap = new HashMap<>(16);
            tempMap.put("area", map.getKey());
            tempMap.put("mark", map.getValue());
            res.add(tempMap);
        }
        // 排序规则，拿到每个区域的第一个起始行位置，然后进行排序
        Collections.sort(res, (e1, e2) -> {
            String area1 = e1.get("area");
            String area2 = e2.get("area");
            List<String> areaList = new ArrayList<>();
            areaList.add(area1);
            areaList.add(area2);
            List<Integer[]> areaInt = CellMappingHandle.getFloatAreaInt(areaList);
            return areaInt.get(0)[0] - areaInt.get(1)[0];
        });
        return res;
    }

    /**
     * Records one template cell under the key "bcmRow#bcmCol" as a two-element list of
     * "sourceRow#sourceCol" and the cell value; a later call for the same template cell replaces
     * the earlier one.
     */
    private static void caCheBcmData(Integer bcmSelRowInt, Integer bcmSelColInt, Integer jqSelRowInt, Integer jqSelColInt, Object cellValue,
            Map<String, Object> dataCacheMap) {
        String key = bcmSelRowInt + KEY_SPLIT + bcmSelColInt;
        List<Object> value = new LinkedList<>();
        value.add(jqSelRowInt + KEY_SPLIT + jqSelColInt);
        value.add(cellValue);
        dataCacheMap.put(key, value);
    }

    /**
     * Groups the cached cells into an ordered list of single-key maps; each key names a group and
     * holds a LinkedList of {"row#col": cached value} maps. The grid is scanned row by row, and
     * cells outside float areas form g_ groups, with a new g_ group after each float cell.
     * Float-area cells go to f_<area number>, appended wherever that group first appeared; cached
     * cells on row 0 (fixed), row 1 (float area 1) and row 2 (fixed) give [g_1, f_1, g_2].
     */
    private static List<Map<String, Object>> getOrderData(Map<String, Object> dataCacheMap, SpreadManager spreadModel, List<String> floatArea) {
        Sheet sheet = spreadModel.getBook().getSheet(0);// maxRowIndex + maxColumnIndex
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        List<Map<String, Object>> orderList = new LinkedList<>();
        Map<String, Object> tempValue = null;
        // A template that reports 0 rows and 0 columns puts every cached cell into one group g_1,
        // in HashMap iteration order rather than grid order.
        if (maxRowCount == 0 && maxColumnCount == 0) {
            boolean isFirst = true;
            String currentLocation = G_PRE + '1';
            for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
                tempValue = new HashMap<>();
                tempValue.put(map.getKey(), (List<Object>) map.getValue());
                if (isFirst) {
                    setOrderValue(orderList, currentLocation, tempValue);
                    isFirst = false;
                    continue;
                }
                setOrderValueAsPre(orderList, currentLocation, tempValue);
            }
            return orderList;
        }
        int i = 0, j = 0;
        String key = null;
        List<Object> value = null;
        List<Integer[]> floatAreaInt = getFloatAreaInt(floatArea);
        // fixedCurrent指的是固定区域的序号
        int fixedCurrent = 0;
        int floatCurrent = 0;
        int typeCurren = 0;// 0:表示固定区域，1：表示浮动区域
        for (i = 0; i <= maxRowCount; i++) {
            for (j = 0; j <= maxColumnCount; j++) {
                key = i + KEY_SPLIT + j;
                value = (List<Object>) dataCacheMap.get(key);
                if (value != null) {
                    tempValue = new HashMap<>();
                    tempValue.put(key, value);
                    // getFloatIndex gives 0 outside float areas and otherwise the area's 1-based
                    // position in floatArea.
                    floatCurrent = getFloatIndex(i, j, floatAreaInt);
                    // 0----代表固定区域,其他的代表每块区域
                    if (floatCurrent == 0) {
                        // The first fixed cell opens g_1; a later fixed cell joins the current g_
                        // group unless the previous cached cell was in a float area, in which case
                        // the next g_ group opens.
                        if (fixedCurrent == 0 && floatCurrent == 0) {
                            // 第一次
                            typeCurren = 0;
                            fixedCurrent += 1;
                            setOrderValue(orderList, G_PRE + fixedCurrent, tempValue);
                        } else {
                            // 上一个如果是固定区域
                            if (typeCurren == 0) {
                                setOrderValueAsPre(orderList, G_PRE + fixedCurrent, tempValue);
                            } else if (typeCurren == 1) {
                                typeCurren = 0;
                                fixedCurrent += 1;
                                setOrderValue(orderList, G_PRE + fixedCurrent, tempValue);
                            }
                        }
                    } else {
                        typeCurren = 1;
                        setOrderValueFloat(orderList, F_PRE + floatCurrent, tempValue);
                    }
                }
            }
        }
        return orderList;
    }

    /**
     * Appends the value to the list of each group already keyed indexKey; with no such group the
     * value is dropped, so callers use it only after setOrderValue has made the group.
     */
    private static void setOrderValueAsPre(List<Map<String, Object>> orderList, String indexKey, Map<String, Object> value) {
        Map<String, Object> indexMap = null;
        LinkedList<Map<String, Object>> mapList = null;
        for (int i = 0; i < orderList.size(); i++) {
            indexMap = orderList.get(i);
            if (indexMap.containsKey(indexKey)) {
                mapList = (LinkedList<Map<String, Object>>) indexMap.get(indexKey);
                mapList.add(value);
            }
        }
    }

    /**
     * Always opens a new group at the end of the list, even if one with the same key exists, with
     * the value as its first element.
     */
    private static void setOrderValue(List<Map<String, Object>> orderList, String indexKey, Map<String, Object> value) {
        HashMap<String, Object> indexMap = new HashMap<>();
        orderList.add(indexMap);
        LinkedList<Map<String, Object>> mapList = new LinkedList<>();
        indexMap.put(indexKey, mapList);
        mapList.add(value);
    }

    /**
     * Appends to the existing group with this key or, when there is none yet, opens one at the
     * end; so a float area's cells stay together even when fixed cells are scanned between them.
     */
    private static void setOrderValueFloat(List<Map<String, Object>> orderList, String indexKey, Map<String, Object> value) {
        Map<String, Object> indexMap = null;
        LinkedList<Map<String, Object>> mapList = null;
        boolean isSave = false;
        for (int i = 0; i < orderList.size(); i++) {
            indexMap = orderList.get(i);
            if (indexMap.containsKey(indexKey)) {
                mapList = (LinkedList<Map<String, Object>>) indexMap.get(indexKey);
                mapList.add(value);
                isSave = true;
            }
        }
        if (!isSave) {
            indexMap = new HashMap<>();
            orderList.add(indexMap);
            mapList = new LinkedList<>();
            indexMap.put(indexKey, mapList);
            mapList.add(value);
        }
    }

    /**
     * Returns the 1-based position of the first non-null area that contains (i, j), or 0 when none
     * does; a cell inside only the second of two areas gives 2.
     */
    private static int getFloatIndex(int i, int j, List<Integer[]> floatAreaInt) {
        Integer[] areaArr = null;
        for (int k = 0; k < floatAreaInt.size(); k++) {
            areaArr = floatAreaInt.get(k);
            if (areaArr != null) {
                if (areaArr[0] <= i && areaArr[2] >= i) {
                    if (areaArr[1] <= j && areaArr[3] >= j) {
                        // 这里用索引，而不是真实的坐标
                        return k + 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Parses each range such as "B3:F5" into 0-based {startRow, startCol, endRow, endCol}: rows
     * "3" and "5" become 2 and 4, and each column is FromNumberSystem26 of its letters minus one.
     * The letters are the first upper-case run of each cell reference, and the row is what is left
     * after removing it. A range without ":" makes areaArr[1] throw, and the result keeps the
     * input order.
     */
    public static List<Integer[]> getFloatAreaInt(List<String> floatArea) {
        Pattern p = Pattern.compile("[A-Z]+");
        Matcher matcher = null;
        String areaStr = null;
        String[] areaArr = null;
        String startCol = null;
        String endCol = null;
        String startRow = null;
        String endRow = null;
        List<Integer[]> floatAreaIntList = new LinkedList<>();
        Integer[] areaIntArr = null;
        for (int i = 0; i < floatArea.size(); i++) {
            areaStr = floatArea.get(i);
            areaArr = areaStr.split(":");
            matcher = p.matcher(areaArr[0]);
            if (matcher.find()) {
                startCol = matcher.group();
                startRow = areaArr[0].replace(startCol, "");
            }
            matcher = p.matcher(areaArr[1]);
            if (matcher.find()) {
                endCol = matcher.group();
                endRow = areaArr[1].replace(endCol, "");
            }
            areaIntArr = new Integer[] { Integer.parseInt(startRow) - 1, TurnSystem26Util.FromNumberSystem26(startCol) - 1, Integer.parseInt(endRow) - 1,
                    TurnSystem26Util.FromNumberSystem26(endCol) - 1 };
            floatAreaIntList.add(areaIntArr);
        }
        return floatAreaIntList;
    }

    // 如果为数字 或者 有括号的形式，一律要带着坐标
    private static String getFixValue(Cell jqCell, org.apache.poi.ss.usermodel.Sheet jqSheet, Integer row) {
        // Returns "" for empty or unreadable values and returns a bracketed value that contains a
        // comma unchanged. Otherwise it strips the brackets and returns "[row,value]", taking row
        // from the first cell in the same attachment row whose text is bracketed and has a comma.
        // A row with "[12,x]" in column A and "[abc]" in this cell gives "[12,abc]", or "[-1,abc]"
        // when no such cell exists; the caller makes sure the row exists.
        CellType cellType = jqCell.getCellType();
        String jqCellValue = getJqCellValue(jqCell);
        if (jqCellValue == null || jqCellValue.trim().equals("")) {
            return "";
        }
        if (jqCellValue.startsWith("[") && jqCellValue.endsWith("]")) {
            if (jqCellValue.contains(",")) {
                return jqCellValue;
            }
            // 需要去除首尾的
            jqCellValue = jqCellValue.split("\\[")[1].split("\\]")[0];
        }
        // 无括号包围的数据-必带坐标
        // 获取当前行最大列长
        int maxColumnCount = Integer.parseInt("" + jqSheet.getRow(row).getLastCellNum());
        // 遍历当前行，找到带坐标的单元格
        Cell cell = null;
        String valueToString = null;
        String realRow = null;
        // getLastCellNum is one past the last cell index, so the loop covers every cell of the
        // row; for a row with no cells it is -1 and the loop does not run.
        for (int i = 0; i < maxColumnCount; i++) {
            cell = jqSheet.getRow(row).getCell(i);
            if (cell == null) {
                continue;
            }
            cellType = cell.getCellType();
            if (CellType.NUMERIC.equals(cellType)) {
                valueToString = String.valueOf(cell.getNumericCellValue());
            } else if (CellType.BOOLEAN.equals(cellType)) {
                valueToString = String.valueOf(cell.getBooleanCellValue());
            } else if (CellType.STRING.equals(cellType)) {
                valueToString = cell.getStringCellValue();
            }
            if (StringUtils.isEmpty(valueToString) || valueToString == null) {
                continue;
            }
            // 不是以[] 包围
            if (!valueToString.startsWith("[") || !valueToString.endsWith("]") || !valueToString.contains(",")) {
                continue;
            }
            //说明找到了可以填入的坐标位置
            realRow = valueToString.split(",")[0].substring(1);

            // realRow is the text between the leading "[" and the first comma, such as "12" from
            // "[12,x]"; it is not checked to be a number.
            return "[" + realRow + "," + jqCellValue + "]";
        }

        //没找到坐标，记住是-1
        return "[-1," + jqCellValue + "]";
    }

    /**
     * 获取JQ单元格的值
     * 
     * @param jqCell
     * @return
     */
    private static String getJqCellValue(Cell jqCell) {
        // Numeric cells go through String.valueOf(double), so 5 reads as "5.0"; formula, blank and
        // error cells return null.
        CellType cellType = jqCell.getCellType();
        String jqCellValue = null;
        if (CellType.NUMERIC.equals(cellType)) {
            jqCellValue = String.valueOf(jqCell.getNumericCellValue());
        } else if (CellType.BOOLEAN.equals(cellType)) {
            jqCellValue = String.valueOf(jqCell.getBooleanCellValue());
        } else if (CellType.STRING.equals(cellType)) {
            jqCellValue = jqCell.getStringCellValue();
        }
        return jqCellValue;
    }

    /**
     * Matches the ending without regard to case and without needing a dot: 1 means xls (HSSF) and
     * 2 means xlsx (XSSF). Any other ending throws, so XML urls must be filtered out before this
     * call.
     */
    public static int getWorkbookType(String url) {
        int workbookType = 0;
        if (url.toLowerCase(Locale.ENGLISH).endsWith("xls")) {
            workbookType = 1;
        } else if (url.toLowerCase(Locale.ENGLISH).endsWith("xlsx")) {
            workbookType = 2;
        } else {
            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
        return workbookType;
    }

    /**
     * Reads the whole attachment into an HSSF (type 1) or XSSF (type 2) workbook and closes the
     * stream in every case; the caller owns the returned workbook and must close it. Read failures
     * and any other type raise the same attachment-read business exception.
     */
    public static Workbook getWorkbook(String url, int type) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fileService.getInputStream(url);
        Object workbook = null;
        try {
            if (type == 1) {
                workbook = new HSSFWorkbook(ins);
            } else if (type == 2) {
                workbook = new XSSFWorkbook(ins);
            }
        } catch (IOException e1) {
            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                log.error("close attachment stream error");
            }
        }
        if (workbook == null) {
            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
        return (Workbook) workbook;
    }

    /**
     * Lists the file ids of attachments linked to the scheme in bos_attachment and throws a
     * business exception when there are none. Ids not already ending in .xls or .xlsx are resolved
     * to a real path through the attachment file service extension. With onlyExcel true, anything
     * still not Excel is dropped; with false, XML and other files stay in query order.
     */
    public static List<String> getTempUrls(Long schemeId, boolean onlyExcel) {
        DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment", "fFileId",
                new QFilter[] { new QFilter("fbilltype", "=", "bcm_isscheme"), new QFilter("fInterID", "=", String.valueOf(schemeId)) });
        if (dynObj.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。", "SheetMappingPlugin_18", "fi-bcm-formplugin", new Object[0]), schemeId));
        }
        ArrayList<String> urls = new ArrayList<>(dynObj.size());
        String fFileId = null;
        for (DynamicObject dyn : dynObj) {
            fFileId = dyn.getString("fFileId");
            if (!fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") && !fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                fFileId = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
            }
            // 只需要Excel时跳过非Excel附件
            if (!fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") && !fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx") && onlyExcel) {
                continue;
            }
            urls.add(fFileId);
        }
        return urls;
    }

    /**
     * Returns the first attachment ending in .xml, matched without regard to case, or null;
     * getTempUrls throws first when the scheme has no attachment.
     */
    public static String getXmlAttachment(Long schemeId) {
        List<String> urls = getTempUrls(schemeId, false);
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return url;
            }
        }
        return null;
    }

    /**
     * Maps each template id to its serialized rptdata string, which batchSheetCellMapping later
     * turns into a spread with JsonSerializerUtil.toSpreadManager.
     */
    private static Map<Long, String> getTemplateIdDataMap(DynamicObject[] templates) {
        String rptdata = null;
        Long id = null;
        Map<Long, String> templateIdDataMap = new HashMap<>(templates.length);
        for (DynamicObject dynamicObject : templates) {
            rptdata = dynamicObject.getString("rptdata");
            id = dynamicObject.getLong("id");
            templateIdDataMap.put(id, rptdata);
        }
        return templateIdDataMap;
    }

    /**
     * Fills sheet name → template id and sheet name → mapping id and returns the template ids in
     * load order. For a repeated sheet name the later mapping wins in both maps, while every
     * template id is still returned.
     */
    private static List<Long> getTemplateIdsAndMap(DynamicObject[] sheetMappings, Map<String, Long> sheetTemplateMap, Map<String, Long> sheetMappingMap) {
        String sheetname = null;
        Long templateId = null;
        Long id = null;
        List<Long> templateIds = new ArrayList<>(sheetMappings.length);
        for (DynamicObject dynamicObject : sheetMappings) {
            sheetname = dynamicObject.getString("sheetname");
            templateId = dynamicObject.getLong("template.id");
            id = dynamicObject.getLong("id");
            sheetTemplateMap.put(sheetname, templateId);
            templateIds.add(templateId);
            sheetMappingMap.put(sheetname, id);
        }
        return templateIds;
    }

    /**
     * Turns template row j into an attachment row: for each float area ending above j it subtracts
     * the area's extra rows (end row - start row), so the areas must be sorted by row. With areas
     * spanning rows 2..5 and 8..10, j=3 stays 3 and j=9 gives 9-3=6, while j=12 gives 12-3-2=7.
     */
    public static int getTrueJqJ(int j, List<Integer[]> floatAreaInt) {
        int diff = 0;
        Integer[] integers = null;
        // 数据结构是按照{第一行，第一列，最后一行，最后一列}的形式存放的
        for (int i = 0; i < floatAreaInt.size(); i++) {
            integers = floatAreaInt.get(i);
            // j为单元格所在行坐标，如果当前条件成立，是在当前区域内
            // 如果是在区域之内,不需要往上进行判断
            if (j <= integers[2]) {
                return j - diff;
            }
            // 如果不在当前范围内,将前面区域的扩展行数累加
            diff += integers[2] - integers[0];
        }
        return j - diff;
    }

    /**
     * @param leftCellMap 待匹配的左侧单元格
     * @param leftMap
     * @param rightCellMap
     * @param resMap
     */
    public void getCouple(Map<String, Map<String, Object>> leftCellMap, Pair<String, Map<String, Object>> leftMap,
            Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap, Set<String> hasMatchCell, int count) {
        // maxCellSize loads on first use; count rises by one on each recursive step, and matching
        // stops once it passes the limit, leaving unmatched entries in both maps.
        if (maxCellSize == 0) {
            initMaxSize();
        }
        if (leftCellMap == null || leftCellMap.size() == 0 || count > maxCellSize) {
            return;
        }

        if (leftMap == null) {
            leftMap = getLeftMap(leftCellMap);
        }
        if (leftMap == null) {
            return;
        }
        // Pairs left and right cells by mutual first choice: a cell's choice is the first
        // coordinate in its CellPointModelList that is still a key of the other map. Both maps are
        // used up in place, and each accepted pair goes into resMap as left key → right key. With
        // L1 [R1], L2 [R1] and R1 [L2, L1], R1 prefers L2 over L1, so the chain moves to L2 and
        // records L2→R1; L1 then has no choice left and is dropped.
        String leftKey = leftMap.p1;
        Map<String, Object> leftValue = leftMap.p2;

        List<CellPointModel> leftCellPoint = (List<CellPointModel>) leftValue.get("CellPointModelList");
        Pair<String, Map<String, Object>> rightMap = getRightMap(leftCellPoint, rightCellMap);
        // A left cell none of whose candidates remain on the right can never be matched, so it is
        // removed and a fresh chain starts.
        if (rightMap == null) {
            // 没有对应右表
            leftCellMap.remove(leftKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
            return;
        }
        String rightKey = rightMap.p1;
        // Coming back to a left cell already visited in this chain means the choices form a cycle,
        // so that cell is paired with its current choice to break it.
        if (hasMatchCell.contains(leftKey)) {
            resMap.put(leftKey, rightKey);
            leftCellMap.remove(leftKey);
            rightCellMap.remove(rightKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
            return;
        }
        Map<String, Object> rightValue = rightMap.p2;

        List<CellPointModel> rightCellPoint = (List<CellPointModel>) rightValue.get("CellPointModelList");

        Pair<String, Map<String, Object>> rightCoupleMap = getRightMap(rightCellPoint, leftCellMap);
        // When the right cell has no candidate left on the left side, the current left cell is
        // removed, not the right one, and an error is logged.
        if (rightCoupleMap == null) {
            // 没有对应左表
            leftCellMap.remove(leftKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
            log.error("data error");
            return;
        }
        String rightCoupleKey = rightCoupleMap.p1;
        // A mutual choice fixes the pair and removes both cells; otherwise the chain continues
        // from the left cell the right cell prefers, marking the current left key as visited.
        if (leftKey.equals(rightCoupleKey)) {
            resMap.put(leftKey, rightKey);
            leftCellMap.remove(leftKey);
            rightCellMap.remove(rightKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
        } else {
            startContinueMatch(leftCellMap, rightCoupleMap, rightCellMap, resMap, hasMatchCell, count, leftKey);
        }
    }

    /**
     * Adds leftKey to the visited set and recurses with the preferred left pair, keeping
     * hasMatchCell so the chain can detect a cycle.
     */
    private void startContinueMatch(Map<String, Map<String, Object>> leftCellMap, Pair<String, Map<String, Object>> leftMap,
            Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap, Set<String> hasMatchCell, int count, String leftKey) {
        count++;
        hasMatchCell.add(leftKey);
        getCouple(leftCellMap, leftMap, rightCellMap, resMap, hasMatchCell, count);
    }

    /**
     * @param leftCellMap 只是从map中删除了leftKey和rightKey两个元素
     * @param rightCellMap 只是从map中删除了leftKey和rightKey两个元素
     * @param count 每次+1,超过最大阈值时停止
     */
    private void startNewMatch(Map<String, Map<String, Object>> leftCellMap, Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap,
            Set<String> hasMatchCell, int count) {
        // Clears the visited set so the next chain, which starts from the first remaining left
        // entry, checks for cycles only among its own cells.
        count++;
        hasMatchCell.clear();
        getCouple(leftCellMap, null, rightCellMap, resMap, hasMatchCell, count);
    }

    /**
     * Returns the first coordinate, in list order, that is a key of the target map, paired with
     * its value; it returns null when none is found or the list is empty.
     */
    private static Pair<String, Map<String, Object>> getRightMap(List<CellPointModel> leftCellPoint, Map<String, Map<String, Object>> rightCellMap) {
        Map<String, Object> rightValue = null;
        String leftMyCouple = null;
        for (CellPointModel leftCell : leftCellPoint) {
            leftMyCouple = leftCell.getCoordinates();
            rightValue = rightCellMap.get(leftMyCouple);
            if (rightValue != null) {
                return Pair.onePair(leftMyCouple, rightValue);
            }
        }
        return null;
    }

    /**
     * Takes the first entry in the map's iteration order, so the starting cell depends on the map
     * type the caller passes; it returns null only for an empty map.
     */
    private static Pair<String, Map<String, Object>> getLeftMap(Map<String, Map<String, Object>> leftCell) {
        for (Map.Entry<String, Map<String, Object>> map : leftCell.entrySet()) {
            if (map == null) {
                continue;
            }
            return Pair.onePair(map.getKey(), map.getValue());
        }
        return null;
    }

}
