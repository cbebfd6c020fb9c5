package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.scheme.Dimension;

public class AdjustOperationHelper {

    public static List<String> batchGetNumbers(String entityNumber, List<DynamicObject> adjustments) {
        // One number per object (same order), from the entity's numbering rule.
        List<String> numbers = new java.util.ArrayList<>(adjustments == null ? 0 : adjustments.size());
        if (adjustments == null) {
            return numbers;
        }
        for (DynamicObject obj : adjustments) {
            String[] batch = kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getBatchNumber(entityNumber, obj, null, 1);
            numbers.add(batch == null || batch.length == 0 ? null : batch[0]);
        }
        return numbers;
    }

    public static DynamicObject copyDynamicObject(DynamicObject row, boolean keepPk) {
        // A full copy of the object (entries included); its primary key is kept only when keepPk.
        return row == null ? null : (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(row, false, !keepPk);
    }

    /**
     * Fills the cube organisation (olaporg) of an adjustment entry row: the number of its organisation;
     * under a process that belongs to an organisation relation, the cube number of the relation
     * ("merge_child": the row's merge organisation and its direct child on the way to the row's organisation).
     */
    public static void fillAdjustDataOfOlapOrg(String modelNum, String processNumber, DynamicObject adjustData) {
        fillAdjustDataOfOlapOrg(modelNum, adjustData, kd.fi.bcm.common.OrgRelaProcessMembPool.isRelaProcess(processNumber));
    }

    public static void fillAdjustDataOfOlapOrg(String modelNum, DynamicObject adjustData, boolean isMerge) {
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelNum, memberIdOf(adjustData.get("entity")));
        if (org == null || org == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        String olapOrg = org.getNumber();
        long mergeId = adjustData.containsProperty("merge") ? memberIdOf(adjustData.get("merge")) : 0L;
        if (isMerge && mergeId != 0L && mergeId != org.getId()) {
            kd.fi.bcm.common.cache.IDNumberTreeNode merge = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelNum, mergeId);
            if (merge != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                String child = kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper.getParentDirectChild(merge.getNumber(), org.getLongNumber());
                olapOrg = kd.fi.bcm.business.dimension.helper.OlapPresetHelper.getDeriveNum(merge.getNumber() + "!" + child);
            }
        }
        adjustData.set("olaporg", olapOrg);
    }

    /** Numbers the data rows of an adjustment made in code in their order (dseq, seq, showseq) and gives each its cube organisation. */
    public static void numberDataRows(String modelNum, String processNumber, List<DynamicObject> rows) {
        int seqLength = Math.max(2, Integer.toString(rows.size()).length());
        for (int seq = 1; seq <= rows.size(); seq++) {
            DynamicObject row = rows.get(seq - 1);
            row.set("dseq", String.format("%0" + seqLength + "d", seq));
            row.set("seq", seq);
            row.set("showseq", seq);
            fillAdjustDataOfOlapOrg(modelNum, processNumber, row);
        }
    }

    /** Sets a data row's debit and credit, and its amount in the direction of its account. */
    public static void setRowAmount(DynamicObject row, long accountId, BigDecimal debit, BigDecimal credit) {
        row.set("debit", debit);
        row.set("credit", credit);
        row.set("summoney", kd.fi.bcm.business.check.helper.CheckRecordHelper.isDc(row.getLong("model"), accountId) ? debit.subtract(credit)
                : credit.subtract(debit));
    }

    /**
     * Closes the data rows of an adjustment made in code: the balancing row takes the others' balance (and is dropped
     * when it is 0), and the rows are numbered; none are left when only the balancing row would be.
     */
    public static List<DynamicObject> closeDataRows(String modelNum, String processNumber, List<DynamicObject> rows,
            DynamicObject balanceRow, BigDecimal balance) {
        if (balanceRow != null) {
            if (balance.signum() == 0) {
                rows.remove(balanceRow);
            } else {
                setRowAmount(balanceRow, balanceRow.getLong("account"), balance.signum() < 0 ? balance.negate() : BigDecimal.ZERO,
                        balance.signum() > 0 ? balance : BigDecimal.ZERO);
            }
        }
        if (rows.isEmpty() || rows.size() == 1 && rows.get(0) == balanceRow) {
            return new java.util.ArrayList<>(0);
        }
        numberDataRows(modelNum, processNumber, rows);
        return rows;
    }

    /**
     * A new adjustment made in code (bcm_rptadjust) of the organisation in the model's scenario, year, period and process:
     * temporarily saved, of the given source, in one currency, its update cycle the basic information page's default (0); the
     * caller names it and then stamps it.
     */
    public static DynamicObject newTempSavedAdjustment(long modelId, long scenarioId, long yearId, long periodId, long orgId,
            String processNumber, kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum sourceType) {
        DynamicObject entry = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        entry.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        entry.set("model", modelId);
        entry.set("scenario", scenarioId);
        entry.set("year", yearId);
        entry.set("period", periodId);
        entry.set("entity", orgId);
        entry.set("belongorg", orgId);
        entry.set("process", processNumber);
        entry.set("status", kd.fi.bcm.common.enums.RptAdjustStatusEnum.TEMPSAVE.status());
        entry.set("sourcetype", String.valueOf(sourceType.getValue()));
        entry.set("multiplecurrency", "0");
        entry.set("updatecycle", "0");
        return entry;
    }

    /** Stamps a new adjustment made in code (bcm_rptadjust) with its maker, the time and its next number. */
    public static void stampNewAdjustment(DynamicObject adjustment) {
        Long userId = Long.valueOf(kd.bos.context.RequestContext.get().getUserId());
        java.util.Date now = new java.util.Date();
        adjustment.set("creator", userId);
        adjustment.set("createtime", now);
        adjustment.set("modifier", userId);
        adjustment.set("modifytime", now);
        adjustment.set("number", batchGetNumbers("bcm_rptadjust", java.util.Collections.singletonList(adjustment)).get(0));
    }

    /** The id a member field holds (a member reference, an id or its text); 0 when none. */
    public static long memberIdOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || !value.toString().trim().matches("-?\\d+") ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * The dimensions whose members turn the sign of an entry's amount when a group is balanced: the
     * model's Account and ChangeType (their members carry a debit or credit direction, drcrdirect).
     */
    public static List<Dimension> getUseBalanceDims(long modelId) {
        List<Dimension> dims = new java.util.ArrayList<>(2);
        for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "in", new String[]{"Account", "ChangeType"})}, "dseq")) {
            dims.add(new Dimension(dim));
        }
        return dims;
    }

    /**
     * Whether an entry's amount (debit less credit) counts negated when its group is balanced: each member
     * of the row (dimension number -> member id) with the credit direction (drcrdirect "2") turns the sign once.
     */
    public static boolean isRedirectNegate(long modelId, Map<String,Long> rowDimData) {
        boolean negate = false;
        if (rowDimData == null) {
            return false;
        }
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        for (Map.Entry<String, Long> member : rowDimData.entrySet()) {
            String entityName = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, member.getKey());
            if (entityName == null || member.getValue() == null) {
                continue;
            }
            Object direction = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, entityName, member.getValue()).getProperty("drcrdirect");
            if (kd.fi.bcm.common.enums.DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.getOIndex().equals(direction == null ? null : direction.toString())) {
                negate = !negate;
            }
        }
        return negate;
    }

    /**
     * Puts the amounts of an imported entry row (and its account) into the money node, in place of what an
     * earlier row left there: the input reader then resolves the node's debit, credit and sum.
     */
    public static void resetMoneyNode(long modelId, String accNum, ConvertMoneyNode convertMoneyNode, BigDecimal credit, BigDecimal debit, BigDecimal summoney) {
        resetMoneyNode(modelId, accNum, (CurrencyMoneyNode) convertMoneyNode, credit, debit, summoney);
    }

    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode moneyNode, BigDecimal credit, BigDecimal debit, BigDecimal summoney) {
        moneyNode.setAccNum(accNum);
        moneyNode.setCredit(credit);
        moneyNode.setDebit(debit);
        moneyNode.setSummoney(summoney);
        moneyNode.setIschanged(true);
    }

    /**
     * Replaces the "related organisation" variable (RelateEntity) that an entry row names as its MyCompany
     * member by the MyCompany member numbered as the row's organisation; other members stay.
     */
    public static void transformMyCompanyVars(String modelNum, DynamicObject adjustData) {
        long myCompanyId = memberIdOf(adjustData.get("mycompany"));
        if (myCompanyId == 0L) {
            return;
        }
        String entityName = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, kd.fi.bcm.common.enums.DimTypesEnum.MYCOMPANY.getNumber());
        kd.fi.bcm.common.cache.IDNumberTreeNode myCompany = entityName == null ? kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode
                : kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, entityName, myCompanyId);
        if (!kd.fi.bcm.common.enums.dimension.SystemVarsEnum.RELATE_ENTITY.getNumber().equals(myCompany.getNumber())) {
            return;
        }
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelNum, memberIdOf(adjustData.get("entity")));
        kd.fi.bcm.common.cache.IDNumberTreeNode company = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum,
                kd.fi.bcm.common.enums.DimTypesEnum.MYCOMPANY.getNumber(), org.getNumber());
        if (company != null && company != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            adjustData.set("mycompany", company.getId());
        }
    }
}
