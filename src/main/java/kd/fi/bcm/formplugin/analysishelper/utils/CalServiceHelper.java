/*
 * Turns grouped cell data into chart series and detail-table rows for two analysis views. Both
 * public methods take a map from a "code/name" change-dimension key to an ordered list of pairs:
 * the first part is an analysis member "code/name" and the second its BigDecimal value. They
 * return the chart under CHARTDATA and a row list under TABLEDATA. The comparison view gives each
 * value, its change from the previous point and that change as a percentage. The proportion view
 * gives each value's share of the group's absolute total and pivots the chart through
 * ChartDataServiceHelper.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;

public class CalServiceHelper {
    public static final String MONEY = "money";
    public static final String BALANCE = "balance";
    public static final String VARIABLEPROPORTION = "varaibleproportion";
    public static final String CHARTDATA = "CHARTDATA";
    public static final String TABLEDATA = "TABLEDATA";

    /**
     * 横向对比功能，构造图形数据
     * @param data 入参要求：
     * 第一层 key:变动维度 value:具体分析维度成员和对应数据信息 List形式
     * 第二层 key:具体分析维度成员  value:对应的数据
     * @return chart：
     * 第二层 key:具体分析维度成员名称  value:对应的数据
     * 第一层 key:varaibleproportion value:变动百分比数据
     * 第一层 key:balance value:差额数据
     * 第一层 key:money value:具体数值
     * table刻印
     */
    public static Map<String,Object> calComparedData(Object data, boolean displayName) {
        // The cast needs a HashMap or a subclass such as LinkedHashMap; the order of groups, and
        // so of series and rows, follows that map's iteration.
        Map<String, List<Pair<String, BigDecimal>>> dataMap = (HashMap<String, List<Pair<String, BigDecimal>>>) data;
        Map<String, Object> result = new LinkedHashMap<>(12);

        // chart
        Map<String, Map<String, LinkedHashMap<String, Number>>> echartsResult = new LinkedHashMap<>(12);
        Map<String, LinkedHashMap<String, Number>> moneyMap = new LinkedHashMap<>(12);
        Map<String, LinkedHashMap<String, Number>> balanceMap = new LinkedHashMap<>(12);
        Map<String, LinkedHashMap<String, Number>> variableRateMap = new LinkedHashMap<>(12);

        // table
        List<ComparedDataTable> comparedDataTableList = new ArrayList<>(12);

        // 原始数据遍历 变动、百分比：当前值-前一值
        for (Map.Entry<String, List<Pair<String, BigDecimal>>> cellData : dataMap.entrySet()) {

            // 获取变动维度基本信息
            String[] changeDimStr = cellData.getKey().split("/", 2);

            // 获取分析维度成员的数据列表
            List<Pair<String, BigDecimal>> analysisDataList = cellData.getValue();

            // 存放单个分析维度下分析数据
            LinkedHashMap<String, Number> analysisMoneyMap = new LinkedHashMap<>(analysisDataList.size());
            LinkedHashMap<String, Number> analysisBalanceMap = new LinkedHashMap<>(analysisDataList.size());
            LinkedHashMap<String, Number> analysisVariableRateMap = new LinkedHashMap<>(analysisDataList.size());
            // Reset for every group, so the first point of each group has no predecessor and
            // points are compared only inside their own group.
            BigDecimal lastValue = null;

            // 获取分析维度明细的数据(List)
            for (Pair<String, BigDecimal> analysisData : analysisDataList) {
                // chart 使用分析成员的名称or编码
                String[] analysisStr = analysisData.p1.split("/", 2);
                // Split with limit 2 keeps any further slashes in the name part, but a key without
                // a slash has no index 1 and fails here.
                String analysisNameOrNumber = displayName ? analysisStr[1] : analysisStr[0];
                // Members with the same chart key in one group overwrite each other in the chart
                // maps, while the table still gets one row per pair.
                analysisMoneyMap.put(analysisNameOrNumber, analysisData.p2);

                // 构造对比分析详情数据表格 使用分析成员的名称or编码
                ComparedDataTable comparedDataRow = getComparedDataRow(changeDimStr, analysisData);
                // 构造图形数据 使用分析成员的名称or编码
                buildComparedData(analysisBalanceMap, analysisVariableRateMap, lastValue, analysisData, comparedDataRow,analysisNameOrNumber);

                // Updated only after buildComparedData, so that call sees the previous point
                // rather than the current one.
                lastValue = analysisData.p2;
                comparedDataTableList.add(comparedDataRow);
            }

            // 若无数据点，不刻印 使用变动维度的名称or编码
            if(analysisDataList.size() == 0){
                // A group with no points adds no series to any chart map, and it added no table
                // rows either, since the inner loop did not run.
                continue;
            }
            // All three chart maps share the series key, so two groups with the same displayed key
            // keep only the later group's data.
            moneyMap.put(displayName ? changeDimStr[1] : changeDimStr[0], analysisMoneyMap);
            balanceMap.put(displayName ? changeDimStr[1] : changeDimStr[0], analysisBalanceMap);
            variableRateMap.put(displayName ? changeDimStr[1] : changeDimStr[0], analysisVariableRateMap);
        }
        echartsResult.put(MONEY, moneyMap);
        echartsResult.put(BALANCE, balanceMap);
        echartsResult.put(VARIABLEPROPORTION, variableRateMap);
        result.put(CHARTDATA, echartsResult);
        result.put(TABLEDATA, comparedDataTableList);

        return result;
    }

    private static ComparedDataTable getComparedDataRow(String[] changeDimStr, Pair<String, BigDecimal> analysisData) {
        ComparedDataTable comparedDataRow = new ComparedDataTable();
        String[] analysisStr = analysisData.p1.split("/", 2);
        comparedDataRow.setChagedimension(changeDimStr[0]);
        comparedDataRow.setChagedimensionName(changeDimStr[1]);
        comparedDataRow.setAnalysismember(analysisStr[0]);
        comparedDataRow.setAnalysismemberName(analysisStr[1]);
        comparedDataRow.setFmoneyData(String.valueOf(analysisData.p2));
        return comparedDataRow;
    }

    /**
     * Worked example: previous 200 and current 250 give a balance of 50.00 and a rate of 50/200 =
     * 0.2500, which times 100 is 25.0000 and is shown as 25.00. Chart values and table text are
     * set together so both views agree.
     */
    private static void buildComparedData(LinkedHashMap<String, Number> balanceMap, LinkedHashMap<String, Number> variableRateMap, BigDecimal lastValue, Pair<String, BigDecimal> analysisData, ComparedDataTable comparedDataRow, String analysisNameOrNumber) {
        if (Objects.nonNull(lastValue)) {
            // 差额=当前值-前一值
            BigDecimal balance = analysisData.p2.subtract(lastValue);

            // The balance is rounded half-up to two places for chart and table, but the unrounded
            // difference is what feeds the rate below.
            balanceMap.put(analysisNameOrNumber, balance.setScale(2, RoundingMode.HALF_UP));
            comparedDataRow.setBalanceData(String.valueOf(balance.setScale(2, RoundingMode.HALF_UP)));

            // 前值大于零，则计算百分比/前值不大于零，则置0
            if (lastValue.compareTo(BigDecimal.ZERO) > 0) {
                // 差额除以前一值
                BigDecimal variableRate4 = balance.divide(lastValue, 4, RoundingMode.HALF_UP);
                BigDecimal multiplyVariableRate = variableRate4.multiply(BigDecimal.valueOf(100L));
                // The rate has scale 4 and 100 has scale 0, so the product has scale 4 ending in
                // two zeros, which lets setScale(2) drop them without a rounding mode and without
                // throwing.
                BigDecimal variablePercentage = multiplyVariableRate.setScale(2);

                comparedDataRow.setPercentageData(String.valueOf(variablePercentage));
                variableRateMap.put(analysisNameOrNumber, variablePercentage);
            } else {
                // A previous value of zero or below gives no meaningful rate, and zero would make
                // the division throw, so the chart gets 0 and the table "-".
                variableRateMap.put(analysisNameOrNumber, BigDecimal.ZERO);
                // 前一值不大于零，百分比信息无意义
                comparedDataRow.setPercentageData("-");
            }
        } else {
            // For the first point of a group, the chart series still get an entry of 0 for this
            // member, while the table shows "-" for both balance and rate.
            balanceMap.put(analysisNameOrNumber, BigDecimal.ZERO);
            // 第一个数据点无法计算相比前值的差额和百分比
            comparedDataRow.setBalanceData("-");
            variableRateMap.put(analysisNameOrNumber, BigDecimal.ZERO);
            comparedDataRow.setPercentageData("-");
        }
    }

    /**
     * 构造占比分析返回数据
     *
     * @param data 数据 为多层map结构
     *             map 第一层  变动维度成员编码 - 变动维度成员名称
     *             map 第二层  分析维度成员编码 - 择定数据&占比
     * @return chart 数据格式 key:选定维度成员名称 value:占比+其他
     * table 构造对比分析详情表格数据
     */
    public static Map<String,Object> calProportionData(Object data, boolean displayName) {
        Map<String, List<Pair<String, BigDecimal>>> dataMap = (Map<String, List<Pair<String, BigDecimal>>>) data;
        Map<String,Object> result=new HashMap<>();

        // Maps each group's displayed key to its member percentages before the pivot, and a
        // repeated displayed key replaces the earlier group.
        Map<String, LinkedHashMap<String, Number>> chartResult = new LinkedHashMap<>(dataMap.size());
        List<ProportionDataTable> dataTableList=new ArrayList<>(18);
        // 遍历源数据map 第一层存储名称为 变动维度/变动维度名称
        // 此处的key由变动维度成员的编码/名称组成成员选定器的选中成员的编码/名称
        for (Map.Entry<String, List<Pair<String, BigDecimal>>> outerMap : dataMap.entrySet()) {
            // 存储单行分析维度成员信息 以选定维度为key
            LinkedHashMap<String, Number> memberMap = new LinkedHashMap<>(12);
            // 变动维度编码 + 变动维度名称
            String[] outerMapKey = outerMap.getKey().split("/", 2);
            // 使用变动维度的名称or编码用于构建Chart数据和分析详情
            String changeDimNameOrNumber = displayName ? outerMapKey[1] : outerMapKey[0];

            buildProportionData(displayName, dataTableList, outerMap, memberMap, outerMapKey);

            // 使用变动维度的名称or编码用于构建Chart数据
            chartResult.put(changeDimNameOrNumber, memberMap);
        }
        // map转化为chart
        result.put(CHARTDATA, ChartDataServiceHelper.transformAxisData(chartResult));
        result.put(TABLEDATA,dataTableList);

        return result;
    }

    /**
     * Worked example: values 30, -10 and 60 give an absolute total of 100 and shares of 30.00,
     * -10.00 and 60.00. Signs are kept in each share while the total ignores them, so shares of
     * mixed-sign data need not add up to 100.
     */
    private static void buildProportionData(boolean displayName, List<ProportionDataTable> dataTableList, Map.Entry<String, List<Pair<String, BigDecimal>>> outerMap, LinkedHashMap<String, Number> memberMap, String[] outerMapKey) {
        // 汇总计算结果
        BigDecimal sumResult = new BigDecimal(0);
        // First pass: the total must be known before any share can be computed, so the list is
        // walked twice.
        for (Pair<String, BigDecimal> valuePair : outerMap.getValue()) {
            sumResult = sumResult.add(valuePair.p2.abs());
        }

        // 遍历内层分析维度Pair 第一层存储名称为 分析维度编码/分析维度名称
        for (Pair<String, BigDecimal> valuePair : outerMap.getValue()) {
            String[] valueStr = valuePair.p1.split("/", 2);
            // 使用分析维度成员的名称or编码用于构建Chart数据
            String analysisDimMember = displayName ? valueStr[1] : valueStr[0];

            // 选定维度数据/分析维度汇总计算结果 * 100%
            BigDecimal calValue = BigDecimal.ZERO;
            // An all-zero or empty group has a total of 0. Each share then stays BigDecimal.ZERO,
            // shown as "0" rather than "0.00", and no division by zero occurs.
            if (sumResult.compareTo(BigDecimal.ZERO) != 0) {
                calValue = valuePair.p2.divide(sumResult, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal(100)).setScale(2);
            }
            memberMap.put(analysisDimMember, calValue);

            // The change-dimension code and name go in as the selected member, and the group total
            // goes in as otherdata.
            dataTableList.add(new ProportionDataTable(outerMapKey[0],outerMapKey[1], valueStr[0], valueStr[1],
                    String.valueOf(valuePair.p2), String.valueOf(sumResult), String.valueOf(calValue)));
        }
    }



}
