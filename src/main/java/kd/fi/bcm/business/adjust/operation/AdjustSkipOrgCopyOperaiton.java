package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * The skip-level copy: the copies go to the target organisation and template catalog as well. A copy is placed at the
 * target organisation (its header, its merge node's common member and its rows' merge; a row of the source's organisation
 * at the target, a row of another at the organisation of its number in the target's view), each row in its organisation's
 * currency and cube organisation. Where the target's currency differs from the source's, the rows' amounts are converted
 * into their organisations' currencies at the period-end rate (the amounts before conversion kept), and what the conversion
 * leaves unbalanced in a group goes to a rate difference row of the change type given (none given: no such row).
 */
public class AdjustSkipOrgCopyOperaiton extends AdjustCopyOperation {
    private final AdjustCopySetParam param;
    private final long rateDiffChangeTypeId;
    /** Reads and converts the rows' amounts in the copies' scenario, year and period. */
    private final AdjustInputMemberReader reader;
    /** The organisation, process, conversion and target view of the copy being placed, which its rows follow. */
    private long sourceOrgId;
    private long targetViewId;
    private String processNumber;
    private boolean converting;
    private final Set<Long> convertedCopyIds = new HashSet<>(4);

    public AdjustSkipOrgCopyOperaiton(long modelId, List<Long> adjustIds, AdjustCopySetParam param) {
        this(modelId, adjustIds, param, 0L);
    }

    public AdjustSkipOrgCopyOperaiton(long modelId, List<Long> adjustIds, AdjustCopySetParam param, long rateDiffChangeTypeId) {
        super(modelId, param.getTarScene(), param.getTarYear(), param.getTarPeriod(), adjustIds, false);
        this.param = param;
        this.rateDiffChangeTypeId = rateDiffChangeTypeId;
        this.reader = new AdjustInputMemberReader(new AdjustOperationContext(modelId, scenarioId, yearId, periodId));
    }

    @Override
    public void excute() {
        super.excute();
        for (Long copyId : convertedCopyIds) {
            closeRateDifferences(copyId);
        }
    }

    @Override
    protected void placeCopy(DynamicObject copy) {
        super.placeCopy(copy);
        boolean placed = param.getTarOrg() != null && param.getTarOrg() != 0L;
        if (placed && "bcm_rptadjustdata".equals(copy.getDataEntityType().getName())) {
            placeRow(copy);
        }
        if (!"bcm_rptadjust".equals(copy.getDataEntityType().getName())) {
            return;
        }
        if (placed) {
            sourceOrgId = AdjustOperationHelper.memberIdOf(copy.get("entity"));
            processNumber = copy.getString("process");
            targetViewId = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", new QFilter("id", "=", param.getTarOrg()).toArray())
                    .getLong("cslscheme");
            DynamicObject sourceCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(sourceOrgId, yearId, periodId);
            DynamicObject targetCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(param.getTarOrg(), yearId, periodId);
            converting = sourceCurrency.getLong("id") != targetCurrency.getLong("id");
            if (converting) {
                convert(null, BigDecimal.ZERO, BigDecimal.ZERO, sourceCurrency.getString("number"), targetCurrency.getString("number"), param.getTarOrg());
                copy.set("cvtbeforecurrency", sourceCurrency.getLong("id"));
            }
            copy.set("entity", param.getTarOrg());
            copy.set("belongorg", param.getTarOrg());
            for (DynamicObject common : copy.getDynamicObjectCollection("commembentry")) {
                if ("bcm_mergenode".equals(common.getString("comentitysign"))) {
                    common.set("commembid", param.getTarOrg());
                }
            }
        }
        if (param.getTarCalLog() != null && param.getTarCalLog() != 0L) {
            copy.set("templatecatalog", param.getTarCalLog());
        }
        if (param.getNewInputCurrency() != null && param.getNewInputCurrency() != 0L) {
            copy.set("cvtbeforecurrency", param.getNewInputCurrency());
        }
    }

    /**
     * Places a copied row at the target: its merge, its organisation, its cube organisation and its organisation's currency, its
     * amounts converted from its source organisation's currency (a row in another of the adjustment's currencies, isdefaultcurrency 0,
     * keeps its currency and amounts).
     */
    private void placeRow(DynamicObject row) {
        long orgId = AdjustOperationHelper.memberIdOf(row.get("entity"));
        long placedOrgId = orgId == sourceOrgId ? param.getTarOrg() : orgInTargetView(orgId);
        row.set("merge", param.getTarOrg());
        row.set("entity", placedOrgId);
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(modelId), processNumber, row);
        if ("0".equals(row.getString("isdefaultcurrency"))) {
            return;
        }
        DynamicObject sourceCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(placedOrgId, yearId, periodId);
        row.set("currency", currency.getLong("id"));
        if (!converting && sourceCurrency.getLong("id") == currency.getLong("id")) {
            return;
        }
        String account = MemberReader.findMemberById(modelId, "bcm_accountmembertree", AdjustOperationHelper.memberIdOf(row.get("account"))).getNumber();
        ConvertMoneyNode node = convert(account, amount(row, "debit"), amount(row, "credit"), sourceCurrency.getString("number"),
                currency.getString("number"), placedOrgId);
        row.set("rate", node.getRate());
        row.set("cvtbeforedebit", node.getCvtBeforMoneyNode().getDebit());
        row.set("cvtbeforecredit", node.getCvtBeforMoneyNode().getCredit());
        row.set("cvtbeforesummoney", node.getCvtBeforMoneyNode().getSummoney());
        row.set("debit", node.getDebit());
        row.set("credit", node.getCredit());
        row.set("summoney", node.getSummoney());
        convertedCopyIds.add(AdjustOperationHelper.memberIdOf(row.get("adjust")));
    }

    /** The organisation of the same number in the target organisation's view; the organisation itself where that view has none. */
    private long orgInTargetView(long orgId) {
        DynamicObject paired = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("cslscheme", "=", targetViewId),
                new QFilter("number", "=", MemberReader.findEntityMemberById(modelId, orgId).getNumber())});
        return paired == null ? orgId : paired.getLong("id");
    }

    /** Converts the amounts from one currency into another at the period-end rate of the organisation's rate plan; a missing rate is refused. */
    private ConvertMoneyNode convert(String account, BigDecimal debit, BigDecimal credit, String fromCurrency, String toCurrency, long orgId) {
        ConvertMoneyNode node = new ConvertMoneyNode();
        node.setAutoGainNewRate(true);
        node.setCurrencyNumber(toCurrency);
        node.getDimComb().put("Entity", orgId);
        node.getCvtBeforMoneyNode().setCurrencyNumber(fromCurrency);
        AdjustOperationHelper.resetMoneyNode(modelId, account, node.getCvtBeforMoneyNode(), credit, debit, null);
        reader.resolveConvertInputMoney(node);
        if (node.getErrorMsg() != null) {
            throw new KDBizException(String.valueOf(node.getErrorMsg()));
        }
        return node;
    }

    /**
     * Closes each group of a converted copy's rows whose amounts before conversion balance and whose converted amounts do
     * not: a rate difference row (entryrowtype 1) of the change type, otherwise as the group's last row, takes the rest.
     */
    private void closeRateDifferences(long copyId) {
        if (rateDiffChangeTypeId == 0L) {
            return;
        }
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(8);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new QFilter("adjust", "=", copyId).toArray(), "dseq")) {
            groups.computeIfAbsent(String.valueOf(row.getString("groupnum")), k -> new ArrayList<>(4)).add(row);
        }
        List<DynamicObject> differences = new ArrayList<>(2);
        int seq = groups.values().stream().mapToInt(List::size).sum();
        for (List<DynamicObject> group : groups.values()) {
            BigDecimal before = BigDecimal.ZERO;
            BigDecimal after = BigDecimal.ZERO;
            for (DynamicObject row : group) {
                before = before.add(amount(row, "cvtbeforedebit")).subtract(amount(row, "cvtbeforecredit"));
                after = after.add(amount(row, "debit")).subtract(amount(row, "credit"));
            }
            if (before.signum() != 0 || after.signum() == 0) {
                continue;
            }
            DynamicObject difference = AdjustOperationHelper.copyDynamicObject(group.get(group.size() - 1), false);
            difference.set("id", null);
            difference.set("changetype", rateDiffChangeTypeId);
            CurrencyMoneyNode money = new CurrencyMoneyNode(); // its sum in its account's direction, as the converted rows' sums
            AdjustOperationHelper.resetMoneyNode(modelId, MemberReader.findMemberById(modelId, "bcm_accountmembertree", AdjustOperationHelper.memberIdOf(
                    difference.get("account"))).getNumber(), money, after.signum() > 0 ? after : BigDecimal.ZERO, after.signum() < 0 ? after.negate() : BigDecimal.ZERO, null);
            reader.resolveInputMoney(money);
            difference.set("debit", money.getDebit());
            difference.set("credit", money.getCredit());
            difference.set("summoney", money.getSummoney());
            difference.set("cvtbeforedebit", BigDecimal.ZERO);
            difference.set("cvtbeforecredit", BigDecimal.ZERO);
            difference.set("cvtbeforesummoney", BigDecimal.ZERO);
            difference.set("rate", null);
            difference.set("entryrowtype", String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()));
            difference.set("dseq", String.valueOf(++seq));
            difference.set("showseq", seq);
            differences.add(difference);
        }
        if (!differences.isEmpty()) {
            SaveServiceHelper.save(differences.toArray(new DynamicObject[0]));
        }
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        return row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
    }
}
