package kd.fi.bcm.business.adjust.check;

import java.util.List;
import java.util.Set;

public class AdjustCheckServiceHelper {

    /**
     * Writes the entry rows of the adjustments (eliminations a check made, fromSystem, or others) into the cube:
     * each row's cell is its scenario, year and period, its process (the row's, else the adjustment's), its cube
     * organisation (olaporg, else its organisation) and the members of its other dimensions; a cell takes the sum
     * (debit less credit where no sum is kept) of every row of the period's adjustments that are not only
     * temporarily saved and fall in it, so writing again does not count twice.
     */
    public static void doSysToMdd(Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> elimDynaPks, boolean fromSystem) {
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        kd.bos.orm.query.QFilter ofPeriod = new kd.bos.orm.query.QFilter("model", "=", modelId).and(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId))
                .and(new kd.bos.orm.query.QFilter("year", "=", yearId)).and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        java.util.Map<Long, String> processes = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject adjust : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjust", "id,process,status", ofPeriod.toArray())) {
            if (elimDynaPks.contains(adjust.getLong("id")) || !"A".equals(adjust.getString("status"))) {
                String process = adjust.getString("process");
                processes.put(adjust.getLong("id"), process == null ? null : process.split(";")[0]);
            }
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> dims = new java.util.ArrayList<>(kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension",
                "number,membermodel,fieldmapped", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray()));
        java.util.Map<String, String> fixed = new java.util.LinkedHashMap<>(4);
        fixed.put("Scenario", kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber());
        fixed.put("Year", kd.fi.bcm.common.cache.MemberReader.findFyMemberById(modelNum, yearId).getNumber());
        fixed.put("Period", kd.fi.bcm.common.cache.MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
        java.util.Map<java.util.Map<String, String>, java.math.BigDecimal> cells = new java.util.LinkedHashMap<>(16);
        java.util.Set<java.util.Map<String, String>> touched = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_rptadjustdata", "*",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("adjust", "in", processes.keySet())})) {
            long adjustId = idOf(row.get("adjust"));
            java.util.Map<String, String> cell = new java.util.LinkedHashMap<>(fixed);
            for (kd.bos.dataentity.entity.DynamicObject dim : dims) {
                String number = dim.getString("number");
                if (cell.containsKey(number)) {
                    continue;
                }
                String field = "bcm_userdefinedmembertree".equals(dim.getString("membermodel")) && !kd.bos.dataentity.utils.StringUtils.isEmpty(dim.getString("fieldmapped"))
                        ? dim.getString("fieldmapped") : number.toLowerCase(java.util.Locale.ENGLISH);
                long memberId = row.containsProperty(field) ? idOf(row.get(field)) : 0L;
                if (memberId != 0L) {
                    kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, dim.getString("membermodel"), memberId);
                    if (member != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                        cell.put(number, member.getNumber());
                    }
                }
            }
            if (!cell.containsKey("Process") && processes.get(adjustId) != null) {
                cell.put("Process", processes.get(adjustId));
            }
            String olapOrg = row.containsProperty("olaporg") ? row.getString("olaporg") : null;
            if (olapOrg != null && !olapOrg.trim().isEmpty()) {
                cell.put("Entity", olapOrg);
            }
            java.math.BigDecimal amount = row.getBigDecimal("summoney");
            if (amount == null || (amount.signum() == 0 && row.getBigDecimal("debit") != null)) {
                amount = kd.fi.bcm.common.adjust.AdjustOperationUtils.handleSummoney(row.getBigDecimal("debit"), row.getBigDecimal("credit"));
            }
            cells.merge(cell, amount, java.math.BigDecimal::add);
            if (elimDynaPks.contains(adjustId)) {
                touched.add(cell);
            }
        }
        for (java.util.Map.Entry<java.util.Map<String, String>, java.math.BigDecimal> cell : cells.entrySet()) {
            if (!touched.contains(cell.getKey())) {
                continue;
            }
            kd.fi.bcm.business.olap.OlapSaveBuilder save = new kd.fi.bcm.business.olap.OlapSaveBuilder(modelNum);
            save.setCrossDimensions(cell.getKey().keySet().toArray(new String[0]));
            save.setMeasures(new String[]{"FMONEY"});
            save.setCellSet(java.util.Collections.singletonList(kd.fi.bcm.common.Pair.onePair(cell.getKey().values().toArray(new String[0]), (Object) cell.getValue())));
            save.doSave();
        }
    }

    private static long idOf(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getLong("id");
        }
        return value == null || !value.toString().trim().matches("-?\\d+") ? 0L : Long.parseLong(value.toString().trim());
    }

    public static String getParentDirectChild(String number, String longNumber) {
        // The number of the merge organisation's (number number) direct child on the long-number path longNumber of an
        // organisation below it ("B" for merge "A" and "R!A!B!C"); the organisation's own number when not below it.
        if (longNumber == null) {
            return null;
        }
        String[] path = longNumber.split("!");
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(number)) {
                return path[i + 1];
            }
        }
        return path[path.length - 1];
    }

    public static List<Long> transfNum2Ids(String modelNumber, String dimNum, Set<String> numbers) {
        // The ids of the members (numbers) of the model's dimension; unknown numbers are left out.
        List<Long> ids = new java.util.ArrayList<>(numbers == null ? 0 : numbers.size());
        if (numbers == null) {
            return ids;
        }
        for (String number : numbers) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNum, number);
            if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
            }
        }
        return ids;
    }
}
