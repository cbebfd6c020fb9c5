/*
 * Reshapes nested chart data. transformAxisData pivots a map of series to rows into a map of rows
 * to series, and buildLimitedSeriesData keeps only the first three outer entries. The maps built
 * here are LinkedHashMaps, so output order follows first appearance in the input. The main method
 * runs both steps on sample data and prints each stage.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 用于输出Chart可用且最多三个系列的分析结果数据
 * 输入：系列名外层的多层嵌套Map，默认为系列数大于3层
 * 输出：系列名嵌套在内层的多层嵌套Map，且系列数不超过3
 * 多层Map结构均为 LinkedHashMap
 * 处理逻辑为：
 * 1、最外层key转化为最内层key，多层Map结构不变
 * 2、每个系列的value只取输入的前三系列Map
 */
public class ChartDataServiceHelper {
    private static final int MAX_SIZE = 3;

    /**
     * <pre>  转换结构
     *  input: Map<系列名段1, Map<数据行名, 数值>>
     * output: Map<数据行名, Map<系列名段1, 数值>>
     * </pre>
     */
    public static Map<String, LinkedHashMap<String, Number>> transformAxisData(Map<String, LinkedHashMap<String, Number>> sourceData) {
        // Null or empty input returns an immutable empty map, so callers must not add entries to
        // the result.
        if (MapUtils.isEmpty(sourceData)) {
            return Collections.emptyMap();
        }

        Map<String, LinkedHashMap<String, Number>> transformChartData = Maps.newLinkedHashMapWithExpectedSize(12);
        // Example from main: A{m:120, n:10} and B{m:140, n:110} become m{A:120, B:140} and n{A:10,
        // B:110}. Each inner key's map is created when that key is first seen, and later outer
        // keys are appended to it.
        for (Map.Entry<String, LinkedHashMap<String, Number>> hashMapEntry : sourceData.entrySet()) {
            String outerKey = hashMapEntry.getKey();
            LinkedHashMap<String, Number> valueMap = hashMapEntry.getValue();
            for (Map.Entry<String, Number> numberEntry : valueMap.entrySet()) {
                String innerKey = numberEntry.getKey();
                Number innerValue = numberEntry.getValue();
                if (!transformChartData.containsKey(innerKey)) {
                    transformChartData.put(innerKey, new LinkedHashMap<>(12));
                }
                transformChartData.get(innerKey).put(outerKey, innerValue);
            }
        }
        return transformChartData;
    }

    /**
     * 生成最多三个系列
     */
    public static Map<String, LinkedHashMap<String, Number>> buildLimitedSeriesData(Map<String, LinkedHashMap<String, Number>> sourceData) {
        // Keeps the first MAX_SIZE entries in iteration order and puts the same inner map objects
        // into the result, so changes to them show in both maps. An input with fewer than three
        // entries is kept whole.
        Map<String, LinkedHashMap<String, Number>> limitedSeriesChartData = Maps.newLinkedHashMapWithExpectedSize(3);
        int count = 0;
        for (Map.Entry<String, LinkedHashMap<String, Number>> outerMap : sourceData.entrySet()) {
            if (count >= MAX_SIZE) {
                break;
            }
            limitedSeriesChartData.put(outerMap.getKey(), outerMap.getValue());
            count++;
        }
        return limitedSeriesChartData;
    }

    public static void main(String[] args) {
        Map<String, LinkedHashMap<String, Number>> data = new LinkedHashMap<>(2);
        LinkedHashMap<String, Number> innerMap1 = new LinkedHashMap<>();
        innerMap1.put("m", 120);
        innerMap1.put("n", 10);
        innerMap1.put("w", 20);
        innerMap1.put("x", 220);

        LinkedHashMap<String, Number> innerMap2 = new LinkedHashMap<>();
        innerMap2.put("m", 140);
        innerMap2.put("n", 110);
        innerMap2.put("w", 50);
        innerMap2.put("x", 280);
        data.put("A", innerMap1);
        data.put("B", innerMap2);

        System.out.println("====> " + data);
        Map<String, LinkedHashMap<String, Number>> transform = transformAxisData(data);
        System.out.println("====> " + transform);
        Map<String, LinkedHashMap<String, Number>> limitedSeriesData = buildLimitedSeriesData(transform);
        System.out.println("====> " + limitedSeriesData);
    }


}
