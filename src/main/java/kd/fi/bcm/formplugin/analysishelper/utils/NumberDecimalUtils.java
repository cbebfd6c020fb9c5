/*
 * Scales analysis values to a display unit given as a power-of-ten exponent in text, and builds
 * the matching unit label. valDecimalFormatter rewrites the caller's data map in place, so later
 * readers of the same map see scaled values.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.common.Pair;

public class NumberDecimalUtils {
    /**
     * 数据单位转化
     * 将原始金额单位转化为展示的金额单位，并替换数据集合Map,Pair 第二个变量
     */
    public static void valDecimalFormatter(Object sourceData, String unitInfo) {
        BigDecimal unit = getUnitSize(unitInfo);
        if (Objects.isNull(unit)) {
            return;
        }
        // Each list is replaced by a new list of new pairs and put back under its existing key.
        // That replaces only the value, so the iteration is not disturbed.
        Map<String, List<Pair<String, BigDecimal>>> dataMap = (Map<String, List<Pair<String, BigDecimal>>>) sourceData;
        for (Map.Entry<String, List<Pair<String, BigDecimal>>> outerMap : dataMap.entrySet()) {
            List<Pair<String, BigDecimal>> pairList = outerMap.getValue();
            List<Pair<String, BigDecimal>> newPairList = Lists.newArrayListWithExpectedSize(pairList.size());

            for (Pair<String, BigDecimal> pair : pairList) {
                // Division by a power of ten always terminates, so divide without a scale does not
                // throw; for example 12345 with unit "3" becomes 12.345. Zero is kept as
                // BigDecimal.ZERO.
                BigDecimal newVal = BigDecimal.ZERO.compareTo(pair.p2) == 0 ? BigDecimal.ZERO : pair.p2.divide(unit);
                newPairList.add(Pair.onePair(pair.p1, newVal));
            }

            dataMap.put(outerMap.getKey(), newPairList);
        }


    }


    private static BigDecimal getUnitSize(String unitInfo) {
        BigDecimal unit;
        // Empty text or "0" means no scaling. Text that is not an integer throws
        // NumberFormatException, and a negative exponent makes pow throw ArithmeticException.
        if (StringUtils.isEmpty(unitInfo) || Integer.parseInt(unitInfo) == 0) {
            // 默认原始系统金额单位展示
            return null;
        } else {
            unit = BigDecimal.TEN.pow(Integer.parseInt(unitInfo));
        }
        return unit;
    }

    public static String getDisplayUnit(String unitInfo) {
        // 有取到金额单位数据就显示，否则不显示
        if (StringUtils.isEmpty(unitInfo) || Integer.parseInt(unitInfo) == 0) {
            return "";
        } else {
            String unitName = "";
            int dataUnit = Integer.parseInt(unitInfo);
            // Only the exponents 3, 4, 6, 7, 8 and 10 have a unit name. Any other non-zero value
            // still returns the label pattern, filled with an empty name.
            switch (dataUnit) {
                case (3):
                    unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin");
                    break;
                case (4):
                    unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin");
                    break;
                case (6):
                    unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin");
                    break;
                case (7):
                    unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin");
                    break;
                case (8):
                    unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin");
                    break;
                case (10):
                    unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin");
                    break;
                default:
                    break;
            }
            return String.format(ResManager.loadKDString("单位：%s", "AbstractMultiReportPlugin_2024", "fi-bcm-formplugin"), unitName);
        }
    }


}
