/*
 * Tests the adjustment operations against an in-memory entity store that is empty at the start of
 * each test and put back afterwards. Helpers create adjustments that share one model, scenario,
 * year and period, add rows to them, and read a status back. Each test builds an operation, calls
 * excute, then checks the stored records and the operation's result of success ids and error
 * messages. Copy, charge and share steps are traced through their source-to-target id maps or the
 * source's share entry, and the rate difference and linkage tests first store the settings those
 * calculations read.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/** The rules of the operations on stored adjustments: which status each step allows, deletion, batch save, copy. */
public class AdjustOperationRulesTest {
    private final Object store = EntityStore.snapshot();
    /**
     * Its four numbers are the same values adjust() stores as model, scenario, year and period, so
     * operations built with it see every adjustment these tests create.
     */
    private final AdjustOperationContext ctx = new AdjustOperationContext(1L, 2L, 3L, 4L);

    /**
     * JUnit makes a new instance for each test method, so every test starts from an empty store
     * and the ids and counts it checks cover only its own records.
     */
    public AdjustOperationRulesTest() {
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    /**
     * Saves one adjustment header and returns its id, read after the save; every header gets model
     * 1, scenario 2, year 3 and period 4, and only number, status and balance type vary.
     */
    private static long adjust(String number, String status, String balanceType) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("model", 1L);
        adjust.set("scenario", 2L);
        adjust.set("year", 3L);
        adjust.set("period", 4L);
        adjust.set("number", number);
        adjust.set("status", status);
        adjust.set("balancetype", balanceType);
        SaveServiceHelper.save(new DynamicObject[] {adjust});
        return adjust.getLong("id");
    }

    /**
     * Saves one data row under the given adjustment; debit and credit are passed as decimal
     * strings, for example "10" and "0" for a row with only a debit.
     */
    private static void row(long adjustId, String group, String debit, String credit) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("adjust", adjustId);
        row.set("groupnum", group);
        row.set("debit", new BigDecimal(debit));
        row.set("credit", new BigDecimal(credit));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Reads the stored status by id and trims it, so a value stored with surrounding spaces still
     * equals the one-letter literals the tests compare with.
     */
    private static String status(long adjustId) {
        return QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", adjustId).toArray()).getString("status").trim();
    }

    /** Each step moves only the statuses it allows; the others stay and are reported with the adjustment's number. */
    @Test
    public void flowStepsFollowTheStatusRules() {
        long saved = adjust("S1", "B", "1");
        long audited = adjust("S2", "D", "1");
        // Submit is given one adjustment in status B and one in D; only the B one may move, which
        // the next four checks show from both the store and the result.
        AdjustFlowOperation submit = new AdjustFlowOperation(ctx, Arrays.asList(saved, audited), AdjustOperTypeEnum.SUBMITOPERATION);
        submit.excute();
        assertEquals("C", status(saved));
        assertEquals("D", status(audited));
        // The cast makes a List of Object holding a boxed Long, so List.equals compares it element
        // by element with the success ids.
        assertEquals(Collections.singletonList((Object) saved), submit.getOperationResult().getSuccessPkIds());
        // The refused adjustment is named in the message by its number S2, not by its id.
        assertTrue(submit.getOperationResult().getAllErrorInfo().get(0).getMessage().contains("S2"));

        // Cancelling the submit takes C back to B; the back step on the audited one then turns D
        // into E.
        new AdjustFlowCancelOperation(ctx, Collections.singletonList(saved), AdjustOperTypeEnum.CANCELCOMITOPERATION).excute();
        assertEquals("B", status(saved));
        new AdjustFlowCancelOperation(ctx, Collections.singletonList(audited), AdjustOperTypeEnum.BACKOPERATION).excute();
        assertEquals("E", status(audited));
        // Auto audit takes both B and E to D, so one call accepts adjustments in different
        // statuses.
        new AdjustAutoAuditOperation(ctx, Arrays.asList(saved, audited)).excute();
        assertEquals("D", status(saved));
        assertEquals("D", status(audited));
    }

    /** Deletion removes an adjustment being edited with its rows and keeps a submitted one. */
    @Test
    public void onlyAdjustmentsBeingEditedAreDeleted() {
        long saved = adjust("S1", "B", "1");
        long submitted = adjust("S2", "C", "1");
        // The row lets the test check that deleting the header also deletes the rows that point at
        // it.
        row(saved, "G1", "10", "0");
        // Unlike the flow operations, this one is given the four values directly instead of the
        // shared context.
        AdjustClearOperation clear = new AdjustClearOperation(1L, 2L, 3L, 4L, Arrays.asList(saved, submitted));
        clear.excute();
        assertEquals(false, QueryServiceHelper.exists("bcm_rptadjust", saved));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", saved).toArray()).size());
        assertEquals("C", status(submitted));
        // Exactly one error: the submitted adjustment is refused, while the deleted one adds none.
        assertEquals(1, clear.getOperationResult().getAllErrorInfo().size());
    }

    /** The batch save refuses an unbalanced group of a balanced adjustment; with auto submit and reset the balanced one is submitted and its groups renumbered. */
    @Test
    public void batchSaveChecksBalanceAndSubmits() {
        // Status A and one group G1 with debit 10 and credit 0, a difference of 10, so the save
        // refuses it and its status stays A.
        long unbalanced = adjust("S1", "A", "1");
        row(unbalanced, "G1", "10", "0");
        // Group G7 has a debit row of 10 and a credit row of 10, so both sides sum to 10 and the
        // group balances.
        long balanced = adjust("S2", "A", "1");
        row(balanced, "G7", "10", "0");
        row(balanced, "G7", "0", "10");
        AdjustDataSaveParam param = new AdjustDataSaveParam();
        param.setAutoSubmit(true);
        param.setResetGmSeq(true);
        // Both adjustments go in one call, so the refusal of one must not stop the other from
        // being saved and submitted.
        AdjustSaveOperation save = new AdjustSaveOperation(ctx, Arrays.asList(unbalanced, balanced), param);
        save.excute();
        assertEquals("A", status(unbalanced));
        assertTrue(save.getOperationResult().getAllErrorInfo().get(0).getMessage().contains("G1"));
        // Auto submit moved the balanced one from A to C.
        assertEquals("C", status(balanced));
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_rptadjustdata", "groupnum", new QFilter("adjust", "=", balanced).toArray());
        // Reset renumbered the only group, G7, to G1; both rows are in that group, so the first
        // row read shows the new number.
        assertEquals("G1", rows.get(0).getString("groupnum"));
    }

    /** A copy is a new, temporarily saved adjustment of the target period with the source's rows; a reversal's rows swap debit and credit. */
    @Test
    public void copyMakesANewAdjustmentInTheTargetPeriod() {
        long source = adjust("S1", "D", "1");
        row(source, "G1", "10", "0");
        // Target period 5 differs from the source's period 4, and the source is in status D, yet
        // the copy starts in status A.
        AdjustCopyOperation copy = new AdjustCopyOperation(1L, 2L, 3L, 5L, Collections.singletonList(source), false);
        copy.excute();
        // The map links each source id to the id of the adjustment made from it; unboxing here
        // throws a NullPointerException if the source has no entry.
        long target = copy.getSrc2tarAdjustIdMap().get(source);
        DynamicObject copied = QueryServiceHelper.queryOne("bcm_rptadjust", "status, period, number", new QFilter("id", "=", target).toArray());
        assertEquals("A", copied.getString("status"));
        assertEquals(5L, copied.getLong("period"));
        // One source row gives exactly one copied row.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", target).toArray()).size());

        // Charging to period 6 makes another adjustment from the same source, whose row is then
        // found through this operation's own map.
        AdjustChargeOperation charge = new AdjustChargeOperation(1L, 2L, 3L, 6L, Collections.singletonList(source));
        charge.excute();
        DynamicObject reversed = QueryServiceHelper.queryOne("bcm_rptadjustdata", "debit, credit",
                new QFilter("adjust", "=", charge.getSrc2tarAdjustIdMap().get(source)).toArray());
        // compareTo is used because BigDecimal.equals also compares scale, so 10 and 10.00 would
        // differ; the source's debit of 10 is now a credit of 10 and the debit is zero.
        assertEquals(0, new BigDecimal("10").compareTo(reversed.getBigDecimal("credit")));
        assertEquals(0, BigDecimal.ZERO.compareTo(reversed.getBigDecimal("debit")));
    }

    /** Sharing makes the adjustment's copy for the organisation, kept in its share entry; sharing again without cover leaves it. */
    @Test
    public void sharingCopiesTheAdjustmentToEachOrganisationOnce() {
        long source = adjust("S1", "B", "1");
        row(source, "G1", "10", "0");
        // Both organisations and the source row get this one currency member, so source and target
        // organisation share the row's currency.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
        currency.set("number", "CNY");
        SaveServiceHelper.save(new DynamicObject[] {currency});
        for (long org : new long[] {76L, 77L}) { // the source's organisation and the one shared to, in one currency
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            member.set("id", org);
            member.set("number", "E" + org);
            member.set("currency", currency.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[] {member});
        }
        // The source header and its only row are reloaded, given organisation 76 and the currency,
        // and saved together, so the stored source matches the member tree.
        DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(source, "bcm_rptadjust");
        DynamicObject sourceRow = BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new QFilter("adjust", "=", source).toArray())[0];
        sourceAdjust.set("entity", 76L);
        sourceRow.set("entity", 76L);
        sourceRow.set("currency", currency.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {sourceAdjust, sourceRow});
        // Keys are source adjustment ids and values the organisations to share to; here the source
        // goes to organisation 77 only.
        com.google.common.collect.Multimap<Long, Long> orgs = com.google.common.collect.ArrayListMultimap.create();
        orgs.put(source, 77L);
        // The same model, scenario, year and period values as every adjustment made by adjust().
        java.util.Map<String, Object> dims = new HashMap<>();
        dims.put("model", 1L);
        dims.put("scenario", 2L);
        dims.put("year", 3L);
        dims.put("period", 4L);
        AdjustOperationThreadHelper.shareAdjustOperation(dims, false, orgs, new HashMap<>());
        // The share runs on the thread pool, so the test waits for all tasks before querying or
        // sharing again.
        kd.bos.threads.ThreadPool.awaitAll();
        // A second share of the same source to the same organisation with the same false flag; the
        // count check below shows it made no second copy.
        AdjustOperationThreadHelper.shareAdjustOperation(dims, false, orgs, new HashMap<>());
        kd.bos.threads.ThreadPool.awaitAll();
        // The only adjustment that is not the source is the copy, since the store started empty
        // and the count below is 2.
        DynamicObject shared = QueryServiceHelper.queryOne("bcm_rptadjust", "id, entity, entrysource", new QFilter("id", "!=", source).toArray());
        assertEquals(77L, shared.getLong("entity"));
        assertEquals("1", shared.getString("entrysource"));
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[0]).size());
        // The source is loaded again because the in-memory sourceAdjust was read before sharing;
        // its first share entry points at the copy's id.
        assertEquals(shared.getLong("id"), BusinessDataServiceHelper.loadSingle(source, "bcm_rptadjust").getDynamicObjectCollection("shareentry").get(0).getLong("shareadjust"));
    }

    /** Two linkage rows of the period that name the same source row repeat the linkage: their adjustment fails, another passes. */
    @Test
    public void repeatedLinkageTargetsAreFound() {
        long repeated = adjust("L1", "B", "1");
        long single = adjust("L2", "B", "1");
        // Each pair is an adjustment id and the source row id its linkage row names: two rows of
        // L1 name 500, one row of L2 names 600.
        long[][] rows = {{repeated, 500L}, {repeated, 500L}, {single, 600L}};
        for (long[] r : rows) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("adjust", r[0]);
            row.set("linksource", r[1]);
            // All three rows carry the same dseq, so they differ only in adjustment and link
            // source.
            row.set("dseq", "1");
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        AdjustCheckTarLinkRepeatOperation check = new AdjustCheckTarLinkRepeatOperation(1L, 2L, 3L, 4L, Arrays.asList(repeated, single));
        check.excute();
        // Only L2 succeeds; L1 is refused and named by its number in the first error.
        assertEquals(Collections.singletonList((Object) single), check.getOperationResult().getSuccessPkIds());
        assertTrue(check.getOperationResult().getAllErrorInfo().get(0).getMessage().contains("L1"));
    }

    /**
     * A group balanced before conversion but not after gets a rate difference row on the model's rate difference
     * account, once however often it is calculated; without that account the adjustment fails.
     */
    @Test
    public void rateDifferenceBalancesTheConvertedGroup() {
        long adjustId = adjust("R1", "B", "1");
        DynamicObject[] rows = {BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata"), BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata")};
        // Per row: debit and credit before conversion, then after. Before, 100 against 100
        // balances; after, debits of 650 against credits of 640 leave the debit side 10 higher, so
        // a credit of 10 is needed.
        String[][] amounts = {{"100", "0", "650", "0"}, {"0", "100", "0", "640"}};
        for (int i = 0; i < 2; i++) {
            rows[i].set("adjust", adjustId);
            rows[i].set("groupnum", "G1");
            rows[i].set("cvtbeforedebit", new BigDecimal(amounts[i][0]));
            rows[i].set("cvtbeforecredit", new BigDecimal(amounts[i][1]));
            rows[i].set("debit", new BigDecimal(amounts[i][2]));
            rows[i].set("credit", new BigDecimal(amounts[i][3]));
        }
        SaveServiceHelper.save(rows);
        java.util.Set<Long> ids = Collections.singleton(adjustId);
        // Without a rate setting for model 1 the calculation reports failure.
        assertTrue(!kd.fi.bcm.business.adjust.util.AdjustConvertUtil.calRateDiff(1L, 2L, 3L, 4L, ids).isSuccess());

        // An Account dimension of model 1 whose members live in the account member tree; the rate
        // setting's detail refers to it by primary key.
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        account.set("model", 1L);
        account.set("number", "Account");
        account.set("membermodel", "bcm_accountmembertree");
        SaveServiceHelper.save(new DynamicObject[] {account});
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtset");
        setting.set("model", 1L);
        setting.set("type", "1");
        DynamicObject detail = setting.getDynamicObjectCollection("ratesetddetail").addNew();
        detail.set("dimension", account.getPkValue());
        // Member 9001 is the account the difference row must use, as checked below.
        detail.set("dimensionmember", 9001L);
        detail.set("scope", "10");
        SaveServiceHelper.save(new DynamicObject[] {setting});
        // Now it succeeds; the next line runs it again on the same ids, and the query still finds
        // one difference row, so a second run adds no other.
        assertTrue(kd.fi.bcm.business.adjust.util.AdjustConvertUtil.calRateDiff(1L, 2L, 3L, 4L, ids).isSuccess());
        kd.fi.bcm.business.adjust.util.AdjustConvertUtil.calRateDiff(1L, 2L, 3L, 4L, ids);
        // Difference rows are found by entryrowtype 1, which the test's own rows never set.
        List<DynamicObject> diff = QueryServiceHelper.query("bcm_rptadjustdata", "account, debit, credit",
                new QFilter[] {new QFilter("adjust", "=", adjustId), new QFilter("entryrowtype", "=", "1")});
        assertEquals(1, diff.size());
        assertEquals(9001L, diff.get(0).getLong("account"));
        // The credit of 10 is the 650 minus 640 gap from above.
        assertEquals(0, new BigDecimal("10").compareTo(diff.get(0).getBigDecimal("credit")));
    }

    /**
     * A source row that one group of an enabled linkage mapping takes gives a row on each target entry of the other
     * group (its account, the amount times weight and operator) in the source's linkage adjustment, made again
     * without repeats; a target naming no account leaves the linkage incomplete.
     */
    @Test
    public void linkageRowsFollowTheMappingsGroups() {
        long source = adjust("S1", "B", "1");
        // The source has one row, in group G1, with debit 100 and credit 0.
        row(source, "G1", "100", "0");
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", 1L);
        mapping.set("number", "LM1");
        mapping.set("status", "1");
        // Per entry: group number, linkage type, weight and account. Group 1 has weight 0 and no
        // account; group 2 has weight 100 and account 9001, and both get operator -1 below.
        String[][] entries = {{"1", "1", "0", "0"}, {"2", "2", "100", "9001"}};
        for (String[] e : entries) {
            DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
            entry.set("groupnum", Integer.valueOf(e[0]));
            entry.set("linkagetype", e[1]);
            entry.set("weight", Integer.valueOf(e[2]));
            entry.set("operator", "-1");
            entry.set("account", Long.valueOf(e[3]));
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        kd.fi.bcm.business.adjust.link.LinkageMappingService service = new kd.fi.bcm.business.adjust.link.LinkageMappingService(1L, 3L, 2L, 4L, Collections.singletonList(source));
        service.rebuildLinkage();
        // Rebuilding a second time, then finding one row below, shows that a second rebuild leaves
        // no repeated row.
        kd.fi.bcm.business.adjust.model.LinkageDataCollector made = service.rebuildLinkage();
        long linkage = made.getSourceId2LinkageIdMap().get(source);
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_rptadjustdata", "account, debit, entrysource", new QFilter("adjust", "=", linkage).toArray());
        assertEquals(1, rows.size());
        assertEquals(9001L, rows.get(0).getLong("account"));
        // The source's debit of 100, with weight 100 and operator -1, comes out as a debit of -100
        // on account 9001.
        assertEquals(0, new BigDecimal("-100").compareTo(rows.get(0).getBigDecimal("debit")));
        // The linkage header stores its source adjustment's id.
        assertEquals(source, QueryServiceHelper.queryOne("bcm_rptadjust", "linkagelinksource", new QFilter("id", "=", linkage).toArray()).getLong("linkagelinksource"));

        // With the target entry's account cleared to 0 and the mapping saved again, the next
        // rebuild reports the source's linkage as not complete.
        mapping.getDynamicObjectCollection("entryentity").get(1).set("account", 0L);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        assertTrue(!service.rebuildLinkage().createLinkageIsOk(source));
    }
}
