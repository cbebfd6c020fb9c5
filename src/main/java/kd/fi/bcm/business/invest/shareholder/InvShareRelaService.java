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

    /** The shareholder (investing unit) number of the shareholding row. */
    public static String getShareholderNumber(DynamicObject upLoadData) {
        return shareholderKey(upLoadData);
    }

    /**
     * Groups the shareholding rows by investment date (yyyy-MM-dd) and hands each group (shareholder
     * number to its row; a later row of the same shareholder replaces the earlier one) with a
     * calculator to the checker.
     */
    public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> rows,
            BiConsumer<Map<String, DynamicObject>, ShareScaleCalculator> checker) {
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
        Map<String, Map<String, DynamicObject>> byDate = new java.util.LinkedHashMap<>();
        for (DynamicObject row : rows) {
            java.util.Date d = row.getDate("investdate");
            byDate.computeIfAbsent(d == null ? "" : fmt.format(d), k -> new java.util.LinkedHashMap<>())
                    .put(shareholderKey(row), row);
        }
        for (Map<String, DynamicObject> group : byDate.values()) {
            checker.accept(group, new ShareScaleCalculator());
        }
    }

    /** The shareholder number of the row (its shareholder id, or the row itself, when the number is not loaded). */
    private static String shareholderKey(DynamicObject row) {
        Object holder = row.get("shareholder");
        if (holder instanceof DynamicObject) {
            DynamicObject h = (DynamicObject) holder;
            Object number = h.getDataEntityType().getProperty("number") != null ? h.get("number") : null;
            return number != null ? number.toString() : String.valueOf(h.getPkValue());
        }
        return holder != null ? holder.toString() : String.valueOf(System.identityHashCode(row));
    }

    /** Sums of one group of shareholding rows: controlling shareholders (iscontrol) and share scales (sharescale). */
    public static class ShareScaleCalculator {

        public int controlSum(java.util.Collection<DynamicObject> rows) {
            int n = 0;
            for (DynamicObject r : rows) {
                if (r.getDataEntityType().getProperty("iscontrol") != null && r.getBoolean("iscontrol")) {
                    n++;
                }
            }
            return n;
        }

        public BigDecimal shareScaleSum(java.util.Collection<DynamicObject> rows) {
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
    public static void buildControlSumAndShareScaleSumThenCheck(Map<String, DynamicObject> group,
            ShareScaleCalculator calculator, IntConsumer controlCheck, Consumer<BigDecimal> shareScaleCheck) {
        controlCheck.accept(calculator.controlSum(group.values()));
        shareScaleCheck.accept(calculator.shareScaleSum(group.values()));
    }

    /** The investment date (yyyy-MM-dd) of the group. */
    public static String getCheckingDate(Map<String, DynamicObject> group) {
        if (group.isEmpty()) {
            return "";
        }
        java.util.Date d = group.values().iterator().next().getDate("investdate");
        return d == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /**
     * Sets each row's change of share scale (changescale): per investee company and shareholder, in
     * investment date order, its share scale less the one before (the first row's whole scale).
     */
    public static void calculateChangeScale(List<DynamicObject> relations) {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        java.util.Map<String, List<DynamicObject>> groups = new java.util.LinkedHashMap<>();
        for (DynamicObject row : relations) {
            Object investee = row.get("investeecompany");
            String investeeKey = investee instanceof DynamicObject ? String.valueOf(((DynamicObject) investee).getPkValue()) : String.valueOf(investee);
            groups.computeIfAbsent(investeeKey + "|" + shareholderKey(row), k -> new java.util.ArrayList<>()).add(row);
        }
        for (List<DynamicObject> rows : groups.values()) {
            rows.sort(java.util.Comparator.comparing(r -> r.getDate("investdate"),
                    java.util.Comparator.nullsFirst(java.util.Comparator.<java.util.Date>naturalOrder())));
            BigDecimal previous = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                BigDecimal scale = row.getBigDecimal("sharescale") == null ? BigDecimal.ZERO : row.getBigDecimal("sharescale");
                if (row.getDataEntityType().getProperty("changescale") != null) {
                    row.set("changescale", scale.subtract(previous));
                }
                previous = scale;
            }
        }
    }


}
