package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public class CheckRecordHelper {

    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject newObj, DynamicObject elimDynaObj, EntrySourceEnum entrySourceEnum, ICheckContext ctx) {
        // The data rows (bcm_rptadjustdata) of the elimination entry elimDynaObj: one row, in one group, for each row of
        // the confirmed check record newObj with an elimination amount, taking its organisations, account (the debit
        // or else the credit account), change type, audit trail and user-defined dimensions, its elimination amounts as
        // debit and credit and, as the row's net amount, their difference by the account's direction; the row names
        // the check record row (checkrecordentry) and the entry is marked as made from the source entrySourceEnum.
        long modelId = ctx.getModel().p1;
        elimDynaObj.set("entrysource", String.valueOf(entrySourceEnum.getValue()));
        DynamicObjectCollection rows = new DynamicObjectCollection(
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(), null);
        java.util.List<DynamicObject> eliminated = new ArrayList<>(8);
        for (DynamicObject entry : newObj.getDynamicObjectCollection("entryentity")) {
            if (amountOf(entry, "entrydebelimval").signum() != 0 || amountOf(entry, "entrycreelimval").signum() != 0) {
                eliminated.add(entry);
            }
        }
        Object process = newObj.get("process");
        String processNumber = process instanceof DynamicObject ? ((DynamicObject) process).getString("number") : elimDynaObj.getString("process");
        int seqLength = Math.max(2, Integer.toString(eliminated.size()).length());
        int seq = 0;
        for (DynamicObject entry : eliminated) {
            DynamicObject row = rows.addNew();
            row.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            row.set("model", modelId);
            row.set("adjust", elimDynaObj.getLong("id"));
            row.set("scenario", elimDynaObj.get("scenario"));
            row.set("year", elimDynaObj.get("year"));
            row.set("period", elimDynaObj.get("period"));
            row.set("process", idOf(process));
            row.set("currency", idOf(newObj.get("currency")));
            row.set("merge", elimDynaObj.get("entity"));
            row.set("entity", idOf(entry.get("entryorg")));
            row.set("internalcompany", idOf(entry.get("entrycompany")));
            row.set("mycompany", idOf(entry.get("entrymycompany")));
            long accountId = idOf(entry.get("entrydebitaccout")) != 0L ? idOf(entry.get("entrydebitaccout")) : idOf(entry.get("entrycreditaccout"));
            row.set("account", accountId);
            row.set("changetype", idOf(entry.get("entrychangetype")));
            row.set("audittrail", idOf(entry.get("entryaudittrail")));
            for (String dimField : kd.fi.bcm.common.CheckConstant.PRESET_DIMFIELDS) {
                if (entry.containsProperty("entry" + dimField) && entry.get("entry" + dimField) != null) {
                    row.set(dimField, idOf(entry.get("entry" + dimField)));
                }
            }
            java.math.BigDecimal debit = amountOf(entry, "entrydebelimval");
            java.math.BigDecimal credit = amountOf(entry, "entrycreelimval");
            row.set("debit", debit);
            row.set("credit", credit);
            row.set("summoney", isDc(modelId, accountId) ? debit.subtract(credit) : credit.subtract(debit));
            row.set("groupnum", "G1");
            seq++;
            row.set("dseq", String.format("%0" + seqLength + "d", seq));
            row.set("seq", seq);
            row.set("showseq", seq);
            row.set("entrysource", entrySourceEnum.getValue());
            row.set("ischanged", "0");
            row.set("isdefaultcurrency", 1);
            row.set("checkrecordentry", entry.getLong("id"));
            row.set("description", newObj.getString("number"));
            kd.fi.bcm.business.adjust.util.AdjustOperationHelper.fillAdjustDataOfOlapOrg(ctx.getModel().p2, processNumber, row);
        }
        return rows;
    }

    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, DynamicObject newObj) {
        // The elimination entry (bcm_rptadjust) of the confirmed check record newObj, held with a new id until the
        // caller saves it: in the model, scenario, year and period of the check, for the record's organisation and
        // process (its number), in the record's currency, naming the record (checkrecord); numbered by the entry's
        // numbering rule, unsaved (temporary) like the entries the adjustment operations make.
        kd.fi.bcm.business.check.CheckParam param = ctx.getCheckParam();
        DynamicObject elim = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elim.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        elim.set("model", ctx.getModel().p1);
        elim.set("scenario", param.getScene().p1);
        elim.set("year", param.getYear().p1);
        elim.set("period", param.getPeriod().p1);
        elim.set("entity", idOf(newObj.get("entity")));
        elim.set("belongorg", idOf(newObj.get("entity")));
        Object process = newObj.get("process");
        elim.set("process", process instanceof DynamicObject ? ((DynamicObject) process).getString("number") : process == null ? null : process.toString());
        elim.set("cvtbeforecurrency", idOf(newObj.get("currency")));
        elim.set("checkrecord", newObj.getLong("id"));
        elim.set("name", newObj.getString("number"));
        elim.set("status", kd.fi.bcm.common.enums.RptAdjustStatusEnum.TEMPSAVE.status());
        elim.set("sourcetype", "0");
        elim.set("multiplecurrency", "0");
        kd.fi.bcm.business.adjust.util.AdjustOperationHelper.stampNewAdjustment(elim);
        return elim;
    }

    public static boolean isDc(long modelId, long accountId) {
        // Whether the account (id) of the model has the debit-plus/credit-minus balance direction.
        kd.fi.bcm.common.cache.IDNumberTreeNode account = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId);
        if (account == null || account == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        return kd.fi.bcm.common.enums.DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(String.valueOf(account.getProperty("drcrdirect")));
    }

    public static void resetAdjustBalance(Long modelId, ArrayList<DynamicObject> eliminations, DynamicObjectCollection elimDataDynaObj) {
        // Each elimination entry of the model modelId is balanced (balancetype) when, in each group of its data rows
        // elimDataDynaObj, the debit amounts sum to the credit amounts, and unbalanced otherwise.
        for (DynamicObject elimination : eliminations) {
            java.util.Map<String, java.math.BigDecimal> difference = new java.util.LinkedHashMap<>(4);
            for (DynamicObject row : elimDataDynaObj) {
                if (idOf(row.get("model")) == modelId.longValue() && idOf(row.get("adjust")) == elimination.getLong("id")) {
                    difference.merge(String.valueOf(row.getString("groupnum")), amountOf(row, "debit").subtract(amountOf(row, "credit")),
                            java.math.BigDecimal::add);
                }
            }
            boolean balanced = difference.values().stream().allMatch(value -> value.signum() == 0);
            elimination.set("balancetype", String.valueOf((balanced ? kd.fi.bcm.common.enums.BalanceTypeEnum.BALANCE
                    : kd.fi.bcm.common.enums.BalanceTypeEnum.UNBALANCE).getIndex()));
        }
    }

    public static void saveAdjustMapping(DynamicObjectCollection elimDataDynaObj) {
        // The link (bcm_linkadjust_mapping, business type check record) of each saved elimination data row of
        // elimDataDynaObj to the check record row it was made from (linkid), which the check record's page follows
        // to open the entry.
        java.util.List<DynamicObject> mappings = new ArrayList<>(elimDataDynaObj.size());
        for (DynamicObject row : elimDataDynaObj) {
            if (row.getLong("checkrecordentry") == 0L) {
                continue;
            }
            DynamicObject mapping = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            mapping.set("model", row.get("model"));
            mapping.set("scenario", row.get("scenario"));
            mapping.set("year", row.get("year"));
            mapping.set("period", row.get("period"));
            mapping.set("biztype", kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum.CHECK_RECORD.getBizType());
            mapping.set("elim", row.get("adjust"));
            mapping.set("elimentry", row.getLong("id"));
            mapping.set("linkid", row.getLong("checkrecordentry"));
            mappings.add(mapping);
        }
        if (!mappings.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        }
    }

    /** The amount a field of the row holds; zero when empty. */
    private static java.math.BigDecimal amountOf(DynamicObject row, String field) {
        java.math.BigDecimal amount = row.containsProperty(field) ? row.getBigDecimal(field) : null;
        return amount == null ? java.math.BigDecimal.ZERO : amount;
    }

    private static long idOf(Object value) {
        return kd.fi.bcm.business.adjust.util.AdjustOperationHelper.memberIdOf(value);
    }

    public static DynamicObject toCheckDynamicObject(DynamicObject storedRecord, DynamicObjectCollection gridRows) {
        // The check record rebuilt from the stored record storedRecord (head fields, same primary key) and the grid rows
        // gridRows, which replace its entry rows, as the difference processing page's confirm keeps it; a grid row keeps
        // the fields of its stored row (same row id) that the grid does not show (its process, scenario, year, period).
        DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(storedRecord.getDataEntityType().getName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : storedRecord.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!"entryentity".equals(name)) {
                record.set(name, storedRecord.get(name));
            }
        }
        // the confirm keeps the record confirmed
        record.set("status", "2");
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        if (gridRows != null) {
            for (DynamicObject row : gridRows) {
                DynamicObject entry = entries.addNew();
                for (DynamicObject stored : storedRecord.getDynamicObjectCollection("entryentity")) {
                    if (stored.getPkValue() != null && stored.getPkValue().equals(row.getPkValue())) {
                        for (kd.bos.dataentity.metadata.IDataEntityProperty property : stored.getDataEntityType().getProperties()) {
                            if (!row.containsProperty(property.getName())) {
                                entry.set(property.getName(), stored.get(property.getName()));
                            }
                        }
                    }
                }
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                    entry.set(property.getName(), row.get(property.getName()));
                }
            }
        }
        return record;
    }
}
