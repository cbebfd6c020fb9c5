package kd.fi.bcm.business.adjust.inputReader;

import java.util.Set;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

public class AdjustInputMemberReader {
    private AdjustOperationContext defaultctx;

    public AdjustInputMemberReader() {
        // An empty context that its user points at a model, scenario, year and period (the import does so a bill).
        this.defaultctx = new AdjustOperationContext(0L, 0L, 0L, 0L);
    }

    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        this.defaultctx = ctx;
    }

    public AdjustOperationContext getDefaultctx() {
        return defaultctx;
    }

    /**
     * Converts the amounts entered before conversion (the node's cvt-before node) into the node's currency and
     * each other currency of the node, at the node's rate (each other node's own), or where none is given (0 too, as
     * an import row's empty rate reads back; or a new one is asked for) at the period-end rate of the rate table for
     * the context's scenario, year and period, in the rate plan of the node's organisation (its Entity member).
     * A missing rate is told in the node's error message and leaves that currency's amounts as they are.
     */
    public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode moneyNode) {
        CurrencyMoneyNode before = moneyNode.getCvtBeforMoneyNode();
        if (before.getAccNum() == null) {
            before.setAccNum(moneyNode.getAccNum());
        }
        resolveInputMoney(before);
        java.util.List<String> missing = new java.util.ArrayList<>(2);
        Long orgId = moneyNode.getDimComb().get("Entity");
        convert(before, moneyNode, moneyNode.isAutoGainNewRate(), orgId, missing);
        for (CurrencyMoneyNode other : moneyNode.getOtherMoneyNodeMap().values()) {
            convert(before, other, moneyNode.isAutoGainNewRate(), orgId, missing);
        }
        if (!missing.isEmpty()) {
            moneyNode.setErrorMsg(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s到%2$s的汇率未设置。",
                    "AdjustInputMemberReader_0", "fi-bcm-business"), before.getCurrencyNumber(), String.join(",", missing)));
        }
        return moneyNode;
    }

    private void convert(CurrencyMoneyNode before, CurrencyMoneyNode target, boolean newRate, Long orgId, java.util.List<String> missing) {
        java.math.BigDecimal rate = newRate || target.getRate() == null || target.getRate().signum() == 0 ? periodEndRate(orgId, before.getCurrencyNumber(), target.getCurrencyNumber()) : target.getRate();
        if (rate == null) {
            missing.add(String.valueOf(target.getCurrencyNumber()));
            return;
        }
        target.setRate(rate);
        target.setDebit(before.getDebit() == null ? null : before.getDebit().multiply(rate));
        target.setCredit(before.getCredit() == null ? null : before.getCredit().multiply(rate));
        target.setSummoney(before.getSummoney() == null ? null : new java.math.BigDecimal(before.getSummoney().toString()).multiply(rate));
        target.setReal(target.getDebit(), target.getCredit(), target.getSummoney());
    }

    /**
     * The period-end rate (bcm_exchagerate) from one currency to another in the organisation's rate plan
     * (ExchangeQueryHelper.orgPlanRateFilter): the scenario's own before the one of every scenario; 1 for the same currency.
     */
    private java.math.BigDecimal periodEndRate(Long orgId, String sourceNumber, String targetNumber) {
        if (sourceNumber == null || targetNumber == null) {
            return null;
        }
        if (sourceNumber.equals(targetNumber)) {
            return java.math.BigDecimal.ONE;
        }
        String modelNum = defaultctx.getModelNum();
        for (kd.bos.dataentity.entity.DynamicObject rate : kd.bos.servicehelper.QueryServiceHelper.query("bcm_exchagerate", "periodend", new kd.bos.orm.query.QFilter[]{
                kd.fi.bcm.business.convert.query.ExchangeQueryHelper.orgPlanRateFilter(defaultctx.getModelId(), defaultctx.getScenarioId(), orgId), new kd.bos.orm.query.QFilter("scene", "in", new Long[]{defaultctx.getScenarioId(), 0L}),
                new kd.bos.orm.query.QFilter("fy", "=", defaultctx.getFyId()), new kd.bos.orm.query.QFilter("period", "=", defaultctx.getPeriodId()),
                new kd.bos.orm.query.QFilter("source", "=", kd.fi.bcm.common.cache.MemberReader.findCurrencyMemberByNum(modelNum, sourceNumber).getId()),
                new kd.bos.orm.query.QFilter("target", "=", kd.fi.bcm.common.cache.MemberReader.findCurrencyMemberByNum(modelNum, targetNumber).getId())}, "scene desc")) {
            if (rate.getBigDecimal("periodend") != null) {
                return rate.getBigDecimal("periodend");
            }
        }
        return null;
    }

    public Set<DimMemberNode> resolveDimMemInputValue(String dimNumber, Object input) {
        // The members of the dimension the input names (see resolveSingleDimMemInputValue); empty when none.
        Set<DimMemberNode> nodes = new java.util.HashSet<>(2);
        DimMemberNode node = resolveSingleDimMemInputValue(dimNumber, input);
        if (node != null) {
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Resolves the amounts of an entry row in its account's direction: the sum is debit less credit, or credit
     * less debit for an account on the credit side (drcrdirect "2"); a sum entered without debit or credit
     * puts the amount on the side its sign gives. The resolved amounts are also what the sheet shows.
     */
    public void resolveInputMoney(CurrencyMoneyNode moneyNode) {
        boolean creditSide = false;
        if (moneyNode.getAccNum() != null && defaultctx != null) {
            kd.fi.bcm.common.cache.IDNumberTreeNode account = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(defaultctx.getModelNum(), "Account", moneyNode.getAccNum());
            Object direction = isMissing(account) ? null : account.getProperty("drcrdirect");
            creditSide = kd.fi.bcm.common.enums.DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.getOIndex().equals(direction == null ? null : direction.toString());
        }
        java.math.BigDecimal debit = moneyNode.getDebit();
        java.math.BigDecimal credit = moneyNode.getCredit();
        if (isZero(debit) && isZero(credit) && moneyNode.getSummoney() != null && !moneyNode.getSummoney().toString().trim().isEmpty()) {
            java.math.BigDecimal sum = new java.math.BigDecimal(moneyNode.getSummoney().toString().trim());
            java.math.BigDecimal debitSide = creditSide ? sum.negate() : sum;
            debit = debitSide.signum() >= 0 ? debitSide : null;
            credit = debitSide.signum() < 0 ? debitSide.negate() : null;
        }
        java.math.BigDecimal sum = kd.fi.bcm.common.adjust.AdjustOperationUtils.handleSummoney(debit, credit);
        moneyNode.setDebit(debit);
        moneyNode.setCredit(credit);
        moneyNode.setSummoney(creditSide ? sum.negate() : sum);
        moneyNode.setReal(debit, credit, moneyNode.getSummoney());
    }

    private static boolean isZero(java.math.BigDecimal amount) {
        return amount == null || amount.signum() == 0;
    }

    public DimMemberNode resolveSingleDimMemInputValue(String dimNumber, Object mergeId) {
        // dimNumber: dimension number; mergeId: a member id, a member number, or "number|name" / "number name"
        // text as the sheet shows it. Null when the model has no such member.
        if (dimNumber == null || mergeId == null || defaultctx == null || mergeId.toString().trim().isEmpty()) {
            return null;
        }
        String modelNum = defaultctx.getModelNum();
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
        if (mergeId instanceof Number) {
            node = findById(modelNum, dimNumber, ((Number) mergeId).longValue());
        } else {
            String text = mergeId.toString().trim();
            int sep = text.indexOf('|');
            String number = sep >= 0 ? text.substring(0, sep).trim() : text;
            node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum, dimNumber, number);
            if (isMissing(node) && sep < 0 && text.indexOf(' ') > 0) {
                node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum, dimNumber, text.substring(0, text.indexOf(' ')));
            }
            if (isMissing(node) && text.matches("-?\\d+")) {
                node = findById(modelNum, dimNumber, Long.parseLong(text));
            }
        }
        if (isMissing(node)) {
            return null;
        }
        DimMemberNode member = new DimMemberNode(node.getId(), node.getName(), node.getNumber());
        member.setLeaf(node.isLeaf());
        member.setStorageType(node.getStorageType());
        member.setEntityName(kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, dimNumber));
        return member;
    }

    private static kd.fi.bcm.common.cache.IDNumberTreeNode findById(String modelNum, String dimNum, long id) {
        String entityName = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, dimNum);
        return entityName == null ? kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode
                : kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, entityName, id);
    }

    private static boolean isMissing(kd.fi.bcm.common.cache.IDNumberTreeNode node) {
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
    }
}
