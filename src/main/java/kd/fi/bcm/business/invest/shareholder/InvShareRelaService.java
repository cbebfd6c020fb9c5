package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.Map;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

import kd.fi.bcm.common.util.QFBuilder;

public class InvShareRelaService {

    /** The shareholding rows of the model that belong to the share case (each case sees only its own data). */
    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("sharecase", "=", shareCaseId);
        return qf;
    }

    /** The shareholding rows (bcm_invsharerela) matching the filters, with the given fields. */
    public static kd.bos.dataentity.entity.DynamicObject[] loadInvShareRela(String selectProperties, QFBuilder qfBuilder) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_invsharerela", selectProperties, qfBuilder.toArray());
    }

    public static String getShareholderNumber(DynamicObject upLoadData) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:311
        return null;
    }

    /**
     * Groups the shareholding rows by investment date (yyyy-MM-dd) and hands each group (date to
     * its rows) with a calculator to the checker.
     */
    public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> rows,
            BiConsumer<Map<String, List<DynamicObject>>, ShareScaleCalculator> checker) {
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
        Map<String, List<DynamicObject>> byDate = new java.util.LinkedHashMap<>();
        for (DynamicObject row : rows) {
            java.util.Date d = row.getDate("investdate");
            byDate.computeIfAbsent(d == null ? "" : fmt.format(d), k -> new java.util.ArrayList<>()).add(row);
        }
        for (Map.Entry<String, List<DynamicObject>> e : byDate.entrySet()) {
            checker.accept(java.util.Collections.singletonMap(e.getKey(), e.getValue()), new ShareScaleCalculator());
        }
    }

    /** Sums of one group of shareholding rows: controlling shareholders (iscontrol) and share scales (sharescale). */
    public static class ShareScaleCalculator {

        public int controlSum(List<DynamicObject> rows) {
            int n = 0;
            for (DynamicObject r : rows) {
                if (r.getDataEntityType().getProperty("iscontrol") != null && r.getBoolean("iscontrol")) {
                    n++;
                }
            }
            return n;
        }

        public BigDecimal shareScaleSum(List<DynamicObject> rows) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject r : rows) {
                BigDecimal v = r.getBigDecimal("sharescale");
                if (v != null) {
                    sum = sum.add(v);
                }
            }
            return sum;
        }
    }

    /** Hands the number of controlling shareholders and the total share scale of the group to the two checks. */
    public static void buildControlSumAndShareScaleSumThenCheck(Map<String, List<DynamicObject>> group,
            ShareScaleCalculator calculator, IntConsumer controlCheck, Consumer<BigDecimal> shareScaleCheck) {
        for (List<DynamicObject> rows : group.values()) {
            controlCheck.accept(calculator.controlSum(rows));
            shareScaleCheck.accept(calculator.shareScaleSum(rows));
        }
    }

    /** The investment date of the group. */
    public static String getCheckingDate(Map<String, List<DynamicObject>> group) {
        return group.isEmpty() ? "" : group.keySet().iterator().next();
    }

    public static void calculateChangeScale(List<DynamicObject> relations) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:371
    }


}
