/*
 * Runs two jobs on check records: confirming chosen records by a difference mode, and rebuilding
 * the summary records of a period's check records. check sorts the chosen records by their
 * template and passes the rest to CheckSumHelper.confirm. It returns the template flags, keyed by
 * entity number. sumCheckRecord deletes the summaries and links its filter matches, then groups
 * the matching records by entity, template, own entity and opposite entity. For each group it
 * saves one summary, filled through sumRows, and then that summary's links.
 */
package kd.fi.bcm.business.check.helper;

import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckServiceHelper {

    public static CheckResult check(CheckContext checkContext, DiffModeEnum diffMode) {
        // The difference processing of the chosen check records (parameter option "checkRecordIds")
        // of one consolidation entity: each record whose template still exists and is enabled takes
        // the difference mode and is confirmed; the others are kept by entity number with the flag
        // -3 (no template) in the result's data.
        CheckParam param = checkContext.getCheckParam();
        // A value that is not a collection skips the query, so the result is a success with an
        // empty flag map.
        Object ids = param.get("checkRecordIds");
        CheckResult result = new CheckResult();
        java.util.Map<String, java.util.Set<Long>> flags = new java.util.HashMap<>(4);
        java.util.Set<Long> confirmed = new java.util.HashSet<>(8);
        if (ids instanceof java.util.Collection) {
            // An id with no stored record returns no row, so it gets neither a flag nor a
            // confirmation.
            for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checkrecord",
                    "id,entity.number,checktmpl.id,checktmpl.isenable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
                if (record.getLong("checktmpl.id") == 0L || !record.getBoolean("checktmpl.isenable")) {
                    // Flags are kept in a set per entity number, so several records of one entity
                    // without a template still give the single flag -3.
                    flags.computeIfAbsent(record.getString("entity.number"), k -> new java.util.HashSet<>(2)).add(-3L);
                } else {
                    confirmed.add(record.getLong("id"));
                }
            }
        }
        if (!confirmed.isEmpty()) {
            // confirm loads the records again and fails with its message when fewer load than were
            // asked for, for example when one was deleted after the query above. Records not
            // waiting (status 1) are skipped there, not failed.
            CheckResult audited = kd.fi.bcm.business.check.sum.CheckSumHelper.confirm(confirmed, diffMode);
            if (!audited.getSuccess()) {
                result.setErrorCode("fail");
                result.setMessage(audited.getMessage());
                // On failure only the error code and message are returned, not the flags.
                return result;
            }
        }
        result.setSuccess(true);
        // The data is the flag map; the counts that confirm returns are dropped.
        result.setData(flags);
        return result;
    }

    public static void sumCheckRecord(CheckParam checkParam) {
        // Sums the check records of each consolidation entity of the parameter (its model, scenario,
        // year, period and templates) by template, own and opposite entity into summary records
        // (bcm_checkrecordsum), each linked to the records it sums (bcm_checkrecord_link); the
        // entities' earlier summary records and links are replaced. One record stays automatic or
        // manual as it was; several are a sum, confirmed when all of them are.
        if (checkParam.getMergeEntityIds() == null || checkParam.getMergeEntityIds().isEmpty()) {
            // With no entity, nothing is deleted or summed.
            return;
        }
        long modelId = checkParam.getModel().p1;
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId)
                .and(new kd.bos.orm.query.QFilter("scene", "=", checkParam.getScene().p1))
                .and(new kd.bos.orm.query.QFilter("year", "=", checkParam.getYear().p1))
                .and(new kd.bos.orm.query.QFilter("period", "=", checkParam.getPeriod().p1))
                .and(new kd.bos.orm.query.QFilter("entity", "in", checkParam.getMergeEntityIds()));
        if (checkParam.getCheckTmpl() != null && checkParam.getCheckTmpl().p1 != null) {
            // When templates are given, this narrows both the deletion and the grouping below to
            // those templates.
            filter.and(new kd.bos.orm.query.QFilter("checktmpl", "in", checkParam.getCheckTmpl().p1));
        }
        // The query takes a copy of the filter, so the check record query below keeps its own.
        java.util.List<Object> oldSums = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys("bcm_checkrecordsum",
                new kd.bos.orm.query.QFilter[]{filter.copy()}, null, -1);
        if (!oldSums.isEmpty()) {
            // Links are deleted before the summaries they name, so none is left pointing at a
            // deleted summary.
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_checkrecord_link",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("checkrecordsum", "in", oldSums)});
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_checkrecordsum",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", oldSums)});
        }
        java.util.Map<String, java.util.List<kd.bos.dataentity.entity.DynamicObject>> groups = new java.util.LinkedHashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checkrecord",
                "id,entity,checktmpl,myentity,oppositeentity,process,currency,status,diffmode,isautoelim,createtype,"
                        + "myecmoney,opecmoney,mycvtmoney,opcvtmoney,cvtdifmoney", new kd.bos.orm.query.QFilter[]{filter})) {
            // For example, entity 10, template 20, own entity 30 and opposite entity 40 give the
            // key "10|20|30|40". Process and currency are not in the key, so a group takes them
            // from its first record. The linked map saves the groups in the order their first
            // records came.
            String key = record.getLong("entity") + "|" + record.getLong("checktmpl") + "|" + record.getLong("myentity") + "|"
                    + record.getLong("oppositeentity");
            groups.computeIfAbsent(key, k -> new java.util.ArrayList<>(4)).add(record);
        }
        String[] amounts = {"myecmoney", "opecmoney", "mycvtmoney", "opcvtmoney", "cvtdifmoney"};
        for (java.util.List<kd.bos.dataentity.entity.DynamicObject> records : groups.values()) {
            kd.bos.dataentity.entity.DynamicObject first = records.get(0);
            kd.bos.dataentity.entity.DynamicObject sum = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
            sum.set("model", modelId);
            sum.set("scene", checkParam.getScene().p1);
            sum.set("year", checkParam.getYear().p1);
            sum.set("period", checkParam.getPeriod().p1);
            // Every group holds at least one record, since a group is only made when a record is
            // added to it.
            for (String field : new String[]{"entity", "checktmpl", "myentity", "oppositeentity", "process", "currency", "createtype"}) {
                sum.set(field, first.get(field));
            }
            boolean allConfirmed = true;
            for (String amount : amounts) {
                java.math.BigDecimal total = java.math.BigDecimal.ZERO;
                for (kd.bos.dataentity.entity.DynamicObject record : records) {
                    // Empty amounts are skipped, so 100, empty and 50 sum to 150.
                    total = record.getBigDecimal(amount) == null ? total : total.add(record.getBigDecimal(amount));
                }
                sum.set(amount, total);
            }
            for (kd.bos.dataentity.entity.DynamicObject record : records) {
                // Any record not at status 2 leaves the summary at status 1.
                allConfirmed &= record.getInt("status") == 2;
            }
            // The rows are filled before the save, so they are stored together with the head.
            sumRows(sum, records);
            sum.set("status", allConfirmed ? 2 : 1);
            sum.set("isautoelim", records.size() > 1 ? kd.fi.bcm.common.enums.check.CheckSumStatusEnum.SUM.getValue()
                    : "1".equals(first.getString("isautoelim")) ? kd.fi.bcm.common.enums.check.CheckSumStatusEnum.AUTO.getValue()
                    : kd.fi.bcm.common.enums.check.CheckSumStatusEnum.MANUAL.getValue());
            // A sum of several records has no single mode, so it keeps none.
            sum.set("diffmode", records.size() > 1 ? null : first.get("diffmode"));
            sum.set("createtime", new java.util.Date());
            // The summary is saved on its own and before the links, since each link takes its
            // primary key.
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{sum});
            kd.bos.dataentity.entity.DynamicObject[] links = new kd.bos.dataentity.entity.DynamicObject[records.size()];
            for (int i = 0; i < links.length; i++) {
                links[i] = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord_link");
                links[i].set("model", modelId);
                links[i].set("checkrecordsum", sum.getPkValue());
                // One link is made for each summed record, in the group's order.
                links[i].set("checkrecord", records.get(i).getLong("id"));
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(links);
        }
    }

    private static void sumRows(kd.bos.dataentity.entity.DynamicObject sum, java.util.List<kd.bos.dataentity.entity.DynamicObject> records) {
        // A row of the summary record for each template row on each side (ismydata), its amount (entrycvtmoney) the sum
        // of the records' rows of that template row and side, taken as the records' amounts take them: the own side's
        // debit less credit (mycvtmoney), the opposite side's credit less debit (opcvtmoney).
        java.util.List<Long> ids = new java.util.ArrayList<>(records.size());
        records.forEach(record -> ids.add(record.getLong("id")));
        kd.bos.dataentity.entity.DynamicObjectCollection rows = sum.getDynamicObjectCollection("entryentity");
        java.util.Map<String, kd.bos.dataentity.entity.DynamicObject> byTemplateRow = new java.util.HashMap<>(8);
        // The query gives one row for each entry row of any of the records, ordered by entry
        // sequence. Rows of different records therefore interleave, and rows with the same
        // template row and side merge across records.
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checkrecord",
                "myentity,entryentity.entryorg,entryentity.checktmplentry,entryentity.entrydebit,entryentity.entrycredit",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)}, "entryentity.seq asc")) {
            // An entry row is on the own side when its organisation is the record's own entity;
            // any other organisation counts as the opposite side.
            boolean mine = row.getLong("entryentity.entryorg") == row.getLong("myentity");
            long templateRow = row.getLong("entryentity.checktmplentry");
            // The key looks like "true|501"; the first row with a new key adds the summary row.
            kd.bos.dataentity.entity.DynamicObject sumRow = byTemplateRow.computeIfAbsent(mine + "|" + templateRow, k -> {
                kd.bos.dataentity.entity.DynamicObject added = rows.addNew();
                // Summary rows are numbered from 1, in the order each template row and side first
                // appears.
                added.set("seq", rows.size());
                added.set("ismydata", mine);
                added.set("checktmplentry", templateRow);
                added.set("isdiffitem", false);
                added.set("entrycvtmoney", java.math.BigDecimal.ZERO);
                return added;
            });
            java.math.BigDecimal amount = row.getBigDecimal("entryentity.entrydebit").subtract(row.getBigDecimal("entryentity.entrycredit"));
            // The own side adds debit less credit, and the opposite side adds the negation of
            // that. For example, an opposite row with debit 30 and credit 100 adds 70.
            sumRow.set("entrycvtmoney", sumRow.getBigDecimal("entrycvtmoney").add(mine ? amount : amount.negate()));
        }
    }
}
