package kd.fi.bcm.formplugin.analysishelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analysishelper.utils.NumberDecimalUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分析页面服务帮助类
 *
 */
public class AnalysisPageServiceHelper {

    /**
     * Analysis type value that getMoneyData compares with the scheme's analysistype. When it
     * matches, the series limit is fixed at 3, the member cap at 12, the full same-level list flag
     * on and the trimming flag off, instead of reading these settings from the scheme.
     */
    private static final String PROPERRATION = "2";

    public static final String DEFAULT = "default";
    /**
     * Result-map keys written by queryOlapDataPROPERRATION and read back by the property branch of
     * validaData; both sides must use the same constants.
     */
    public static final String CHANGE_DIM = "changedim";
    public static final String ANALYSIS_DIM = "analysisdim";

    /**
     * Numbers of the two preset schemes; saveDefaultAnalysis looks a scheme up by these numbers
     * before creating it.
     */
    public final static String CMP_BY_PERIOD = "CMP-by-Period";
    public final static String CMP_BY_YEAR = "CMP-by-Year";
    /**
     * Each value has the form 'dimension number/member number': saveDefaultAnalysis finds the
     * dimension with the part before '/' and the member placed in the new scheme's range row with
     * the part after it.
     */
    public final static String PERIOD_M_YEARTOTAL = "Period/M_YearTotal";
    public final static String YEAR_ALLYEAR = "Year/AllYear";

    /**
     * 获取Olap数据
     *
     */
    public static Map<String, List<Pair<String, BigDecimal>>> queryOlapDataCONSTRACT(
            Pair<String, List<String>> dimPair,
            Map<String, Map<String, String>> selectedCellsInfoMap,
            String changeDimNumber,
            String modelNumber) {

        // Runs one OLAP query per selected cell. The cell fixes every dimension to its own member
        // except the analysis dimension, which is widened to all of dimPair's members, so each
        // query gives one amount per analysis member for that cell's slice. Series are keyed by
        // the cell's member of changeDimNumber, or by one localized default label when no change
        // dimension is set; cells that produce the same key replace each other, and the last one
        // wins.
        Map<String, List<Pair<String, BigDecimal>>> result = Maps.newLinkedHashMapWithExpectedSize(3);
        String selectDimNumber = dimPair.p1;
        List<String> selectDimMemberNumbers = dimPair.p2;

        for (Entry<String, Map<String, String>> cellInfo : selectedCellsInfoMap.entrySet()) {
            Map<String, String> dimMemberMap = cellInfo.getValue();
            // 组建sql
            SQLBuilder sql = new SQLBuilder(modelNumber);
            sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Filtering on the whole member list here, and skipping the analysis dimension in the
            // per-cell loop below, stops the cell's own analysis member from narrowing the result
            // to a single row.
            sql.addFilter(selectDimNumber, selectDimMemberNumbers.toArray(new String[0]));
            for (Entry<String, String> dimMember : dimMemberMap.entrySet()) {
                String dimNum = dimMember.getKey();
                String dimMemberNum = dimMember.getValue();
                if (!selectDimNumber.equals(dimNum)) {
                    sql.addFilter(dimNum, new String[]{dimMemberNum});
                }
                // Every dimension of the cell, the analysis one included, is selected so each row
                // carries the analysis member number that generateDataResult reads back.
                sql.addSelectField(new String[]{dimNum});
            }
            // olap数据
            MDResultSet set = OlapServiceHelper.queryData(sql);
            // 构建数据
            List<Pair<String, BigDecimal>> pairList = Lists.newArrayListWithExpectedSize(16);
            generateDataResult(pairList, selectDimNumber, set);
            // The localized pattern is filled with 'default/'; validaData keeps any key unchanged
            // when the change-dimension name map has no entry for it.
            String defualtNumber = String.format(ResManager
                            .loadKDString("%s默认", "AnalysisPageServiceHelper_8", "fi-bcm-formplugin", new Object[0]),
                    "default/");
            result.put(StringUtils.isEmpty(changeDimNumber) ? defualtNumber : dimMemberMap.get(changeDimNumber),
                    pairList);
        }

        return result;

    }

    /**
     * 生成数据
     */
    private static void generateDataResult(List<Pair<String, BigDecimal>> pairList,
                                           String selectDimNumber,
                                           MDResultSet set) {
        // Appends one (member number of selectDimNumber, money) pair per row, in result-set order.
        // An empty result leaves pairList empty, and the compare branch of validaData drops such a
        // series.
        if (set.getRows().length > 0) {
            for (Row row : set.getRows()) {
                pairList.add(Pair.onePair(row.getString(selectDimNumber),
                        row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField())));
            }
        }
    }

    /**
     * 获取Olap数据
     *
     */
    public static Map<String, List<Pair<String, BigDecimal>>> queryOlapDataPROPERRATION(List<String> analysisDimMemberNumbers,
                                                                                        Map<String, Map<String, String>> selectedCellsInfoMap,
                                                                                        String changeDimNumber,
                                                                                        String modelNumber) {
        // Runs exactly two OLAP queries that share every filter except the change dimension. The
        // first restricts it to the members found in the selected cells and is stored under
        // CHANGE_DIM; the second restricts the same dimension to analysisDimMemberNumbers and is
        // stored under ANALYSIS_DIM. All other dimensions are pinned to the first cell's members,
        // so values that other cells hold for those dimensions are ignored.
        Map<String, List<Pair<String, BigDecimal>>> result = Maps.newLinkedHashMapWithExpectedSize(3);

        // 变动维成员情况
        List<String> changeDimMemberNumbers = selectedCellsInfoMap.values().stream()
                .map(m -> m.get(changeDimNumber))
                .collect(Collectors.toList());
        Map<String, String> dimMemberMap = new HashMap<>(16);
        // Throws NoSuchElementException when selectedCellsInfoMap is empty, so at least one cell
        // is required.
        dimMemberMap.putAll(selectedCellsInfoMap.values().iterator().next());
        // 组建sql
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sql.addFilter(changeDimNumber, changeDimMemberNumbers.toArray(new String[0]));
        for (Entry<String, String> dimMember : dimMemberMap.entrySet()) {
            String dimNum = dimMember.getKey();
            String dimMemberNum = dimMember.getValue();
            if (!changeDimNumber.equals(dimNum)) {
                sql.addFilter(dimNum, new String[]{dimMemberNum});
            }
            sql.addSelectField(new String[]{dimNum});
        }
        // olap数据
        MDResultSet set = OlapServiceHelper.queryData(sql);
        // 构建数据
        List<Pair<String, BigDecimal>> pairList = Lists.newArrayListWithExpectedSize(16);
        generateDataResult(pairList, changeDimNumber, set);
        result.put(CHANGE_DIM, pairList);

        // 对比维成员情况
        SQLBuilder sql2 = new SQLBuilder(modelNumber);
        sql2.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // The analysis members are filtered on changeDimNumber, not on a dimension of their own,
        // so they must be member numbers of the change dimension.
        sql2.addFilter(changeDimNumber, analysisDimMemberNumbers.toArray(new String[0]));
        for (Entry<String, String> dimMember : dimMemberMap.entrySet()) {
            String dimNum = dimMember.getKey();
            String dimMemberNum = dimMember.getValue();
            if (dimNum != null && !changeDimNumber.equals(dimNum)) {
                sql2.addFilter(dimNum, new String[]{dimMemberNum});
            }
            sql2.addSelectField(new String[]{dimNum});
        }

        MDResultSet set2 = OlapServiceHelper.queryData(sql2);
        // 构建数据
        List<Pair<String, BigDecimal>> pairList2 = Lists.newArrayListWithExpectedSize(16);
        generateDataResult(pairList2, changeDimNumber, set2);
        result.put(ANALYSIS_DIM, pairList2);
        return result;
    }

    /**
     * 获取模型数据
     *
     */
    public static Object getMoneyData(Long analysisId,
                                      String selectedCellsInfoMapStr,
                                      Long modelId,
                                      List<String> changeDimNumberList,
                                      List<String> rowColDim,
                                      String unit) {
        // Returns either a String (the literal 'errorMsg' or a localized validation message) or
        // the series map, so callers must test the result's type before using it.
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
        String modelNumber = modelDy.getString("number");

        DynamicObject analysisDy = BusinessDataServiceHelper.
                loadSingleFromCache(analysisId, "bcm_analysishelper");
        // anaysisdim is stored as 'dimensionId/memberEntity' (see newCMPPeriod); the id half
        // identifies the bcm_dimension record whose number becomes the analysis dimension.
        String dimId = analysisDy.getString("anaysisdim").split("/")[0];
        DynamicObject dimDy = BusinessDataServiceHelper
                .loadSingleFromCache(LongUtil.toLong(dimId), "bcm_dimension");
        Map<String, Map<String, String>> selectedCellsInfoMap =
                (Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(selectedCellsInfoMapStr);
        // With no selected cells, a fixed 'errorMsg' string is returned rather than a localized
        // message.
        if (selectedCellsInfoMap.size() == 0) {
            return "errorMsg";
        }
        String AnalysisDim = dimDy.getString("number");
        String AnalysiaType = analysisDy.getString("analysistype");
        // For type PROPERRATION the limits are fixed at 3 series and 12 members; otherwise they
        // come from the scheme's serieslimit and showpredimmember fields.
        int seriesLimit = StringUtil.equals(PROPERRATION, AnalysiaType) ? 3 : analysisDy.getInt("serieslimit");
        int maxMemberSize = StringUtil.equals(PROPERRATION, AnalysiaType) ? 12 : analysisDy.getInt("showpredimmember");

        // 计算维成员
        List<Long> members = getDetailMemberIds(analysisId, modelId);
        // getDetailMemberIds returns at most showpredimmember ids, deduplicated by number and in
        // range-row then hierarchy order; an empty list means the scheme's ranges resolve to no
        // member.
        if (members.size() == 0) {
            return ResManager.loadKDString("当前方案无有效分析维成员，请检查方案配置。", "AnalysisPageServiceHelper_9",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // Loads the member records from the entity that DimEntityNumEnum maps the analysis
        // dimension number to. selectDimMemberNumbers becomes the category axis and is changed in
        // place by checkIsShowDimList below.
        Map<Object, DynamicObject> dims = BusinessDataServiceHelper
                .loadFromCache(members.toArray(), DimEntityNumEnum.getEntieyNumByNumber(AnalysisDim));
        List<String> selectDimMemberNumbers = dims.values().stream().map(o -> o.getString("number"))
                .collect(Collectors.toList());
        // 维成员的名称
        Map<String, Map<String, String>> dimNumberAndNameMap = new HashMap<>(12);
        Map<String, String> changeDimNumberAndNameMap = new HashMap<>(12);
        Map<String, String> analysisDimNumberAndNameMap = new HashMap<>(12);
        // Seeds the analysis-member name map; checkIsShowDimList may add names for cell members
        // that lie outside the scheme's range.
        for (DynamicObject dim : dims.values()) {
            analysisDimNumberAndNameMap.put(dim.getString("number"), dim.getString("name"));
        }
        dimNumberAndNameMap.put(AnalysisDim, analysisDimNumberAndNameMap);
        // 是否展示维度全部列表
        Boolean iscomwithdimlist = StringUtil.equals(PROPERRATION, AnalysiaType) ? true : analysisDy.getBoolean("iscomwithdimlist");
        // 是否显示维值成员全部维
        Boolean isshowdimlist = StringUtil.equals(PROPERRATION, AnalysiaType) ? false : analysisDy.getBoolean("isshowdimlist");
        // 判断展示维成员全部维
        checkIsShowDimList(selectedCellsInfoMap,
                maxMemberSize,
                selectDimMemberNumbers,
                iscomwithdimlist,
                isshowdimlist,
                AnalysisDim, modelId, analysisDimNumberAndNameMap);

        // 系列的计算
        // 返回结果：系列名称、维成员名称
        Map<String, List<Pair<String, BigDecimal>>> result = new LinkedHashMap<>();
        // 系列变化的维度
        String changeDimNumber = null;
        // When given, the list must not be empty, because get(0) below needs an element; note that
        // the removal below edits the caller's list.
        if (changeDimNumberList != null) {
            // 除分析维之外只允许一个变动维
            if (changeDimNumberList.size() > 1 && !changeDimNumberList.contains(AnalysisDim)) {
                return ResManager
                        .loadKDString("分析中与分析维相同维度之外的变动维只能有一个，无法选择此方案。", "AnalysisPageServiceHelper_10",
                                "fi-bcm-formplugin", new Object[0]);
            }

            // A one-element list is kept even when it names the analysis dimension; the check
            // below then rejects that case if more than one cell is selected.
            if (changeDimNumberList.size() != 1) {
                changeDimNumberList.remove(AnalysisDim);
            }

            changeDimNumber = changeDimNumberList.get(0);
            changeDimNumberAndNameMap.putAll(
                    getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber, modelId));
            dimNumberAndNameMap.put(changeDimNumber, changeDimNumberAndNameMap);
        }
        // 判断分析维是否与所画单元格变动维度相同
        if (selectedCellsInfoMap.size() > 1 && StringUtil.equals(AnalysisDim, changeDimNumber)) {
            return ResManager.loadKDString("分析中分析维与所画单元格变动维度不能相同，无法选择此方案。",
                    "AnalysisPageServiceHelper_11", "fi-bcm-formplugin", new Object[0]);
        }

        // Keeps the first seriesLimit cells in input order, but with a change dimension only the
        // first cell per distinct change member. Example: limit 3 and cells A(P1), B(P1), C(P2),
        // D(P3), E(P4) give A, C, D; B repeats P1, and the loop stops before E.
        Map<String, Map<String, String>> topSeriesSelectedCellMap = new LinkedHashMap<>(seriesLimit);
        Set<String> changeDimMemberList = new HashSet<>(16);
        // 遍历所画单元格，挑选合适的单元格进行计算
        for (Entry<String, Map<String, String>> cellMap : selectedCellsInfoMap.entrySet()) {
            if (topSeriesSelectedCellMap.size() >= seriesLimit) {
                break;
            }
            // 每个变动维成员只取一个单元格
            if (!StringUtil.isEmptyString(changeDimNumber)
                    && !changeDimMemberList.contains(cellMap.getValue().get(changeDimNumber))) {
                topSeriesSelectedCellMap.put(cellMap.getKey(), cellMap.getValue());
                changeDimMemberList.add(cellMap.getValue().get(changeDimNumber));
            } else if (StringUtil.isEmptyString(changeDimNumber)) {
                topSeriesSelectedCellMap.put(cellMap.getKey(), cellMap.getValue());
            }
        }

        Pair<String, List<String>> dimPair = Pair.onePair(AnalysisDim, selectDimMemberNumbers);
        // 单画单元格，视变动维度为行列维度 计算维成员 将其放入变动维
        changeDimNumber = buildSingleCellOrRowCols(modelId, rowColDim, selectedCellsInfoMap, AnalysisDim, changeDimNumberAndNameMap, changeDimNumber);
        // With no change dimension this stores the map under a null key, which HashMap accepts;
        // validaData looks up the same null key.
        dimNumberAndNameMap.put(changeDimNumber, changeDimNumberAndNameMap);
        // Only the series-filtered cells are queried, not every selected cell.
        result.putAll(queryOlapDataCONSTRACT(dimPair, topSeriesSelectedCellMap, changeDimNumber, modelNumber));
        // 数据精度调整
        NumberDecimalUtils.valDecimalFormatter(result, unit);
        // 数据排序
        validaData(result, selectDimMemberNumbers, dimNumberAndNameMap, changeDimNumber, AnalysisDim, true);
        return result;
    }

    /**
     * Removes the analysis dimension from rowColDim in place. With one dimension left, that one
     * becomes the change dimension; with several, the first in the model's dimension order from
     * verifyDimOrder is used; with none, changeDimNumber stays null. Names of the chosen
     * dimension's cell members are added to dimNumberAndNameMap, which is the caller's
     * change-dimension name map.
     */
    private static String buildSingleCellOrRowCols(Long modelId, List<String> rowColDim, Map<String, Map<String, String>> selectedCellsInfoMap, String AnalysisDim, Map<String, String> dimNumberAndNameMap, String changeDimNumber) {
        if (selectedCellsInfoMap.size() == 1 && Objects.isNull(changeDimNumber)) {
            rowColDim.remove(AnalysisDim);
            if (rowColDim.size() == 1) {
                changeDimNumber = rowColDim.get(0);
                dimNumberAndNameMap.putAll(
                        getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber, modelId));
            } else if (rowColDim.size() > 1) {
                List<String> dimOrderList = verifyDimOrder(rowColDim, modelId);
                if (dimOrderList.size() > 0) {
                    changeDimNumber = dimOrderList.get(0);
                    dimNumberAndNameMap.putAll(
                            getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber, modelId));
                }
            }
        }
        return changeDimNumber;
    }

    /**
     * 维度顺序校验
     * 
     */
    private static List<String> verifyDimOrder(List<String> changeDimNumberList, Long modelId) {
        // 复制一份维度编码列表
        List<String> tempDimList = SerializationUtils
                .fromJsonString(SerializationUtils.toJsonString(changeDimNumberList), List.class);
        // Loads every dimension of the model with dseq passed as the sort field and keeps only the
        // numbers present in the copy, so the given numbers come back in the model's dimension
        // order. Numbers that are not dimensions of the model are dropped. The JSON round trip
        // above makes the copy a separate list from the caller's.
        List<String> orderDimensionList = BusinessDataServiceHelper
                .loadFromCache("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq")
                .values().stream().map(v -> v.getString("number"))
                .filter(v -> tempDimList.contains(v))
                .collect(Collectors.toList());
        return Objects.isNull(orderDimensionList) ? new ArrayList<>(0) : orderDimensionList;
    }

    /**
     * 按分析维成员整理数据并补全名称
     *
     */
    public static void validaData(Map<String, List<Pair<String, BigDecimal>>> data,
                                  List<String> analysisDimMemberNumbers,
                                  Map<String, Map<String, String>> dimNumberAndNameMap,
                                  String changeNumber,
                                  String analysisNumber,
                                  boolean isCompare) {
        // Reshapes data in place for display. The compare branch rebuilds every series over the
        // full analysis-member list; the property branch reorders ANALYSIS_DIM and relabels
        // CHANGE_DIM.
        Map<String, String> changeDimNumberAndNameMap = dimNumberAndNameMap.get(changeNumber);
        Map<String, String> analysisDimNumberAndNameMap = dimNumberAndNameMap.get(analysisNumber);
        // 对比分析
        if (isCompare) {
            // 过滤所有有数据的series，并且满足所有分析维。
            List<String> removeChangeDim = new ArrayList<>(3);
            Map<String, List<Pair<String, BigDecimal>>> newData = new LinkedHashMap<>(data.size());
            for (Entry<String, List<Pair<String, BigDecimal>>> dataEntry : data.entrySet()) {
                removeChangeDim.add(dataEntry.getKey());
                // 当前变动维成员无数据
                if (dataEntry.getValue().size() == 0) {
                    continue;
                }
                String changeMemberName = changeDimNumberAndNameMap.get(dataEntry.getKey());
                List<Pair<String, BigDecimal>> newAnalysisData = new ArrayList<>(12);
                // Example: members [A, B], series P1 holding only (A, 5), and names A→Alpha,
                // B→Beta, P1→Jan give key 'P1/Jan' with [('A/Alpha', 5), ('B/Beta', 0)]. The
                // output follows analysisDimMemberNumbers order, not the order of the OLAP rows.
                for (String analsisNumber : analysisDimMemberNumbers) {
                    // 找到当前分析维成员是否有数据，无数据则置0
                    BigDecimal money = null;
                    // Linear search; if a member appears twice, the first matching pair wins.
                    for (Pair<String, BigDecimal> curAnalysisData : dataEntry.getValue()) {
                        if (StringUtil.equals(curAnalysisData.p1, analsisNumber)) {
                            money = curAnalysisData.p2;
                            break;
                        }
                    }

                    if (money == null) {
                        money = new BigDecimal("0");
                    }
                    newAnalysisData.add(Pair.onePair(
                            analsisNumber + "/" + analysisDimNumberAndNameMap.get(analsisNumber), money));
                }
                // Without a change-member name, the key is kept and its value is replaced through
                // putAll, so it is taken off the removal list.
                if (changeMemberName != null) {
                    newData.put(dataEntry.getKey() + "/" + changeMemberName, newAnalysisData);
                } else {
                    newData.put(dataEntry.getKey(), newAnalysisData);
                    removeChangeDim.remove(dataEntry.getKey());
                }
            }
            // New keys are added before the old ones are removed, so in a LinkedHashMap renamed
            // series come after any series whose key was kept.
            data.putAll(newData);
            for (String removeKey : removeChangeDim) {
                data.remove(removeKey);
            }

        } else {
            // 属性分析
            // 调整分析维数据。
            List<Pair<String, BigDecimal>> analysisData = data.get(ANALYSIS_DIM);
            Map<String, Pair<String, BigDecimal>> analysisDataMap = new HashMap<>(16);
            for (Pair<String, BigDecimal> anData : analysisData) {
                analysisDataMap.put(anData.p1, anData);
            }
            List<Pair<String, BigDecimal>> analysisDataSort = new ArrayList<>(analysisData.size());
            for (String number : analysisDimMemberNumbers) {
                if (analysisDataMap.containsKey(number)) {
                    analysisDataSort.add(analysisDataMap.get(number));
                }
            }

            data.put(ANALYSIS_DIM, analysisDataSort);

            List<Pair<String, BigDecimal>> changeData = new ArrayList<>(16);
            // Change-dimension pairs keep their query order and only get 'number/name' labels; a
            // missing name gives 'number/null' through string concatenation.
            for (Pair<String, BigDecimal> cd : data.get(CHANGE_DIM)) {
                String changedimName = cd.p1 + "/" + changeDimNumberAndNameMap.get(cd.p1);
                changeData.add(Pair.onePair(changedimName, cd.p2));
            }
            data.put(CHANGE_DIM, changeData);

        }
    }

    /**
     * 判断是否只有一个维变动
     *
     */
    public static Pair<Boolean, List<String>> isHaveOnlyOneChangeDim(Map<String, Map<String, String>> selectedCellsInfoMap,
                                                                     long modelId) {

        // With more than one cell, a model dimension counts as varying when the cells hold more
        // than one distinct member for it; a dimension that no cell holds yields only null and
        // does not count. Up to two varying dimensions are returned with true, and finding a third
        // returns (false, null). One cell or none returns (true, null). The list follows the
        // iteration order of the set of dimension numbers, not the model's dimension order.
        if (selectedCellsInfoMap.size() > 1) {
            Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper
                    .loadFromCache("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray());
            Set<String> dimNums = dimMap.values().stream().map(o -> o.getString("number"))
                    .collect(Collectors.toSet());

            List<String> changeDimList = new ArrayList<>(2);
            for (String dimNum : dimNums) {
                Set<String> collect =
                        selectedCellsInfoMap.values().stream().map(o -> o.get(dimNum)).collect(Collectors.toSet());
                if (collect.size() > 1) {
                    // 如果变动维度>2 则无法进行选择
                    if (changeDimList.size() > 1) {
                        return Pair.onePair(false, null);
                    }
                    changeDimList.add(dimNum);
                }
            }

            return Pair.onePair(true, changeDimList);
        }

        return Pair.onePair(true, null);
    }

    /***
     * 判断展示维成员全部维
     * @param selectedCellsInfoMap 所画单元格信息
     * @param maxMemberSize 最大维成员个数
     * @param selectDimMemberNumbers 维成员编码集合
     * @param iscomwithdimlist 是否展示维度全部列表
     * @param isshowdimlist 是否显示维值成员全部维
     * @param AnalysisDim 分析维度编码
     * */
    private static void checkIsShowDimList(Map<String, Map<String, String>> selectedCellsInfoMap,
                                           int maxMemberSize,
                                           List<String> selectDimMemberNumbers,
                                           Boolean iscomwithdimlist,
                                           Boolean isshowdimlist,
                                           String AnalysisDim, Long modelId,
                                           Map<String, String> dimNumberAndNameMap) {

        // 不显示未选择的同层级维成员
        if (!iscomwithdimlist) {
            // Edits selectDimMemberNumbers in place, and in this branch also dimNumberAndNameMap
            // (the analysis-member name map); if iscomwithdimlist is true and isshowdimlist false,
            // nothing changes. Here the analysis members of the drawn cells are queried in level
            // then dseq order, and those not already in the scheme list are put in front. Example:
            // scheme [A, B] and cells on C, A, D returned as [D, C, A] give [D, C, A, B].
            List<String> selectDimNew = new ArrayList<>(selectDimMemberNumbers.size() + selectedCellsInfoMap.size());
            for (Map<String, String> cellInfo : selectedCellsInfoMap.values()) {
                selectDimNew.add(cellInfo.get(AnalysisDim));
            }

            // 查询所画单元格的分析维成员
            QFilter dimFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", selectDimNew));
            DynamicObjectCollection cellMemberDys = QueryServiceHelper
                    .query(DimEntityNumEnum.getEntieyNumByNumber(AnalysisDim), "number,name,level,dseq",
                            dimFilter.toArray(), "level,dseq");
            List<String> cellMemberNumbers =
                    cellMemberDys.stream().map(p -> p.getString("number")).collect(Collectors.toList());
            Map<String, String> cellMemberMap = new HashMap<>(16);
            for (DynamicObject cellDys : cellMemberDys) {
                cellMemberMap.put(cellDys.getString("number"), cellDys.getString("name"));
            }

            // 合并所画单元格成员与方案成员，单元格成员在前面，方案成员在后面
            List<String> allMemberNumber = new ArrayList<>(cellMemberNumbers.size() + selectDimMemberNumbers.size());
            for (String cellNumber : cellMemberNumbers) {
                if (!selectDimMemberNumbers.contains(cellNumber) &&
                        !allMemberNumber.contains(cellNumber)) {
                    allMemberNumber.add(cellNumber);
                    dimNumberAndNameMap.put(cellNumber, cellMemberMap.get(cellNumber));
                }
            }
            allMemberNumber.addAll(selectDimMemberNumbers);
            selectDimMemberNumbers.clear();
            selectDimMemberNumbers.addAll(allMemberNumber);
        } else if (isshowdimlist) {
            // 若展示同层级维成员，只显示所画单元层级之前的维成员（比如当前已画到第一层，查第二层，则不显示，必须画第二层数据才能显示）
            int index = -1;
            // index becomes the largest list position of any cell's analysis member. Example: list
            // [A, B, C, D, E] and cells on B and D give index 3, so the list is cut to [A, B, C,
            // D].
            for (Map<String, String> cellInfo : selectedCellsInfoMap.values()) {
                String memberNumber = cellInfo.get(AnalysisDim);
                int memberIndex = selectDimMemberNumbers.contains(memberNumber)
                        ? selectDimMemberNumbers.indexOf(memberNumber) : -1;
                if (memberIndex > index) {
                    index = memberIndex;
                }
            }

            // 没有匹配的单元格成员，则按最大维成员个数显示
            if (index == -1) {
                index = maxMemberSize - 1;
            }

            while (selectDimMemberNumbers.size() > index + 1) {
                selectDimMemberNumbers.remove(selectDimMemberNumbers.size() - 1);
            }
        }
    }

    /**
     * 获取变动维成员number-name
     *
     */
    public static Map<String, String> getChangeDimNumberMap(Map<String, Map<String, String>> selectedCellsInfoMap,
                                                            String changeDimNumber,
                                                            Long modelId) {
        // Builds a member number → name map for the change dimension from the selected cells,
        // resolving each member through MemberReader by model number. Cells without a member for
        // that dimension, or an empty dimension number, are skipped, and repeated members collapse
        // into one entry.
        Map<String, String> changeDimMap = new HashMap<>(selectedCellsInfoMap.size());
        for (Map<String, String> cellInfo : selectedCellsInfoMap.values()) {
            String memberNumber = cellInfo.get(changeDimNumber);
            if (StringUtils.isNotEmpty(memberNumber) && StringUtils.isNotEmpty(changeDimNumber)) {
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(
                        MemberReader.findModelNumberById(modelId), changeDimNumber, memberNumber);
                changeDimMap.put(memberNumber, memberByNumber.getName());
            }
        }
        return changeDimMap;
    }

    /**
     * 翻译预警值
     *
     */
    public static String mapAlertValue(String condition) {
        // Maps one alert-expression token to its localized label plus a trailing space, so labels
        // can be joined into a sentence. ';' is kept literally, and an unknown token yields a
        // single space. A null condition throws NullPointerException from the string switch.
        String result = "";
        switch (condition) {
            case ">":
                result = ResManager.loadKDString("大于", "AnalysisHelperAlertSettingPlugin_0", "fi-bcm-formplugin", new Object[0]);
                break;
            case "<":
                result = ResManager.loadKDString("小于", "AnalysisHelperAlertSettingPlugin_1", "fi-bcm-formplugin", new Object[0]);
                break;
            case "=":
                result = ResManager.loadKDString("等于", "AnalysisHelperAlertSettingPlugin_2", "fi-bcm-formplugin", new Object[0]);
                break;
            case "?":
                result = ResManager.loadKDString("大于等于", "AnalysisHelperAlertSettingPlugin_3", "fi-bcm-formplugin", new Object[0]);
                break;
            case "!":
                result = ResManager.loadKDString("小于等于", "AnalysisHelperAlertSettingPlugin_4", "fi-bcm-formplugin", new Object[0]);
                break;
            case "money":
                result = ResManager.loadKDString("度量值", "AnalysisHelperAlertSettingPlugin_5", "fi-bcm-formplugin", new Object[0]);
                break;
            case "balance":
                result = ResManager.loadKDString("差额项", "AnalysisHelperAlertSettingPlugin_6", "fi-bcm-formplugin", new Object[0]);
                break;
            case "varaibleproportion":
                result = ResManager.loadKDString("差额比例", "AnalysisHelperAlertSettingPlugin_7", "fi-bcm-formplugin", new Object[0]);
                break;
            case "proportion":
                result = ResManager.loadKDString("占比比例", "AnalysisHelperAlertSettingPlugin_8", "fi-bcm-formplugin", new Object[0]);
                break;
            case "&":
                result = ResManager.loadKDString("且", "AnalysisHelperAlertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]);
                break;
            case ";":
                result = ";";
                break;
            default:
                break;
        }

        return result + " ";
    }

    /**
     * 根据方案获取预警值
     * key:预警类型 money、balance、varaibleproportion、proportion
     * value:p1-合理范围值 p2-排除的个别数值
     *
     */
    public static Map<String, Pair<List<Pair<String, String>>, List<String>>> getAlertNum(Long analysisHelperId) {
        // Builds, for each of the four alert types, the ranges in which no alert is raised and the
        // excluded single values. The alertnum text is parsed by initAnalysisQueue, each type's
        // three lists are sorted ascending, bounds are paired into ranges, and '=' values are kept
        // as excluded only when no range already covers them. Range ends are strings: empty means
        // unbounded, and a '#' prefix marks an inclusive bound, the form isInRange reads.
        DynamicObject analysisHelper = BusinessDataServiceHelper.loadSingleFromCache(analysisHelperId, "bcm_analysishelper");
        String alertStr = analysisHelper.getString("alertnum");
        Map<String, Pair<List<Pair<String, String>>, List<String>>> alertNumResultMap = new HashMap<>();
        // p1: 比当前值大的队列；p2: 比当前值小的队列。最后当队列都不为空时，为合理范围内，不预警
        Map<String, Tuple<List<BigDecimal>, List<BigDecimal>, List<BigDecimal>>> alertNumAnalysisMap = new HashMap<>(3);
        List<String> EqualFlagList = new ArrayList<>();
        // EqualFlagList collects the raw text of inclusive bounds (from ':' and '!' tokens); it is
        // matched below against String.valueOf of the parsed BigDecimal, so the match is by text.
        initAnalysisQueue(alertStr, alertNumAnalysisMap, EqualFlagList);

        // Ascending order is required: the branches below take the first lower bound as the
        // smallest and the last upper bound as the largest.
        for (Tuple<List<BigDecimal>, List<BigDecimal>, List<BigDecimal>> alertQueue : alertNumAnalysisMap.values()) {
            alertQueue.p1.sort(BigDecimal::compareTo);
            alertQueue.p2.sort(BigDecimal::compareTo);
            alertQueue.p3.sort(BigDecimal::compareTo);
        }

        // 完成“且”计算
        for (Entry<String, Tuple<List<BigDecimal>, List<BigDecimal>, List<BigDecimal>>> alertMap : alertNumAnalysisMap.entrySet()) {
            Tuple<List<BigDecimal>, List<BigDecimal>, List<BigDecimal>> alertQueue = alertMap.getValue();
            Pair<List<Pair<String, String>>, List<String>> curPair = alertNumResultMap.get(alertMap.getKey());
            // 预警范围-下限
            if (alertQueue.p1.size() != 0 && alertQueue.p2.size() == 0) {
                List<Pair<String, String>> rangeList = new ArrayList<>(16);
                String lowerValue = String.valueOf(alertQueue.p1.get(0));
                if (EqualFlagList.contains(lowerValue)) {
                    lowerValue = "#" + lowerValue;
                }
                rangeList.add(Pair.onePair(lowerValue, ""));
                curPair = Pair.onePair(rangeList, new ArrayList<>(16));
                alertNumResultMap.put(alertMap.getKey(), curPair);
                // 预警范围-上限
            } else if (alertQueue.p1.size() == 0 && alertQueue.p2.size() != 0) {
                List<Pair<String, String>> rangeList = new ArrayList<>(16);
                String upperValue = String.valueOf(alertQueue.p2.get(alertQueue.p2.size() - 1));
                if (EqualFlagList.contains(upperValue)) {
                    upperValue = "#" + upperValue;
                }
                rangeList.add(Pair.onePair("", upperValue));
                curPair = Pair.onePair(rangeList, new ArrayList<>(16));
                alertNumResultMap.put(alertMap.getKey(), curPair);
                // 无预警范围
            } else if (alertQueue.p1.size() == 0 || alertQueue.p2.size() == 0) {
                curPair = Pair.onePair(new ArrayList<>(16), new ArrayList<>(16));
                alertNumResultMap.put(alertMap.getKey(), curPair);
            } else {
                // 预警范围-上限-下限
                for (int p1Index = alertQueue.p1.size() - 1; p1Index >= 0; p1Index--) {
                    boolean isRetain = false;
                    int p2RemoveIndex = alertQueue.p2.size() - 1;
                    for (int p2Index = alertQueue.p2.size() - 1; p2Index >= 0; p2Index--) {
                        if (alertQueue.p2.get(p2Index).compareTo(alertQueue.p1.get(p1Index)) >= 0 && p1Index != 0) {
                            continue;
                        }
                        isRetain = true;
                        p2RemoveIndex = p2Index;
                        String lowValue = String.valueOf(alertQueue.p1.get(p1Index));
                        if (EqualFlagList.contains(lowValue)) {
                            lowValue = "#" + lowValue;
                            EqualFlagList.remove(lowValue);
                        }
                        String upValue = String.valueOf(alertQueue.p2.get(alertQueue.p2.size() - 1));
                        if (EqualFlagList.contains(upValue)) {
                            upValue = "#" + upValue;
                            EqualFlagList.remove(upValue);
                        }
                        Pair<String, String> effectiveRange = Pair.onePair(lowValue, upValue);
                        if (curPair == null) {
                            List<Pair<String, String>> rangeQueue = new ArrayList<>(16);
                            rangeQueue.add(effectiveRange);
                            curPair = Pair.onePair(rangeQueue, new ArrayList<>(16));
                            alertNumResultMap.put(alertMap.getKey(), curPair);
                        } else {
                            List<Pair<String, String>> rangeQueue = curPair.p1;
                            rangeQueue.add(effectiveRange);
                        }

                        break;
                    }

                    // Removes the uppers above the one found and keeps the found one, so the next,
                    // smaller lower pairs with a smaller largest upper.
                    if (isRetain) {
                        for (int index = alertQueue.p2.size() - 1; index > p2RemoveIndex; index--) {
                            alertQueue.p2.remove(index);
                        }
                    }
                }

            }

            // 处理等于
            for (BigDecimal equalValue : alertQueue.p3) {
                boolean effectiveValue = true;
                for (Pair<String, String> curRange : curPair.p1) {
                    if (AnalysisPageServiceHelper.isInRange(curRange.p1, curRange.p2,
                            equalValue)) {
                        effectiveValue = false;
                        break;
                    }
                }
                if (effectiveValue) {
                    curPair.p2.add(String.valueOf(equalValue));
                }
            }
        }

        return alertNumResultMap;
    }

    /**
     * Tests a value against one range from getAlertNum: a '#' bound is inclusive, a plain bound is
     * strict, and an empty bound is open. Example: ('#10', '20') holds 10 and 19.5 but not 20, and
     * ('10', '') holds anything above 10. A null bound throws NullPointerException at startsWith.
     */
    public static boolean isInRange(String lowerValue, String uperValue, BigDecimal value) {
        boolean biggerThanLowerValue = false;
        boolean smallerThanUperValue = false;
        // 是否大于下限
        if (lowerValue.startsWith("#")) {
            int bigerOrSmaller = value.compareTo(new BigDecimal(lowerValue.substring(1)));
            if (bigerOrSmaller >= 0) {
                biggerThanLowerValue = true;
            }
        } else {
            if (StringUtil.isEmptyString(lowerValue)
                    || value.compareTo(new BigDecimal(lowerValue)) > 0) {
                biggerThanLowerValue = true;
            }
        }
        // 是否小于上限
        if (uperValue.startsWith("#")) {
            int bigerOrSmaller = value.compareTo(new BigDecimal(uperValue.substring(1)));
            if (bigerOrSmaller <= 0) {
                smallerThanUperValue = true;
            }
        } else {
            if (StringUtil.isEmptyString(uperValue)
                    || value.compareTo(new BigDecimal(uperValue)) < 0) {
                smallerThanUperValue = true;
            }
        }

        if (biggerThanLowerValue && smallerThanUperValue) {
            return true;
        }

        return false;
    }

    /**
     * Fills alertNumAnalysisMap with one Tuple per alert type, where p1 holds lower bounds, p2
     * upper bounds and p3 equal values, read from the ';'-separated alertStr of type-and-value
     * tokens. '>' and ':' add to p1, '<' and '!' add to p2, and '=' adds to p3; ':' and '!' also
     * record the value text in EqualFlagList as inclusive. Example:
     * 'money>100;money!500;balance=0' gives money p1 [100] and p2 [500] with '500' flagged, and
     * balance p3 [0].
     */
    private static void initAnalysisQueue(String alertStr,
                                          Map<String, Tuple<List<BigDecimal>, List<BigDecimal>, List<BigDecimal>>> alertNumAnalysisMap,
                                          List<String> EqualFlagList) {

        // money
        List<BigDecimal> moneySmallQueue = new ArrayList<>(16);
        List<BigDecimal> moneyBigQueue = new ArrayList<>(16);
        List<BigDecimal> moneyEqualQueue = new ArrayList<>(16);
        // The Tuple order is big, small, equal, so p1 receives the values after '>' or ':' even
        // though the small queue is declared first.
        alertNumAnalysisMap.put("money", new Tuple<>(moneyBigQueue, moneySmallQueue, moneyEqualQueue));
        // balance
        List<BigDecimal> balanceSmallQueue = new ArrayList<>(16);
        List<BigDecimal> balanceBigQueue = new ArrayList<>(16);
        List<BigDecimal> balanceEqualQueue = new ArrayList<>(16);
        alertNumAnalysisMap.put("balance", new Tuple<>(balanceBigQueue, balanceSmallQueue, balanceEqualQueue));
        // varaibleproportion
        List<BigDecimal> varaibleproportionSmallQueue = new ArrayList<>(16);
        List<BigDecimal> varaibleproportionBigQueue = new ArrayList<>(16);
        List<BigDecimal> varaibleproportionEqualQueue = new ArrayList<>(16);
        alertNumAnalysisMap.put("varaibleproportion",
                new Tuple<>(varaibleproportionBigQueue, varaibleproportionSmallQueue, varaibleproportionEqualQueue));
        // proportion
        List<BigDecimal> proportionSmallQueue = new ArrayList<>(16);
        List<BigDecimal> proportionBigQueue = new ArrayList<>(16);
        List<BigDecimal> proportionEqualQueue = new ArrayList<>(16);
        alertNumAnalysisMap.put("proportion", new Tuple<>(proportionBigQueue, proportionSmallQueue, proportionEqualQueue));

        // 开始有效预警值队列
        String[] alertValueArr = alertStr.split(";");
        for (String alertNums : alertValueArr) {
            if (alertNums.contains(">")) {
                String[] alertSplit = alertNums.split(">");
                alertNumAnalysisMap.get(alertSplit[0]).p1.add(new BigDecimal(alertSplit[1]));
            } else if (alertNums.contains("<")) {
                String[] alertSplit = alertNums.split("<");
                alertNumAnalysisMap.get(alertSplit[0]).p2.add(new BigDecimal(alertSplit[1]));
            } else if (alertNums.contains(":")) {
                String[] alertSplit = alertNums.split(":");
                alertNumAnalysisMap.get(alertSplit[0]).p1.add(new BigDecimal(alertSplit[1]));
                EqualFlagList.add(alertSplit[1]);
            } else if (alertNums.contains("!")) {
                String[] alertSplit = alertNums.split("!");
                alertNumAnalysisMap.get(alertSplit[0]).p2.add(new BigDecimal(alertSplit[1]));
                EqualFlagList.add(alertSplit[1]);
            } else if (alertNums.contains("=")) {
                String[] alertSplit = alertNums.split("=");
                alertNumAnalysisMap.get(alertSplit[0]).p3.add(new BigDecimal(alertSplit[1]));
            }
        }
    }

    /**
     * 维成员明细to靶标维成员
     *
     */
    public static List<Long> getDetailMemberIds(Long analysisId, Long modelId) {
        // Turns the scheme's range rows into at most showpredimmember member ids. Each row gives
        // either its own member (code 10) or a set expanded by QueryMemberDetailsHelper, and ids
        // already taken by earlier rows are removed from later ones. Rows keep their order,
        // members inside a multi-member row follow sortDimMembers' hierarchy order, and the ids
        // are finally deduplicated by member number. An unknown scheme or a null showpredimmember
        // gives an empty list.
        List<Long> detailMemberList = new ArrayList<>(16);
        DynamicObject analysisDy = BusinessDataServiceHelper
                .loadSingleFromCache(analysisId, "bcm_analysishelper");
        if (analysisDy == null) {
            return detailMemberList;
        }
        // 展示的维数据个数
        if (analysisDy.get("showpredimmember") == null) {
            return detailMemberList;
        }
        int maxMember = analysisDy.getInt("showpredimmember");
        String dimInfo = analysisDy.getString("anaysisdim");
        // The part of 'dimensionId/memberEntity' after '/' names the member entity queried below.
        String entityName = dimInfo.split("/")[1];
        // 维成员范围
        DynamicObjectCollection memberDys = analysisDy.getDynamicObjectCollection("anaysisdimrange");
        Set<Long> memberIds = new HashSet<>(memberDys.size());
        int index = 0;
        // 按范围分录顺序记录维成员
        Map<Integer, Set<Long>> indexSortMap = new HashMap<>(16);
        Set<Long> repeatMemberids = new HashSet<>(16);
        for (DynamicObject memberDy : memberDys) {
            // dimrange must be numeric text, or Integer.parseInt throws NumberFormatException.
            int range = Integer.parseInt(memberDy.getString("dimrange"));
            Long memberId = LongUtil.toLong(memberDy.getString("dimrangevalue"));
            Set<Long> curMemeberIds = new HashSet<>(16);
            if (range == 10) {
                curMemeberIds.add(memberId);
            } else {
                curMemeberIds
                        .addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, memberId, range,
                                String.valueOf(modelId),
                                DetailTypeEnum.OTHERS));
            }

            // 将已经添加过的id去掉
            curMemeberIds.removeAll(repeatMemberids);
            repeatMemberids.addAll(curMemeberIds);
            memberIds.addAll(curMemeberIds);
            if (indexSortMap.get(index) != null) {
                indexSortMap.get(index).addAll(curMemeberIds);
            } else {
                indexSortMap.put(index, curMemeberIds);
            }

            // Stops reading rows once more than maxMember distinct ids are collected; the current
            // row is already stored, and the selection loop below trims to maxMember. Example:
            // with maxMember 3, row 0 = {A} and row 1 expanding to {B, C, D}, the total reaches 4,
            // so no row after 1 is read.
            if (memberIds.size() > maxMember) {
                break;
            }
            index++;
        }

        DynamicObjectCollection memDyListSort = QueryServiceHelper.query(entityName, "id,number",
                new QFilter[]{new QFilter("id", "in", memberIds)});

        // 按层级排序
        List<Long> sortDyId = sortDimMembers(modelId, entityName, memberIds);
        Map<Long, String> memIdNumberMap = new HashMap<>(16);
        for (DynamicObject memDy : memDyListSort) {
            memIdNumberMap.put(memDy.getLong("id"), memDy.getString("number"));
        }

        // 取出靶标维前maxMember个数维成员值
        for (int desq = 0; desq < indexSortMap.size(); desq++) {
            Set<Long> curDesqMemberIds = indexSortMap.get(desq);
            // 只有一个成员则不用进行排序
            if (curDesqMemberIds.size() == 1) {
                if (detailMemberList.size() >= maxMember) {
                    break;
                } else {
                    detailMemberList.addAll(curDesqMemberIds);
                }
            } else {
                for (Long memberId : sortDyId) {
                    if (curDesqMemberIds.contains(memberId)) {
                        if (detailMemberList.size() < maxMember) {
                            detailMemberList.add(memberId);
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // 去重
        List<Long> finaldetailMemberList = new ArrayList<>(16);
        List<String> repeatNumberList = new ArrayList<>(16);
        for (Long finalId : detailMemberList) {
            if (memIdNumberMap.containsKey(finalId) &&
                    !repeatNumberList.contains(memIdNumberMap.get(finalId))) {
                repeatNumberList.add(memIdNumberMap.get(finalId));
                finaldetailMemberList.add(finalId);
            }
        }

        return finaldetailMemberList;

    }

    /**
     * Seeds a model once inside a required transaction. If the model already has a 'root' catalog,
     * nothing is done, even when preset schemes are missing; otherwise the root catalog and both
     * preset schemes are saved. Any exception marks the transaction for rollback and is rethrown
     * as KDBizException with ThrowableHelper's text of the exception.
     */
    public static void initStaticAnalysisTemp(Long modelId) {
        // 在事务中预置分析方案
        try (final TXHandle tx = TX.required()) {
            try {
                // 判断预置方案是否存在
                QFBuilder templateCataLog = new QFBuilder();
                QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
                templateCataLog.add(modelFilter);
                templateCataLog.add(new QFilter("number", QCP.equals, "root"));
                // 已存在预置数据
                if (QueryServiceHelper.exists("bcm_anaysiscatalog", templateCataLog.toArray())) {
                    // Returning inside try-with-resources still closes the transaction handle.
                    return;
                }
                // 构造catalogroot节点
                Long catalogRootId = addCatalogRoot(modelId);
                // If the save returned no object, the root id is read back with the same
                // model-and-number filter.
                if (Objects.isNull(catalogRootId)) {
                    DynamicObject rootCatalog = QueryServiceHelper
                            .queryOne("bcm_anaysiscatalog", "id", templateCataLog.toArray());
                    catalogRootId = rootCatalog.getLong("id");
                }
                // 预置环比分析方案、同期对比
                saveDefaultAnalysis(catalogRootId, modelId, modelFilter);
            } catch (Exception e) {
                // 回滚
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * 预置分析方案
     *
     */
    private static void saveDefaultAnalysis(Long catalogRootId, Long modelId, QFilter modelFilter) {

        // Each tuple holds (scheme number, 'dimension number/member number', localized name). For
        // each preset missing from the model, this finds the dimension by number and loads the
        // member from that dimension's member entity (memberform) within the model. It then builds
        // the scheme with newCMPPeriod, adds one range row holding that member, and saves the
        // scheme.
        Tuple<String, String, String> analysisPeriod = new Tuple<>(CMP_BY_PERIOD, PERIOD_M_YEARTOTAL,
                ResManager.loadKDString("环比分析", "AnalysisPageServiceHelper_5", "fi-bcm-formplugin", new Object[0]));
        Tuple<String, String, String> analysisYear = new Tuple<>(CMP_BY_YEAR, YEAR_ALLYEAR,
                ResManager.loadKDString("同期对比分析", "AnalysisPageServiceHelper_6", "fi-bcm-formplugin",
                        new Object[0]));

        List<Tuple<String, String, String>> previewAnalysis = Lists.newArrayListWithCapacity(2);
        previewAnalysis.add(analysisPeriod);
        previewAnalysis.add(analysisYear);

        for (Tuple<String, String, String> preAnalysis : previewAnalysis) {
            QFBuilder anlysisCheckBuilder = new QFBuilder();
            anlysisCheckBuilder.add(modelFilter);
            anlysisCheckBuilder.add(new QFilter("number", QCP.equals, preAnalysis.p1));
            // 方案不存在则创建
            if (!QueryServiceHelper.exists("bcm_analysishelper", anlysisCheckBuilder.toArray())) {
                // 分析维度
                QFBuilder periodFilter = new QFBuilder();
                periodFilter.add(modelFilter);
                periodFilter.add(new QFilter("number", QCP.equals, preAnalysis.p2.split("/")[0]));
                DynamicObject period = QueryServiceHelper
                        .queryOne("bcm_dimension", "id,memberform", periodFilter.toArray());

                // 预置成员值
                QFBuilder periodMemberFilter = new QFBuilder();
                periodMemberFilter.add(new QFilter("number", QCP.equals, preAnalysis.p2.split("/")[1]));
                periodMemberFilter.add(modelFilter);
                DynamicObject periodMember = BusinessDataServiceHelper
                        .loadSingle(period.getString("memberform"), "id,name",
                                periodMemberFilter.toArray());

                DynamicObject newCMPPeriod = newCMPPeriod(preAnalysis, modelId, catalogRootId, period);

                // 新增分析维范围分录行
                DynamicObjectCollection dimRange = newCMPPeriod.getDynamicObjectCollection("anaysisdimrange");
                DynamicObject dimRangeRow = new DynamicObject(dimRange.getDynamicObjectType());
                dimRangeRow.set("dimrangevalue", periodMember.getString("id"));
                // Range code 90 is not 10, so getDetailMemberIds expands this member through
                // QueryMemberDetailsHelper instead of taking the member alone.
                dimRangeRow.set("dimrange", "90");
                dimRangeRow.set("dimentity", period.getString("memberform"));
                dimRange.add(dimRangeRow);

                // 保存
                SaveServiceHelper.save(new DynamicObject[]{newCMPPeriod});

            }
        }
    }

    /**
     * Builds an unsaved bcm_analysishelper record with the preset's number and name. analysistype
     * '1' differs from PROPERRATION, so getMoneyData reads serieslimit 3 and showpredimmember 12
     * from this record. iscomwithdimlist 1 with isshowdimlist 0 makes checkIsShowDimList keep the
     * member list, and alertnum '' makes getAlertNum produce empty ranges for every type.
     */
    private static DynamicObject newCMPPeriod(Tuple<String, String, String> preAnalysis,
                                              Long modelId,
                                              Long catalogRootId,
                                              DynamicObject period) {
        DynamicObject newCMPPeriod = BusinessDataServiceHelper.newDynamicObject("bcm_analysishelper");
        newCMPPeriod.set("number", preAnalysis.p1);
        newCMPPeriod.set("name", preAnalysis.p3);
        newCMPPeriod.set("ispreset", 1);
        newCMPPeriod.set("analysistype", "1");
        newCMPPeriod.set("model", modelId);
        newCMPPeriod.set("templatecatalog", catalogRootId);
        newCMPPeriod.set("status", "1");
        newCMPPeriod.set("memberinfo", "");
        newCMPPeriod.set("iscomwithdimlist", 1);
        newCMPPeriod.set("isshowdimlist", 0);
        newCMPPeriod.set("alertnum", "");
        newCMPPeriod.set("showpredimmember", 12);
        newCMPPeriod.set("serieslimit", 3);
        newCMPPeriod.set("descriprion",
                ResManager.loadKDString("预置方案不可以修改。", "AnalysisPageServiceHelper_7",
                        "fi-bcm-formplugin", new Object[0]));

        // Creator and modifier are both the user of the current request.
        Long currentUserId = RequestContext.get().getCurrUserId();
        newCMPPeriod.set("creator", currentUserId);
        newCMPPeriod.set("modifier", currentUserId);
        // 分析维度
        StringBuilder anaysisDim = new StringBuilder();
        // Writes 'dimensionId/memberEntity', the form that getMoneyData, getDetailMemberIds and
        // getAnalysisDim split on '/'.
        anaysisDim.append(period.getString("id"));
        anaysisDim.append('/');
        anaysisDim.append(period.getString("memberform"));
        newCMPPeriod.set("anaysisdim", anaysisDim.toString());
        return newCMPPeriod;
    }

    /**
     * Saves one leaf catalog numbered 'root' for the model and returns the id of the first saved
     * object, or null when the save returns none; initStaticAnalysisTemp then reads the id back by
     * query.
     */
    public static Long addCatalogRoot(Long modelId) {
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_anaysiscatalog");
        catalog.set("model", modelId);
        catalog.set("number", "root");
        catalog.set("name", ResManager.loadKDString("方案分类", "AnaysisHelperSettingPlugin_0", "fi-bcm-formplugin",
                new Object[0]));
        catalog.set("isleaf", Boolean.TRUE);
        catalog.set("longnumber", "root");
        Object[] catalogArray = SaveServiceHelper.save(catalog.getDynamicObjectType(),
                new Object[]{catalog});

        if (Objects.nonNull(catalogArray) && catalogArray.length > 0) {
            DynamicObject finalDynamicObject = (DynamicObject) catalogArray[0];
            return finalDynamicObject.getLong("id");
        }
        return null;

    }

    /**
     * Returns true when any selected node in treeList (maps with string 'id' and 'parentid') is
     * read-only itself or has a read-only ancestor. Read-only ids are those the permission map
     * lists under '2' for this user and the catalog entity. Example: selected node 5 whose parent
     * 3 is read-only gives true; if no selected node is in the list, the result is false.
     */
    public static boolean isNodeReadOnly(Set<String> nodeIds,
                                         List<Map<String, String>> treeList,
                                         Long modelId,
                                         Long userId) {
        List<Long> readOnlyIds = new ArrayList<>(16);
        readOnlyIds.addAll(getPermCataLogIds("bcm_anaysiscatalog", modelId, String.valueOf(userId), "2"));
        for (Iterator<Map<String, String>> iterator = treeList.iterator(); iterator.hasNext(); ) {
            final Map<String, String> next = iterator.next();
            // 是否存在被选中的分析方案
            if (nodeIds.contains(next.get("id"))) {
                // 节点本身只读
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                } else {
                    // 判断父节点是否为只读
                    if (hasOnlyReadParentNode(treeList, next, readOnlyIds)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Copies the ids stored under key perm in the permission map for this entity, model and user
     * into a new list that the caller owns.
     */
    public static List<Long> getPermCataLogIds(String entityName, Long modelId, String userId, String perm) {
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId), userId)
                .get(perm));
        return readOnlyPerms;
    }

    /**
     * Walks up the tree by linear search: it finds the entry whose id equals the node's parentid
     * and returns true if that entry is read-only, otherwise it recurses from that entry. A node
     * whose parent is not in the list ends with false. Each level scans treeList again, so the
     * cost grows with depth times list size.
     */
    public static boolean hasOnlyReadParentNode(List<Map<String, String>> treeList,
                                                Map<String, String> node,
                                                List<Long> readOnlyIds) {
        for (Iterator<Map<String, String>> iterator = treeList.iterator(); iterator.hasNext(); ) {
            final Map<String, String> next = iterator.next();
            // 找到父节点是否为只读节点
            if (node.get("parentid").equals(next.get("id"))) {
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                }
                return hasOnlyReadParentNode(treeList, next, readOnlyIds);
            }
        }
        return false;
    }

    // 删除分析方案中引用这些维成员的范围分录
    public static void checkAnalysisHelperMember(Set<String> memberIdList) {
        // Deletes, across all schemes, the range entry rows whose dimrangevalue is one of the
        // given member ids, compared as strings. The entry type used for the delete is taken from
        // the first loaded scheme's first range row.
        QFBuilder memberFilter = new QFBuilder();
        memberFilter.add(new QFilter("anaysisdimrange.dimrangevalue", "in", memberIdList));
        // Nothing is loaded or deleted when no scheme references the ids.
        if (QueryServiceHelper.exists("bcm_analysishelper", memberFilter.toArray())) {
            Set<Long> entryIdList = new HashSet<>(16);
            DynamicObject[] relateAnaysisHelper = BusinessDataServiceHelper
                    .load("bcm_analysishelper", "anaysisdimrange.dimrangevalue", memberFilter.toArray());
            for (DynamicObject anaysisHelper : relateAnaysisHelper) {
                DynamicObjectCollection dimRange = anaysisHelper.getDynamicObjectCollection("anaysisdimrange");
                for (DynamicObject range : dimRange) {
                    if (memberIdList.contains(range.getString("dimrangevalue"))) {
                        entryIdList.add(range.getLong("id"));
                    }
                }
            }

            DeleteServiceHelper.delete(
                    relateAnaysisHelper[0].getDynamicObjectCollection("anaysisdimrange").get(0).getDataEntityType(),
                    entryIdList.toArray());
        }
    }

    /**
     * Orders memberIds breadth-first through the member tree: level by level from parent id 0,
     * with each level's parents in the order the previous level produced them and siblings by
     * ascending dseq. Ids not reached from parent id 0 are left out. Example: A (under 0) has
     * children C (dseq 1) and B (dseq 2), and C has child D; for ids {B, D} the result is [B, D],
     * because B sits one level above D.
     */
    public static List<Long> sortDimMembers(Long modelId, String entityName, Set<Long> memberIds) {
        // 成员排序
        QFBuilder detailMemberBuilder = new QFBuilder();
        detailMemberBuilder.add(new QFilter("model", QCP.equals, modelId));
        detailMemberBuilder.add(new QFilter("id", QCP.in, memberIds));
        DynamicObjectCollection detailMembers = QueryServiceHelper
                .query(entityName, "id,longnumber,level,dseq", detailMemberBuilder.toArray());
        // 父节点编码集合
        Set<String> parentMemberNumber = new HashSet<>(16);
        for (DynamicObject member : detailMembers) {
            String longNumber = member.getString("longnumber");
            // The '!'-separated parts of longnumber are collected so the next query loads the
            // members along each path, which supplies the parent links needed to walk down from
            // parent id 0.
            String[] parentNumberArr = longNumber.split("!");
            for (String number : parentNumberArr) {
                parentMemberNumber.add(number);
            }
        }

        // 查询长编码中包含的所有成员
        QFBuilder parentNumberFilter = new QFBuilder();
        parentNumberFilter.add(new QFilter("model", QCP.equals, modelId));
        parentNumberFilter.add(new QFilter("number", QCP.in, parentMemberNumber));
        DynamicObjectCollection parentNumberMember = QueryServiceHelper
                .query(entityName, "id,parent,dseq,number", parentNumberFilter.toArray());

        // parentId-childIds
        Map<Long, List<Long>> relationMap = new HashMap<>(16);
        // 成员-dseq
        Map<Long, Integer> seqMap = new HashMap<>(16);
        for (DynamicObject member : parentNumberMember) {
            seqMap.put(member.getLong("id"), member.getInt("dseq"));
            Long parentId = member.getLong("parent");
            if (relationMap.get(parentId) != null) {
                relationMap.get(parentId).add(member.getLong("id"));
            } else {
                List<Long> memberList = new ArrayList<>(16);
                memberList.add(member.getLong("id"));
                relationMap.put(parentId, memberList);
            }
        }
        Map<Long, List<Long>> sortRelationMap = new HashMap<>(16);
        // 同一个级别节点排序
        for (Entry<Long, List<Long>> entryNode : relationMap.entrySet()) {
            List<Integer> seqSortList = new ArrayList<>(16);
            // Keyed by dseq, so when two siblings share a dseq only the later child is kept, and
            // the other drops out of the order.
            Map<Integer, Long> seqAlterMap = new HashMap<>(16);
            for (Long childMemberId : entryNode.getValue()) {
                if (seqMap.get(childMemberId) != null) {
                    seqSortList.add(seqMap.get(childMemberId));
                    seqAlterMap.put(seqMap.get(childMemberId), childMemberId);
                }
            }
            seqSortList.sort(Integer::compareTo);
            List<Long> sortChildList = new ArrayList<>(16);
            for (Integer seq : seqSortList) {
                sortChildList.add(seqAlterMap.get(seq));
            }
            sortRelationMap.put(entryNode.getKey(), sortChildList);
        }
        // Parent id 0 is taken as the top of the tree.
        Long rootId = 0L;
        // 返回维成员排序id列表
        List<Long> sortMemberIds = new ArrayList<>(memberIds.size());
        List<Long> curList = new ArrayList<>(16);
        curList.add(rootId);
        // 层级排序
        while (curList.size() != 0) {
            boolean keyFlag = true;
            if (sortRelationMap.get(rootId) != null) {
                List<Long> sortStraightIds = sortRelationMap.get(rootId);
                for (Long straightId : sortStraightIds) {
                    if (memberIds.contains(straightId)) {
                        sortMemberIds.add(straightId);
                    }
                }
            } else {
                keyFlag = false;
            }

            if (curList.indexOf(rootId) != curList.size() - 1) {
                Long lastRootId = rootId;
                rootId = curList.get(curList.indexOf(lastRootId) + 1);
                if (!keyFlag) {
                    curList.remove(lastRootId);
                }
            } else {
                List<Long> newCurList = new ArrayList<>(16);
                for (Long curLevelNode : curList) {
                    if (sortRelationMap.get(curLevelNode) != null) {
                        newCurList.addAll(sortRelationMap.get(curLevelNode));
                    }
                }

                if (newCurList.size() != 0) {
                    rootId = newCurList.get(0);
                }
                curList.clear();
                curList.addAll(newCurList);
            }
        }

        return sortMemberIds;
    }

    /***
     * 获取分析维度
     * @param analysisId 分析方案id
     * @return bcm_dimension
     */
    public static DynamicObject getAnalysisDim(Long analysisId) {
        // Same lookup as at the start of getMoneyData: the dimension id is the part of anaysisdim
        // before '/'.
        DynamicObject analysisDy = BusinessDataServiceHelper
                .loadSingleFromCache(analysisId, "bcm_analysishelper");
        String dimId = analysisDy.getString("anaysisdim").split("/")[0];
        return BusinessDataServiceHelper
                .loadSingleFromCache(LongUtil.toLong(dimId), "bcm_dimension");
    }
}
