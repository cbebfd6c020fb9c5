/*
 * Looks up report values for a set of voucher entry rows and returns them grouped by how each row
 * was resolved. For each row it fixes organization, year, process, audit trail, scenario, period
 * and currency members, then branches on the row's template. Templates that store by dimension
 * yield a per-row dimension filter from the cell's row, column, page and viewpoint members;
 * templates that do not are read cell by cell from the saved report record. Per-row filters are
 * merged into one filter so that a single OLAP query runs after the loop, and each returned data
 * point is then matched back to the rows whose filters it satisfies. Cells outside a dynamic data
 * area instead return the member set of one floating dimension.
 */
package kd.fi.bcm.formplugin.report.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Holds no state besides the logger; every map used by a call is created inside queryrpt and
 * passed down, so separate calls do not share results.
 */
public class ReportToVoucherUtil {
    /**
     * Used for the debug dump of the final result and for the info line that records the
     * report-record query conditions.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportToVoucherUtil.class);

    /**
     * Expects orgnumber, yearnumber, periodnumber and entryparams; each entry carries rownumber,
     * currencynumber and a param map whose modelid, templateid, scenarioid and position are
     * strings. The model id is read from the first entry only, so every entry is resolved inside
     * that model.
     */
    public Map<String, Object> queryrpt(Map<String, Object> map) {

        // Fails fast with a business exception before any lookup when a required key is absent.
        checkParams(map);
        String orgnumber = (String) map.get("orgnumber");
        String yearnumber = (String) map.get("yearnumber");
        String periodnumber = (String) map.get("periodnumber");
        List<Map<String, Object>> entryparams = (List<Map<String, Object>>) map.get("entryparams");

        //model id
        Long modelid = Long.valueOf((String) ((Map<String, Object>) entryparams.get(0).get("param")).get("modelid"));
        //org id
        DynamicObject org = getOrg(modelid, orgnumber);
        // The organization id and the year id below are used only by the report-record path, both
        // as query conditions and as part of its cache key.
        long orgId = org.getLong("id");
        //year id
        DynamicObject year = getYear(modelid, yearnumber);
        long yearId = year.getLong("id");
        //公共维
        Map<String, String> dimensionFilter = new HashMap<>(16);
        // This map holds one member per dimension and is shared by all entries; scenario, period
        // and currency are overwritten on every iteration, so each row copies it into its own
        // filter instead of keeping a reference.
        dimensionFilter.put(DimEntityNumEnum.ENTITY.getNumber(), org.getString("number"));
        dimensionFilter.put(DimEntityNumEnum.YEAR.getNumber(), year.getString("number"));
        //获取场景列表
        Map<Long, String> scenariosMap = getScenarios(modelid);
        //维护的每个场景下的会计期
        Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
        // A leaf organization reads process member IRpt, any other organization reads CS.
        dimensionFilter.put(DimEntityNumEnum.PROCESS.getNumber(), (org.getBoolean("isleaf") ? "IRpt" : "CS"));
        dimensionFilter.put(DimEntityNumEnum.AUDITTRIAL.getNumber(), "ATTotal");

        // A set, so a template named by several entries is loaded only once.
        Set<Long> tmplids = new HashSet<>(entryparams.size());
        for (Map<String, Object> entrymap : entryparams) {
            tmplids.add(Long.valueOf((String) ((Map<String, Object>) entrymap.get("param")).get("templateid")));
        }

        // Templates are indexed by id so that each entry can fetch its model directly; an entry
        // whose template id is missing from this map has no model to read.
        List<TemplateModel> tmpllist = TemplateRangeService.getCompleteTemplateModels(tmplids);
        Map<Long, TemplateModel> tmplMap = new HashMap<>();
        tmpllist.forEach(tmpl -> tmplMap.put(tmpl.getId(), tmpl));

        // Union of members per dimension across all save-by-dimension rows; it feeds the single
        // OLAP query after the loop.
        Map<String, Set<String>> datafilter = new HashMap<>();
        Map<String, Object> entryValue;
        Map<String, String> dims = getDimensionListByModel(modelid);
        // Row number to that row's own filter, kept so OLAP results can be assigned back to
        // individual rows.
        Map<String, Map<String, Set<String>>> entrysFilterMap = new HashMap<>(16);
        // Row number to a single value; a null value marks a row that could not be resolved (no
        // period, unknown currency, or a cell without dimension information).
        Map<String, Object> fixEntrysMap = new HashMap<>();
        // Row number to a map from the floating dimension number to the members found for it.
        Map<String, Object> floatEntrysMap = new HashMap<>();
        List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(modelid);
        List<String> allCurrencyNumbers = getAllCurrencyNumber(modelid);
        // Reused across iterations and cleared only after it has been copied into the row filter,
        // so values never leak from one row to the next.
        Map<String, Set<String>> rowAndColfilter = new HashMap<>();
        //如果某个表格存取为固定存取时，结果只能显示单元格内容。
        boolean isSaveByDim = true;

        for (Map<String, Object> entry : entryparams) {
            Map<String, Object> param = (Map<String, Object>) entry.get("param");
            String rownumber = (String) entry.get("rownumber");
            long scenarioId = Long.parseLong((String) param.get("scenarioid"));
            String scenarioNumber = scenariosMap.get(scenarioId);
            // Picks the period member of this scenario that matches the requested period, falling
            // back to the period tree; null means no match.
            String periodnum = getCorrectPeriod(modelid, sceneperiods.get(scenarioNumber), periodnumber);
            if (periodnum == null) {
                fixEntrysMap.put(rownumber, null);
                continue;
            }
            String currencynum = (String) entry.get("currencynumber");
            // A currency that is not a member of the model's currency dimension is recorded as a
            // null row instead of being queried.
            if (!allCurrencyNumbers.contains(currencynum)) {
                fixEntrysMap.put(rownumber, null);
                continue;
            }
            dimensionFilter.put(DimEntityNumEnum.SCENARIO.getNumber(), scenarioNumber);
            dimensionFilter.put(DimEntityNumEnum.PERIOD.getNumber(), periodnum);
            dimensionFilter.put(DimEntityNumEnum.CURRENCY.getNumber(), currencynum);
            Long currentTmpl = Long.valueOf((String) param.get("templateid"));
            TemplateModel currentModel = tmplMap.get(currentTmpl);
            String position = (String) param.get("position");

            // Save-by-dimension templates go through OLAP; any other template sets isSaveByDim to
            // false and is read from the stored report.
            if (currentModel.isSaveByDim()) {
                //对于跨维的需要取行列和页维度.
                Map<String, Object> rowAndColMap = getRowAndColDim(currentModel, position, fixEntrysMap, rownumber);
                //该单元格不存在时，continue终止（单元格不在区域内，或单元格不是活跃单元格）。
                if (fixEntrysMap.containsKey(rownumber)) {
                    //存取区域外单元格，直接取值，存入fixEntrys
                    setSheetCellValue(currentModel, position, fixEntrysMap, rownumber);
                    continue;
                }
                //1.跨维中是否包含浮点维
                if (rowAndColMap.get("wantfloatmembersFrom") != null) {
                    // A floating dimension was chosen for this cell, so the row returns the
                    // members of that dimension rather than amounts.
                    setFloatMembersRow(currentModel, rowAndColMap, dimensionFilter, dimensions, rownumber, floatEntrysMap);
                    continue;
                }
                //2.行列页维度查出的成员的情况
                //排除掉跨维维度
                Map<String, Set<String>> unwantedDim = (Map<String, Set<String>>) rowAndColMap.get("floatDimension");
                // 取出跨维的所有维度交集
                for (String dimension : dimensions) {
                    // Row and column values are single member numbers (String) or, for a cell
                    // outside the data area on a base point, Sets of member numbers.
                    Object dimValue = rowAndColMap.get(dimension);
                    // Values from the base-point branch outside the data area are sets, while all
                    // other branches store single member numbers.
                    if (dimValue instanceof Set) {
                        rowAndColfilter.put(dimension, (Set<String>) dimValue);
                    } else if (dimValue != null) {
                        rowAndColfilter.put(dimension, Collections.singleton((String) dimValue));
                    }
                }
                // Common members go in first and row/column members second, so a row/column member
                // overrides the common one; for example a row/column currency replaces the
                // currency given on the entry.
                Map<String, Set<String>> allfilter = new HashMap<>();
                dimensionFilter.forEach((k, v) -> {
                    Set<String> set = new HashSet<>();
                    set.add(v);
                    allfilter.put(k, set);
                });
                rowAndColfilter.forEach((k, v) -> {
                    Set<String> set = new HashSet<>();
                    set.addAll(v);
                    allfilter.put(k, set);
                });
                //添加其他添加当次查询中没有的维度取数。
                setOtherNeedDimFilter(currentModel, allfilter, unwantedDim);

                //各个存取行查询filter（只包含行列页的维度集合，剔除了跨维）
                entrysFilterMap.put(rownumber, allfilter);
                //把汇总的所有filter合并
                setDataFilter(allfilter, datafilter, dims);
                rowAndColfilter.clear();
            } else {
                //非跨维的走报表数据查询路径
                isSaveByDim = false;
                // Reads the cell value straight from the stored report for this organization,
                // year, scenario, period, currency and template.
                queryCellValueFormReportRecord(modelid, orgId, yearId, scenarioId, periodnum, currencynum, currentModel, position, fixEntrysMap, rownumber);
            }
        }
        // 组织返回数据map
        Map<List<String>, BigDecimal> olapresult = queryOlap(modelid, datafilter, dimensions);

        // Assigns each OLAP data point to every row whose filter it satisfies; rows with no hits
        // map to null.
        entryValue = setReturnOlapData(olapresult, entrysFilterMap, dimensions);

        // Only dimensions flagged as floating are mapped to their mapping names.
        QFBuilder builder = new QFBuilder("model", "=", modelid);
        builder.add("isfloat", "=", '1');
        // 获取维度字段[bcm_dimensionmapnew]

        Map<String, String> dimMap = QueryServiceHelper.query("bcm_dimensionmapnew", "dimension.name,dimensionmap.name", builder.toArray())
                .stream()
                .collect(Collectors.toMap(di -> di.getString("dimension.name"), di -> (di.getString("dimensionmap.name"))));

        Map<String, Object> result = new HashMap<>(16);

        // The dimension list is returned only while every entry used a save-by-dimension template;
        // a single other template turns it into an empty map.
        result.put("dimensions", (isSaveByDim ? dims : Collections.EMPTY_MAP));
        result.put("entryrows", entryValue);
        result.put("entryfixrows", fixEntrysMap);
        result.put("entryfloatrows", floatEntrysMap);
        result.put("dimMap", dimMap);

        WatchLoggerUtil.debug(logger, String.format("DebugInfo-queryrpt:\n%s", result.toString()));
        return result;
    }

    /**
     * 接口参数必填校验
     */
    private void checkParams(Map<String, Object> map) {
        // Only presence is checked; empty strings or an empty entry list pass.
        if (map.get("orgnumber") != null &&
                map.get("yearnumber") != null &&
                map.get("periodnumber") != null &&
                map.get("entryparams") != null) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("按报表生成凭证时，缺少必须的参数。",
                "ReportToVoucherUtil_0", "fi-bcm-formplugin"));
    }

    /**
     * 根据浮点维度设置对应的行成员
     *
     * @param currentModel  当前报表
     * @param rowAndColMap  行列页维度映射
     * @param dimensionFilter  全量维度过滤条件(组织、年份、场景、期间、币别)
     * @param dimensions  模型的维度编码
     * @param rownumber  分录行号
     * @param floatEntrysMap  所有浮点维度的成员信息
     */
    private void setFloatMembersRow(TemplateModel currentModel, Map<String, Object> rowAndColMap, Map<String, String> dimensionFilter, List<String> dimensions, String rownumber, Map<String, Object> floatEntrysMap) {
        // On this path getRowAndColDim stores set values, so every row/column value is cast to a
        // set.
        Map<String, Set<String>> unwantedDim = (Map<String, Set<String>>) rowAndColMap.get("floatDimension");
        Map<String, Set<String>> rowAndColfilter = new HashMap<>();
        // 取出跨维的所有维度交集
        for (String dimension : dimensions) {
            if (rowAndColMap.get(dimension) != null) {
                rowAndColfilter.put(dimension, (Set<String>) rowAndColMap.get(dimension));
            }
        }
        Map<String, Set<String>> allfilter = new HashMap<>();
        dimensionFilter.forEach((k, v) -> {
            Set<String> memberset = new HashSet<>();
            memberset.add(v);
            allfilter.put(k, memberset);
        });
        // Row/column sets are put in as they are and override the single common members for the
        // same dimension.
        rowAndColfilter.forEach((k, v) -> allfilter.put(k, v));
        setOtherDimFilter(currentModel, allfilter, unwantedDim);
        // Queries only the floating dimension chosen for this cell, under the combined filter.
        Map<String, Set<String>> olapresult = queryOlapMembers(currentModel.getModelId(), allfilter, (String) rowAndColMap.get("wantfloatmembersFrom"));
        floatEntrysMap.put(rownumber, olapresult);
    }

    /**
     * 不支持多个浮点的查询方式，默认设置一个
     */
    private Map<String, Set<String>> queryOlapMembers(Long modelid, Map<String, Set<String>> datafilter, String floatdimension) {

        // Returns an empty map when there is nothing to filter on; otherwise at most one key, the
        // floating dimension.
        Map<String, Set<String>> result = new HashMap<>(16);
        if (datafilter.size() == 0) {
            return result;
        }
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelid);
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Only the floating dimension is selected, with the money measure added, so each result
        // row contributes one member and repeats collapse in the set.
        String[] selectfield = {floatdimension};
        sql.addSelectField(selectfield);
        datafilter.forEach((k, v) -> {
            sql.addFilter(k, v.toArray(new String[0]));
        });
        MDResultSet resultset = OlapServiceHelper.queryData(sql);
        if(resultset != null) {
            while (resultset.next()) {
                Set<String> members = result.get(floatdimension) == null ? new HashSet<>() : result.get(floatdimension);
                members.add(resultset.getString(floatdimension));
                result.put(floatdimension, members);
            }
        }
        return result;
    }

    /**
     * 设置浮点行查询的其他维度信息
     *
     * @param currentModel  当前查询报表
     * @param allfilter  行列页维度过滤条件(行、列、页维度)
     * @param unwantedDim  浮点行维度集合
     */
    private void setOtherDimFilter(TemplateModel currentModel, Map<String, Set<String>> allfilter, Map<String, Set<String>> unwantedDim) {
        // Reads the same page and viewpoint members as setOtherNeedDimFilter, with the same order
        // of precedence.
        List<PageDimensionEntry> listpage = currentModel.getPageDimensionEntries();
        List<ViewPointDimensionEntry> viewpage = currentModel.getViewPointDimensionEntries();
        Map<String, String> pageAndViewDim = new HashMap<>();
        // A page dimension with no members is skipped; otherwise only its first member is used.
        listpage.forEach(dimension -> {
            if (dimension.getMembers().size() > 0) {
                pageAndViewDim.put(dimension.getDimension().getNumber(), dimension.getMembers().get(0).getNumber());
            }
        });
        // Viewpoints are put after page entries, so a viewpoint member wins when both name the
        // same dimension.
        viewpage.forEach(dimension -> pageAndViewDim.put(dimension.getDimension().getNumber(), dimension.getMember().getNumber()));
        //遍历行列页维度是否添加到查询条件里
        for (Map.Entry<String, String> entry : pageAndViewDim.entrySet()) {
            String dim = entry.getKey();
            // 当前维度未包含在行列页范围内 、 未包含浮点集合的维度
            if (!allfilter.containsKey(dim) && (unwantedDim == null || !unwantedDim.containsKey(dim))) {
                Set<String> memberset = new HashSet<>();
                memberset.add(entry.getValue());
                allfilter.put(dim, memberset);
            }
        }
        //遍历浮点维度是否添加到查询条件里
        if (unwantedDim != null) {
            for (Map.Entry<String, Set<String>> entry : unwantedDim.entrySet()) {
                if (entry.getValue() != null && entry.getValue().size() > 0) {
                    allfilter.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * 从模板的表格样式中读取单元格的值
     *
     * @param currentModel  当前查询报表
     * @param position      单元格位置
     * @param fixEntrysMap  固定取值的分录行结果
     * @param rownumber     分录行号
     */
    private void setSheetCellValue(TemplateModel currentModel, String position, Map<String, Object> fixEntrysMap, String rownumber) {
        // The first six characters are dropped before Base64 decoding; the remainder is
        // decompressed with GZIP and parsed as UTF-8 JSON.
        String spreadJson = currentModel.getSpreadJson();
        spreadJson = spreadJson.substring(6);
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
        JSONObject object = JSONObject.parseObject(ssjson);
        JSONObject sheets = (JSONObject) object.get("sheets");
        // The sheet is looked up under the template's name.
        JSONObject sheet = (JSONObject) sheets.get(currentModel.getName());
        JSONObject data = (JSONObject) sheet.get("data");
        JSONObject dataTable = (JSONObject) data.get("dataTable");
        Point cellpoint = ExcelUtils.pos2Point(position);
        // The data table is keyed by row index and then by column index, both as strings, and the
        // stored value is returned as it is.
        Object cellValue = ((JSONObject) ((JSONObject) dataTable.get(cellpoint.y + "")).get(cellpoint.x + "")).get("value");
        fixEntrysMap.put(rownumber, cellValue);
    }

    /**
     * 设置多维查询实际返回结果数据信息。
     *
     * @param result  数据查询的返回数据
     * @param entrysFilterMap  行列页方向的维度过滤数
     * @param dimensions  模型的维度编码
     */
    private Map<String, Object> setReturnOlapData(Map<List<String>, BigDecimal> result, Map<String, Map<String, Set<String>>> entrysFilterMap, List<String> dimensions) {

        // Each result key lists members in the order of the model's dimensions, so position i is
        // compared with the i-th dimension.
        Map<String, Object> entryrows = new HashMap<>();
        // key代表行序号，值是行hit的查询集合（可能为空，或者为含部分对象）
        for (Map.Entry<String, Map<String, Set<String>>> mapEntry : entrysFilterMap.entrySet()) {
            String entryrownumber = mapEntry.getKey();
            // key为按维度顺序排列的成员列表，值为取数结果
            for (Map.Entry<List<String>, BigDecimal> entry : result.entrySet()) {
                List<String> list = entry.getKey();
                boolean hit = true;
                for (int i = 0; i < dimensions.size(); i++) {
                    String dim = dimensions.get(i);
                    String dimMember = list.get(i);
                    // A dimension missing from the row filter matches any member. For dimensions
                    // [Entity, Account], a row filter {Account: {A1}} and a key [E1, A2], the
                    // check fails at index 1 and the point is skipped.
                    if (mapEntry.getValue().get(dim) != null && !mapEntry.getValue().get(dim).contains(dimMember)) {
                        hit = false;
                        break;
                    }
                }
                if (hit) {
                    // Hits for one row collect into a map from member list to amount.
                    Map<List<String>, BigDecimal> newmap = entryrows.get(entryrownumber) == null ? new HashMap<>() : (HashMap<List<String>, BigDecimal>) entryrows.get(entryrownumber);
                    // list:因为顺序与存取接口一致，则最终组成的维度成员其实是有顺序的
                    newmap.put(list, entry.getValue());
                    entryrows.put(entryrownumber, newmap);
                }
            }
            // Rows that matched nothing still appear, with a null value.
            entryrows.putIfAbsent(entryrownumber, null);
        }
        return entryrows;
    }

    /**
     * 进行OLAP查询
     */
    private Map<List<String>, BigDecimal> queryOlap(Long modelid, Map<String, Set<String>> datafilter, List<String> dimensions) {
        // Returns an empty map without querying when no dimension is constrained.
        Map<List<String>, BigDecimal> result = new HashMap<>(16);
        if (datafilter.size() == 0) {
            return result;
        }

        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelid);
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Every model dimension is selected in this order, which is what lets setReturnOlapData
        // compare keys by position.
        sql.addSelectField(dimensions.toArray(new String[0]));
        datafilter.forEach((k, v) -> {
            sql.addFilter(k, v.toArray(new String[0]));
        });

        MDResultSet resultset = OlapServiceHelper.queryData(sql);
        while (resultset.next()) {
            List<String> key = new ArrayList<>();
            dimensions.forEach(e -> key.add(resultset.getString(e)));
            // Result rows with the same member list overwrite each other, keeping the last amount.
            result.put(key, resultset.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
        }
        return result;
    }

    /**
     * 汇总(维度集合<->成员集合)
     *
     * @param allfilter  当前表格行列页维度过滤条件(行、列、页维度)
     */
    private void setDataFilter(Map<String, Set<String>> allfilter, Map<String, Set<String>> datafilter, Map<String, String> dims) {
        // On the first call every model dimension is seeded with an empty set; allfilter keys
        // outside the model's dimensions are never added.
        if (datafilter.size() == 0) {
            dims.keySet().forEach(k -> datafilter.put(k, new HashSet<String>()));
        }

        Set<String> needdeletedim = new HashSet<>();
        // Once a row leaves a dimension unconstrained it is dropped and never re-added, so the
        // final query is narrowed only on dimensions every row constrains. If row 1 sets Account
        // and row 2 does not, Account is removed and later matching filters by row.
        datafilter.forEach((k, v) -> {
            Set<String> filterSet = allfilter.get(k);
            if (filterSet != null && filterSet.size() > 0) {
                datafilter.get(k).addAll(filterSet);
            } else {
                needdeletedim.add(k);
            }
        });

        // Removal happens after the iteration because removing inside forEach would break the
        // traversal of the map.
        needdeletedim.forEach(dim -> datafilter.remove(dim));

    }

    /**
     * 添加其他添加当次查询中没有的维度的取数条件。
     *
     * @param currentModel 当前查询报表
     * @param allfilter 当前表格行列页维度过滤条件(行、列、页维度)
     * @param unwantedDim 当前表格浮点行维度集合
     */
    private void setOtherNeedDimFilter(TemplateModel currentModel, Map<String, Set<String>> allfilter, Map<String, Set<String>> unwantedDim) {
        // Same logic as setOtherDimFilter; this copy serves the main amount path.
        List<PageDimensionEntry> listpage = currentModel.getPageDimensionEntries();
        List<ViewPointDimensionEntry> viewpage = currentModel.getViewPointDimensionEntries();
        Map<String, String> pageAndViewDim = new HashMap<>();
        listpage.forEach(dimension -> {
            if (dimension.getMembers().size() > 0) {
                pageAndViewDim.put(dimension.getDimension().getNumber(), dimension.getMembers().get(0).getNumber());
            }
        });
        viewpage.forEach(dimension -> pageAndViewDim.put(dimension.getDimension().getNumber(), dimension.getMember().getNumber()));

        for (Map.Entry<String, String> entry : pageAndViewDim.entrySet()) {
            String dim = entry.getKey();
            if (!allfilter.containsKey(dim) && (unwantedDim == null || !unwantedDim.containsKey(dim))) {
                Set<String> set = new HashSet<>();
                set.add(entry.getValue());
                allfilter.put(dim, set);
            }
        }

        if (unwantedDim != null) {
            for (Map.Entry<String, Set<String>> entry : unwantedDim.entrySet()) {
                if (entry.getValue() != null && entry.getValue().size() > 0) {
                    allfilter.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * 获取表格行列页的维度组合
     *
     * @param currentModel 当前查询报表
     * @param position 当前行格位置信息
     * @param fixEntrysMap 固定取值的分录行结果
     * @param rownumber  分录行号
     */
    private Map<String, Object> getRowAndColDim(TemplateModel currentModel, String position, Map<String, Object> fixEntrysMap, String rownumber) {
        // Returns dimension number to member (a string, or a set in the branch outside the data
        // area), plus the keys floatDimension (dimension to scope members) and
        // wantfloatmembersFrom (the chosen floating dimension).
        Map<String, Object> map = new HashMap<>();
        // Dynamic templates need base-point analysis; all others read members from the cell's
        // dimension flag.
        boolean isfloat = TemplateTypeEnum.DYNA.getType() == currentModel.getTemplateType();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(currentModel.getRptData());
        // For a range only its top-left cell is used.
        Point cellpoint = ExcelUtils.pos2Point(position.split(":")[0]);
        // Walks the first sheet and acts only on the matching cell; if no cell matches, the map
        // stays empty and nothing is written to fixEntrysMap.
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cellpoint.x != cell.getCol() || cellpoint.y != cell.getRow()) {
                return;
            }
            if (!isfloat) {
                // A cell without dimension members is marked with a null result so the caller
                // reads its literal value instead.
                if (cell.getUserObject("KEY_DIM_FLAG") == null) {
                    fixEntrysMap.put(rownumber, null);
                    return;
                }
                List<DimMember> members = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : members) {
                    map.put(mem.getDimension().getNumber(), mem.getNumber());
                }
            } else {
                // The direction is taken from the first base point found; 2 is treated as row
                // direction and any other value as column direction.
                int direct = 0;
                int fixindex = 0;
                int offset = 0;
                boolean isdataArea = false;
                BasePointInfo hitBasepoint = null;
                for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {

                    List<BasePointInfo> basepoints = e.getBasePoints();
                    if (direct == 0 && basepoints != null && basepoints.size() > 0) {
                        direct = basepoints.get(0).getDirect();
                    }
                    //如果单元格在区域里，且在区域外的基点里，认为它是取固定行固定列头的单元格,目前只支持文本单元格。
                    if (ExcelUtils.isWithInScope(e.getAreaRange(), cellpoint.toString())) {
                        isdataArea = true;
                    }
                    for (BasePointInfo basepoint : basepoints) {
                        RangeModel b = new RangeModel(basepoint.getDynaRange());
                        // When several base points cover the cell, the last one visited wins.
                        if (direct == 2) {
                            //基点的方向为行.
                            if (b.getY_start() <= cellpoint.y && cellpoint.y <= b.getY_end()) {
                                hitBasepoint = basepoint;
                                //取出固定行（列）的相对位置,x不变,找到对应位置的固定内容。
                                fixindex = cell.getCol() - ExcelUtils.pos2X(e.getAreaRange().split(":")[0]);
                                if (fixindex < 0) {
                                    offset = cell.getCol() - b.getX_start();
                                }
                            }
                        } else {
                            if (b.getX_start() <= cellpoint.x && cellpoint.x <= b.getX_end()) {
                                hitBasepoint = basepoint;
                                // Column direction mirrors the row case using row indexes.
                                fixindex = cell.getRow() - ExcelUtils.pos2Y(e.getAreaRange().split(":")[0]);
                                if (fixindex < 0) {
                                    offset = cell.getRow() - b.getY_start();
                                }
                            }
                        }
                    }

                }
                // Inside the area on a base point: fixed members come from the fixed position at
                // fixindex, floating lines contribute scope sets, and each non-floating line
                // contributes its member (the last scope wins).
                if (isdataArea && hitBasepoint != null) {
                    hitBasepoint.getFixMemberPosition().get(fixindex).forEach((Consumer<IDimMember>) dim -> {
                        map.put(dim.getDimension().getNumber(), dim.getNumber());
                    });
                    //内置基点成员
                    List<BasePointInnerLineInfo> lines = hitBasepoint.getBasePointInnerLineInfo();
                    Map<String, Set<String>> floatDimension = new HashMap<>();//不取的交集维度
                    lines.forEach(innerLine -> {
                        if (innerLine.isFloated()) {
                            Set<String> scopeNumbers = getDynaMembScopesMembers(innerLine.getDynaMembScopes(), currentModel.getModelId());
                            floatDimension.put(innerLine.getDimension().getNumber(), scopeNumbers);
                        } else {
                            //非浮点维度：直接加到filter中
                            innerLine.getDynaMembScopes().forEach(scope -> map.put(innerLine.getDimension().getNumber(), scope.getMember().getNumber()));
                        }
                    });
                    map.put("floatDimension", floatDimension);
                    //常规区域的基点
                } else if (isdataArea && hitBasepoint == null) {
                    if (cell.getUserObject("KEY_DIM_FLAG") == null) {
                        fixEntrysMap.put(rownumber, null);
                        return;
                    }
                    List<DimMember> members = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                    for (DimMember mem : members) {
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                } else if (!isdataArea && hitBasepoint != null) {
                    hitBasepoint.getFixMemberPosition().forEach((index, value) -> {
                        value.forEach(dim -> {
                            Set<String> dimmembers = map.get(dim.getDimension().getNumber()) == null ? new HashSet<>() : (Set<String>) map.get(dim.getDimension().getNumber());
                            dimmembers.add(dim.getNumber());
                            map.put(dim.getDimension().getNumber(), dimmembers);
                        });
                    });
                    //内置基点成员
                    List<BasePointInnerLineInfo> lines = hitBasepoint.getBasePointInnerLineInfo();
                    //浮点交集维度组，给区域浮点维定范围
                    Map<String, Set<String>> floatDimension = new HashMap<>();
                    for (BasePointInnerLineInfo line : lines) {
                        // The floating line whose offset equals the cell's offset becomes the
                        // dimension to return members for; if several match, the last one is kept.
                        if (line.isFloated() && line.getOffset() == offset ) {
                            //需要去相应的集合取值的浮点维度名(仅支持一个)
                            map.put("wantfloatmembersFrom",line.getDimension().getNumber());
                            //浮点维的交集范围处理
                            Set<String> numbers = getDynaMembScopesMembers(line.getDynaMembScopes(), currentModel.getModelId());
                            floatDimension.put(line.getDimension().getNumber(), numbers);
                        }else if (line.isFloated() && line.getOffset() != offset) {
                            Set<String> numbers = getDynaMembScopesMembers(line.getDynaMembScopes(), currentModel.getModelId());
                            floatDimension.put(line.getDimension().getNumber(), numbers);
                        }else {
                            line.getDynaMembScopes().forEach(scope -> {
                                Set<String> memberset = new HashSet<>();
                                memberset.add(scope.getMember().getNumber());
                                //非浮点维度：直接加到filter中
                                map.put(line.getDimension().getNumber(), memberset);
                            });
                        }
                    }
                    map.put("floatDimension", floatDimension);
                } else {
                    fixEntrysMap.put(rownumber, null);
                }
            }

        });
        return map;
    }


    /**
     * 取出浮点维的范围成员
     *
     * @param list    dynaMembScopes
     * @param modelid 模型id
     */
    private Set<String> getDynaMembScopesMembers(List<DynaMembScopeInfo> list, Object modelid) {
        // Union of the members matched by every scope's range; an empty list yields an empty set.
        Set<String> numbers = new HashSet<>();
        for (DynaMembScopeInfo scinfo : list) {
            MembRangeItem membRangeItem = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                    Long.valueOf(((DimMember) scinfo.getMember()).getId()), scinfo.getMember().getNumber(),
                    scinfo.getRangeId(), scinfo.isCustom(), modelid);
            membRangeItem.matchItems(c -> numbers.add(c.number));
        }
        return numbers;
    }

    /**
     * 获取所有币别编码
     *
     * @param modelid 模型id
     */
    private List<String> getAllCurrencyNumber(Long modelid) {
        // Currency numbers come from the member cache of the model's currency dimension.
        Collection<IDNumberTreeNode> currencies = MemberReader.getAllNodeByDimNum(PresetConstant.CURRENCY_DIM, MemberReader.findModelNumberById(modelid));
        return currencies.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList());
    }

    /**
     * 按模型id查询所有场景
     *
     * @param modelid 模型id
     */
    private Map<Long, String> getScenarios(Long modelid) {
        // Scenario id to number; Collectors.toMap throws if two nodes share an id.
        Collection<IDNumberTreeNode> scenarios = MemberReader.getAllNodeByDimNum(PresetConstant.SCENE_DIM, MemberReader.findModelNumberById(modelid));
        return scenarios.stream().collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));

    }

    /**
     * 查询组织
     *
     * @param modelid   模型id
     * @param orgnumber 组织编码
     */
    private DynamicObject getOrg(Long modelid, String orgnumber) {
        QFBuilder qf = new QFBuilder("model", "=", modelid);
        qf.add("number", "=", orgnumber);
        // Members stored as shared are excluded, so the number resolves to a single organization
        // member.
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                "id, number, name, isleaf, dimension.number, dimension.name", qf.toArray());
        // An unknown organization stops the whole request.
        if (org == null) {
            String errorMsg = ResManager.loadKDString("当前报表体系不存在编码为“%s”的组织。", "ReportToVoucherUtil_1", "fi-bcm-formplugin");
            throw new KDBizException(String.format(errorMsg, orgnumber));
        }
        return org;
    }

    /**
     * 查询财年
     *
     * @param modelid    模型id
     * @param yearnumber 财年编码
     */
    private DynamicObject getYear(Long modelid, String yearnumber) {
        QFBuilder qf = new QFBuilder("model", "=", modelid);
        // Matches any year member whose number contains the requested text, not only an exact
        // number.
        qf.add("number", "like", "%" + yearnumber + "%");
        DynamicObject year = BusinessDataServiceHelper.loadSingle("bcm_fymembertree",
                "id, number, name, dimension.number, dimension.name", qf.toArray());
        // A missing year stops the whole request.
        if (year == null) {
            String errorMsg = ResManager.loadKDString("当前报表体系不存在编码为“%s”的财年。", "ReportToVoucherUtil_2", "fi-bcm-formplugin");
            throw new KDBizException(String.format(errorMsg, yearnumber));
        }
        return year;
    }

    /**
     * 查询期间
     *
     * @param modelid        模型id
     * @param scenePeriodList 场景对应的期间集合
     * @param periodnumber    期间
     */
    private String getCorrectPeriod(Long modelid, List<String> scenePeriodList, String periodnumber) {

        // With more than ten periods, the first period whose number contains the requested text is
        // returned.
        if (scenePeriodList.size() > 0 && scenePeriodList.size() > 10) {
            for (String col : scenePeriodList) {
                if (col.contains(periodnumber)) {
                    return col;
                }
            }
        } else if (scenePeriodList.size() > 0 && scenePeriodList.size() < 10) {
            // With fewer than ten periods, the month is converted to a quarter number: 5 gives
            // ceil(5 / 3.0) = 2, and the first period containing "2" is returned. A non-numeric
            // period number throws here.
            int periodNum = (int) Math.ceil(Integer.parseInt(periodnumber) / 3.0);
            for (String col : scenePeriodList) {
                if (col.contains(String.valueOf(periodNum))) {
                    return col;
                }
            }
        }

        QFBuilder periodqf = new QFBuilder("model", "=", modelid);
        // This fallback matches period numbers that start with "M_M" and end with the requested
        // number, preceded only by leading zeros. It returns null when none exists, and the caller
        // then records a null entry row.
        periodqf.add("number", "like", ("M_M%" + periodnumber));
        for (DynamicObject dyn : QueryServiceHelper.query("bcm_periodmembertree",
                "id, number", periodqf.toArray())) {
            // The like filter is broad, so each candidate is re-checked exactly.
            if (isSamePeriodNumber(dyn.getString("number"), periodnumber)) {
                return dyn.getString("number");
            }
        }
        return null;
    }

    /**
     * "M_M05" against "5": the number ends with 5, the head "M_M0" loses its trailing zeros to
     * become "M_M", whose last character is not a digit, so it matches. "M_M15" leaves head "M_M1"
     * ending in a digit, so it does not.
     */
    private boolean isSamePeriodNumber(String number, String periodnumber) {
        if (number == null || !number.endsWith(periodnumber)) {
            return false;
        }
        String head = number.substring(0, number.length() - periodnumber.length()).replaceAll("0+$", "");
        return head.isEmpty() || !Character.isDigit(head.charAt(head.length() - 1));
    }

    private Map<String, String> getDimensionListByModel(Object modelId) {
        // Insertion order follows dseq, so the returned dimension map keeps the model's dimension
        // sequence.
        Map<String, String> dims = new LinkedHashMap<>();

        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_dimension", "number, name",
                new QFBuilder().add("model", "=", modelId).toArray(), "dseq");

        dyns.forEach(e -> {
            dims.put(e.getString("number"), e.getString("name"));
        });

        return dims;

    }

    /**
     * Resolves a single cell value from the stored report; entries that share the same model,
     * year, scenario, period, currency, template and organization reuse one parsed spreadsheet
     * through the thread cache.
     */
    private void queryCellValueFormReportRecord(long modelId, long orgId, long yearId, long scenarioId, String periodNumber, String currencyNumber, TemplateModel templateModel, String position, Map<String, Object> fixEntrysMap, String rowNumber) {
        String key = String.format("%s_%s_%s_%s_%s_%s_%s", modelId, yearId, scenarioId, periodNumber, currencyNumber, templateModel.getId(), orgId);
        SpreadManager spreadManager = ThreadCache.get(key, () -> {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("entity", "=", orgId);
            qfBuilder.and("scene", "=", scenarioId);
            qfBuilder.and("fyear", "=", yearId);
            // The period and currency numbers must exist as members, since their ids are read
            // directly.
            Long periodId = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber).getId();
            qfBuilder.and("period", "=", periodId);
            Long currencyId = MemberReader.findCurrencyMemberByNum(modelNumber, currencyNumber).getId();
            qfBuilder.and("currency", "=", currencyId);
            qfBuilder.and("template.number", "=", templateModel.getNumber());
            // Accepts normal reports and records whose report type is empty.
            qfBuilder.and(new QFilter("reporttype", "=", ReportType.NORMAL.index).or(new QFilter("reporttype", "=", "")));
            logger.info(String.format(ResManager.loadKDString("自动转账报表查询条件:", "ReportToVoucherUtil_5", "fi-bcm-formplugin") + "modelId=%s,orgId=%s,scenarioId=%s,yearId=%s,periodId=%s,currencyId=%s,templateNumber=%s", modelId, orgId, scenarioId, yearId, periodId, currencyId, templateModel.getNumber()));
            DataSet reportDataSet = QueryServiceHelper.queryDataSet("ReportToVoucher", "bcm_reportentity", "data", qfBuilder.toArray(), null);
            String data;
            try {
                // Only the first matching record is used; with none, the template's own report
                // data is parsed instead.
                if (reportDataSet.hasNext()) {
                    Row record = reportDataSet.next();
                    data = record.getString("data");
                } else {
                    TemplateModel template = ModelDataProvider.getTemplateModel(templateModel.getId());
                    data = template.getRptData();
                }
            } finally {
                // Closed in finally so the dataset is released even when reading the row fails.
                reportDataSet.close();
            }

            return JsonSerializerUtil.toSpreadManager(data);
        });

        if (spreadManager != null) {
            Sheet sheet = spreadManager.getBook().getSheet(0);
            Point cellPoint = ExcelUtils.pos2Point(position);
            // getCell takes the row first and then the column, the opposite order of the point's x
            // and y fields.
            Cell cell = sheet.getCell(cellPoint.y, cellPoint.x);
            fixEntrysMap.put(rowNumber, cell.getValue());
        }
    }
}
