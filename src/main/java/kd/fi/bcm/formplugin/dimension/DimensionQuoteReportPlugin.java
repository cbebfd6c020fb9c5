/*
 * Fills a spreadsheet control with one sheet per kind of reference a dimension has, listing the
 * records that use it. ReportQuote supplies, for each kind key, a sheet name and the column
 * titles; only kinds that are also present as custom parameters of the form get a sheet. After the
 * data is created, buildSpreadData removes the sheet at position 0, adds the sheets, writes and
 * styles a title row on each, then writes one data row per record starting at row 1. Sheets are
 * addressed by their 0-based position in the iteration order of ReportQuote's item map, which the
 * LinkedHashMaps keep.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.IntStream;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.vo.ReportQuote;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;

/**
 * 维度引用报告
 */
public class DimensionQuoteReportPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the spreadsheet control; some calls below use the same literal "spreadap" directly
     * instead.
     */
    private static final String SPREAD_KEY = "spreadap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        buildSpreadData();
    }

    /**
     * 获取spreadkey
     *
     * @return
     */
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    protected void buildSpreadData() {
        // Runs first; the later steps then address sheets by position starting at 0 in currentMap
        // order.
        deleteFirstSheet();
        Map<String, String> currentMap = new LinkedHashMap<>(16);
        Map<String, Map<String, List<Map<String, String>>>> reportMap = new LinkedHashMap<>(16);
        // For each kind, the custom parameter with the same key holds a map from area keys to
        // record lists; a kind without such a parameter gets no sheet and no data.
        ReportQuote.getInstance().getReportItem().forEach((k, v) -> {
            if (getView().getFormShowParameter().getCustomParam(k) != null) {
                currentMap.put(k, v);
                @SuppressWarnings("unchecked") Map<String, List<Map<String, String>>> map = (Map<String, List<Map<String, String>>>) getView()
                        .getFormShowParameter().getCustomParam(k);
                reportMap.put(k, map);
            }
        });
        // Order matters: titles and data are written to sheets that addSheets has just created.
        addSheets(currentMap);
        updateSheetsTitleAndStyle(currentMap);
        fillReport(currentMap, reportMap);
    }

    /**
     * fill edit data
     *
     * @param currentMap
     * @param reportMap
     */
    private void fillReport(final Map<String, String> currentMap,
                            final Map<String, Map<String, List<Map<String, String>>>> reportMap) {
        // index is the sheet position and advances once per kind, matching the counter used by
        // updateSheetsTitleAndStyle.
        int index = 0;
        for (Entry<String, String> entry : currentMap.entrySet()) {
            // cur numbers data rows across all area keys of one kind, so numbering continues
            // instead of restarting per area; row 0 is left for the titles.
            int cur = 0;
            List<Map<String, Object>> cells = new ArrayList<>();
            for (String key : reportMap.get(entry.getKey()).keySet()) {
                int col = 0;
                // The area key picks the column that receives the dimension value for report
                // templates: row and col go to 6, filter to 5, page to 4, view to 3, and any other
                // key to 0. Other kinds receive this column but ignore it.
                switch (key) {
                    case "row":
                    case "col":
                        col = 6;
                        break;
                    case "filter":
                        col = 5;
                        break;
                    case "page":
                        col = 4;
                        break;
                    case "view":
                        col = 3;
                        break;
                    default:
                        break;
                }
                // Each record becomes row cur + 1; two "row" records followed by one "page" record
                // land on rows 1, 2 and 3.
                for (int j = 0; j < reportMap.get(entry.getKey()).get(key).size(); j++) {
                    Map<String, String> report = reportMap.get(entry.getKey()).get(key).get(j);
                    cells.addAll(setCellCol(report, entry.getKey(), cur + 1, col));
                    cur++;
                }
            }
            // The check counts cell entries rather than rows; above 199, the excess is appended as
            // rows before the values are written, so 250 cells append 51 rows.
            if (cells.size() > 199) {
                SpreadClientInvoker.appendRows(getClientViewProxy(), "spreadap", index, cells.size() - 199);
            }
            SpreadClientInvoker.updateSheetValue(getClientViewProxy(), "spreadap", index, cells);
            index++;
        }
    }

    private List<Map<String, Object>> setCellCol(final Map<String, String> report, final String type,
                                                 final int row,
                                                 final int choose) {
        // Unknown kinds yield an empty list, so nothing is written for them; only reportTemplate
        // makes use of choose.
        List<Map<String, Object>> cells = new ArrayList<>();
        if ("reportTemplate".equals(type)) { // 报表模板
            setTemplateCells(report, type, row, choose, cells);
        } else if ("bizRule".equals(type)) { // 业务规则
            setBizRuleCells(report, type, row, cells);
        } else if ("convertDiff".equals(type)) { // 转换差额表
            setConvertDiffCells(report, type, row, cells);
        } else if ("convertSetting".equals(type)) { // 转换关系设置
            setConvertSettingCells(report, type, row, cells);
        }
        return cells;
    }

    private void setConvertSettingCells(final Map<String, String> report, final String type, final int row,
                                        final List<Map<String, Object>> cells) {
        // One cell is produced per title column of the kind: column 0 holds the row number, 1 the
        // special name and 2 the formula name, and any further column gets a cell with a position
        // but no value.
        IntStream.range(0, ((List<?>) ReportQuote.getInstance().getReportMap().get(type)).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(UpdataValueMethod.R.k(), row);
            cell.put(UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0:
                    cell.put(UpdataValueMethod.V.k(), row);
                    break;
                case 1:
                    cell.put(UpdataValueMethod.V.k(), report.get("specialName"));
                    break;
                case 2:
                    cell.put(UpdataValueMethod.V.k(), report.get("formulaName"));
                    break;
                default:
                    break;
            }
            cells.add(cell);
        });
    }

    private void setConvertDiffCells(final Map<String, String> report, final String type, final int row,
                                     final List<Map<String, Object>> cells) {
        // Same pattern as the convert-setting cells, with columns 1 to 4 carrying number, name,
        // dimension name and formula.
        IntStream.range(0, ((List<?>) ReportQuote.getInstance().getReportMap().get(type)).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(UpdataValueMethod.R.k(), row);
            cell.put(UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0:
                    cell.put(UpdataValueMethod.V.k(), row);
                    break;
                case 1:
                    cell.put(UpdataValueMethod.V.k(), report.get("number"));
                    break;
                case 2:
                    cell.put(UpdataValueMethod.V.k(), report.get("name"));
                    break;
                case 3:
                    cell.put(UpdataValueMethod.V.k(), report.get("dimensionName"));
                    break;
                case 4:
                    cell.put(UpdataValueMethod.V.k(), report.get("formular"));
                    break;
                default:
                    break;
            }
            cells.add(cell);
        });
    }

    private void setBizRuleCells(final Map<String, String> report, final String type, final int row,
                                 final List<Map<String, Object>> cells) {
        // Same pattern, with columns 1 to 5 carrying member name, rule number, rule name, run
        // status and status.
        IntStream.range(0, ((List<?>) ReportQuote.getInstance().getReportMap().get(type)).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(UpdataValueMethod.R.k(), row);
            cell.put(UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0:
                    cell.put(UpdataValueMethod.V.k(), row);
                    break;
                case 1:
                    cell.put(UpdataValueMethod.V.k(), report.get("memberName"));
                    break;
                case 2:
                    cell.put(UpdataValueMethod.V.k(), report.get("ruleNumber"));
                    break;
                case 3:
                    cell.put(UpdataValueMethod.V.k(), report.get("ruleName"));
                    break;
                case 4:
                    cell.put(UpdataValueMethod.V.k(), report.get("ruleRunStatus"));
                    break;
                case 5:
                    cell.put(UpdataValueMethod.V.k(), report.get("ruleStatus"));
                    break;
                default:
                    break;
            }
            cells.add(cell);
        });
    }

    private void setTemplateCells(final Map<String, String> report, final String type, final int row, final int choose,
                                  final List<Map<String, Object>> cells) {
        // Column 0 gets the row number and columns 1 and 2 get the number and name; column choose
        // is then overwritten with the dimension, so a choose of 0 replaces the row number.
        IntStream.range(0, ((List<?>) ReportQuote.getInstance().getReportMap().get(type)).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(UpdataValueMethod.R.k(), row);
            cell.put(UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0:
                    cell.put(UpdataValueMethod.V.k(), row);
                    break;
                case 1:
                    cell.put(UpdataValueMethod.V.k(), report.get("number"));
                    break;
                case 2:
                    cell.put(UpdataValueMethod.V.k(), report.get("name"));
                    break;
                default:
                    break;
            }
            if (index == choose) {
                cell.put(UpdataValueMethod.V.k(), report.get("dimension"));
            }
            // Cells without a value are dropped, so template rows are sparse: with seven title
            // columns and choose 6, columns 3 to 5 are skipped. If the title list is shorter than
            // choose + 1, the dimension is never written.
            if (cell.get(UpdataValueMethod.V.k()) != null) {
                cells.add(cell);
            }
        });
    }

    private void updateSheetsTitleAndStyle(final Map<String, String> currentMap) {
        int index = 0;
        for (Entry<String, String> entry : currentMap.entrySet()) {
            List<Map<String, Object>> cells = new ArrayList<>(16);
            // The titles for this kind come from ReportQuote's report map, and their count fixes
            // both the title cells and the width of the styled range.
            @SuppressWarnings("unchecked") List<String> titles = ReportQuote.getInstance().getReportMap().get(entry.getKey());
            for (int j = 0; j < titles.size(); j++) {
                Map<String, Object> cell = new HashMap<>(4);
                cell.put(UpdataValueMethod.R.k(), 0);
                cell.put(UpdataValueMethod.C.k(), j);
                cell.put(UpdataValueMethod.V.k(), titles.get(j));
                cells.add(cell);
            }
            SpreadClientInvoker.updateSheetValue(getClientViewProxy(), "spreadap", index, cells);
            Map<String, Object> backColor = new HashMap<>(2);
            Map<String, Object> styleMap = new HashMap<>(2);
            List<Map<String, Object>> rangeList = new ArrayList<>();
            Map<String, Object> rangeMap = new HashMap<>(4);
            // The range starts at row 0, column 0 and spans one row and titles.size() columns,
            // which is exactly the title row.
            rangeMap.put("r", 0);
            rangeMap.put("c", 0);
            rangeMap.put("rc", 1);
            rangeMap.put("cc", titles.size());
            rangeList.add(rangeMap);
            styleMap.put("bkc", "#AAAAAA");
            styleMap.put("f", " 12pt Arial");
            Map<String, Object> blStyle = new HashMap<>(2);
            blStyle.put("blc", Lists.newArrayList("black"));
            blStyle.put("bls", Lists.newArrayList("thin"));
            styleMap.put("bl", blStyle);
            backColor.put("style", styleMap);
            backColor.put("range", rangeList);
            Map<String, Object> parameters = new HashMap<>(2);
            parameters.put("data", Lists.newArrayList(backColor));
            // si selects the sheet, using the same position counter as the title values written
            // above.
            parameters.put("si", index);
            SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), SPREAD_KEY, parameters);
            index++;
        }

    }

    /**
     * 添加sheet
     *
     * @param currentMap
     */
    private void addSheets(final Map<String, String> currentMap) {
        List<Map<String, Object>> result = new ArrayList<>();
        currentMap.forEach((key, value) -> addSheet(result, value));
        SpreadClientInvoker.invokeAddSheets(getClientViewProxy(), SPREAD_KEY, result);
    }

    /**
     * 添加sheet
     *
     * @param result
     * @param sheetName
     * @return
     */
    private List<Map<String, Object>> addSheet(final List<Map<String, Object>> result, final String sheetName) {
        // Indexes passed to the client start at 1 and follow currentMap order, so three kinds give
        // 1, 2 and 3; the method returns the same list it was given.
        int index = result.size() + 1;
        Map<String, Object> map = new HashMap<>(2);
        map.put("index", index);
        map.put("name", sheetName);
        result.add(map);
        return result;
    }

    /**
     * 删除sheet
     */
    private void deleteFirstSheet() {
        List<Integer> index = new ArrayList<>();
        index.add(0);
        SpreadClientInvoker.invokeDeleteSheets(getClientViewProxy(), SPREAD_KEY, index);
    }

}
