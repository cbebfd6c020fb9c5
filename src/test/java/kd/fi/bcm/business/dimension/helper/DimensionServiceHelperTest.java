/*
 * Tests dimension helpers against rows saved through the platform service helpers. The period
 * fuzzy search is limited by the scenario's periods, and extension field names are checked as
 * storage columns. A new dimension is carried into check formulas, template view points and
 * adjustment rows. Member-list ranges are turned into filters, and upgrade content and equity
 * groups are recorded once. These tests do not reset the entity store; the last four use model ids
 * 71 to 74, one per test. Two local helpers set the number and save, and build the id-and-number
 * rows that the F7 search filters.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class DimensionServiceHelperTest {

    /** Text typed into a period field finds only the periods the scenario is set up for; a scenario naming none keeps all. */
    @Test
    public void periodSearchKeepsTheScenarioPeriods() {
        // Two period members, of which only January is placed in the actual scenario's sceneperiod
        // entries below.
        DynamicObject january = save(BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree"), "M_M01");
        DynamicObject february = save(BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree"), "M_M02");
        DynamicObject actual = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        // Each sceneperiod entry holds the period object in fbasedataid.
        actual.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", january);
        save(actual, "MRpt");
        // Budget gets no sceneperiod entries, which is the case where no period is filtered out.
        DynamicObject budget = save(BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree"), "Budget");

        BasedataEditSingleMemberF7 f7 = new BasedataEditSingleMemberF7();
        // hazySearch sets the F7 up from the scenario's periods; fuzzySearch then keeps only the
        // rows whose id is among them, here the January row alone.
        DimensionServiceHelper.hazySearch(1L, actual.getLong("id"), f7);
        assertEquals("[[" + january.getLong("id") + ", M_M01]]", f7.fuzzySearch(rows(january, february)).toString());

        BasedataEditSingleMemberF7 open = new BasedataEditSingleMemberF7();
        DimensionServiceHelper.hazySearch(1L, budget.getLong("id"), open);
        // Both rows survive because the budget scenario names no periods.
        assertEquals(2, open.fuzzySearch(rows(january, february)).size());
    }

    /** A pre-mapped field is a storage column of its kind within the group type's count; others are not. */
    @Test
    public void mappedFieldMustBeAStorageColumn() {
        // For group type "1", numext20 passes and numext21 fails, so 20 is the last numeric column
        // these cases accept; amount1 is no extension column kind at all.
        assertTrue(ExtDimensionHelper.checkIsExistOfField("numext20", "1"));
        assertTrue(ExtDimensionHelper.checkIsExistOfField("dateext1", "2"));
        assertFalse(ExtDimensionHelper.checkIsExistOfField("numext21", "1"));
        assertFalse(ExtDimensionHelper.checkIsExistOfField("amount1", "1"));
    }

    /**
     * A dimension added to a model: its check formulas name it at its default member once, the templates' view point
     * takes it at the None member when it is preset (not when the user made it), the stored adjustment rows without a
     * member of it take the None member.
     */
    @Test
    public void newDimensionReachesFormulasTemplatesAndAdjustments() {
        // Model 71 gets a MyCompany dimension with short number MC, whose members live in
        // bcm_mycompanymembertree; MCNone is its None member.
        long model = 71L;
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        dim.set("model", model);
        dim.set("shortnumber", "MC");
        dim.set("membermodel", "bcm_mycompanymembertree");
        save(dim, "MyCompany");
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("bcm_mycompanymembertree");
        none.set("model", model);
        none.set("dimension", dim.getLong("id"));
        save(none, "MCNone");
        DynamicObject formula = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
        formula.set("model", model);
        // The formula starts with one fixed dimension, so the expected text after adding is this
        // entry followed by MC's.
        formula.set("vfixdimtxt", "BP:[ERpt];");
        save(formula, "F1");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        template.set("model", model);
        save(template, "T1");
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("model", model);
        save(adjust, "ADJ1");
        // An adjustment row with no mycompany value, which saveDefaultData4RptAdjust must fill in.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("adjust", adjust.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] { row });

        // Called twice on purpose: the stored text holds MC once and memberrange has one entry, so
        // a repeat call adds nothing.
        DimensionServiceHelper.addChkFormula(model, "MC", "MCNone");
        DimensionServiceHelper.addChkFormula(model, "MC", "MCNone");
        // With false the template's view point stays empty; with true the None member is added to
        // it.
        DimensionServiceHelper.afterCreateDim(model, dim.getLong("id"), none.getLong("id"), false);
        assertTrue(BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_templateentity").getDynamicObjectCollection("viewpointmembentry").isEmpty());
        DimensionServiceHelper.afterCreateDim(model, dim.getLong("id"), none.getLong("id"), true);
        // "mycompany" is the adjustment-data column that receives the None member's id.
        DimensionServiceHelper.saveDefaultData4RptAdjust(model, dim.getLong("id"), none.getLong("id"), "mycompany");

        DynamicObject storedFormula = BusinessDataServiceHelper.loadSingle(formula.getPkValue(), "bcm_chkformulasetting");
        assertEquals("BP:[ERpt];MC:[MCNone];", storedFormula.getString("vfixdimtxt"));
        assertEquals(none.getLong("id"), storedFormula.getDynamicObjectCollection("memberrange").get(0).getLong("memberid"));
        assertEquals(1, storedFormula.getDynamicObjectCollection("memberrange").size());
        DynamicObject point = BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_templateentity").getDynamicObjectCollection("viewpointmembentry").get(0);
        assertEquals(none.getLong("id"), point.getLong("viewmembid"));
        assertEquals(none.getLong("id"), BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bcm_rptadjustdata").getLong("mycompany"));
    }

    /** A range value of 1000 and above takes the members of the model's list of that number; an unknown one none. */
    @Test
    public void memberListRangeTakesTheListsMembers() {
        // Model 72 has accounts 1001 and 1002, and a member list numbered 1001 with cash as a
        // static entry and bank as the base of a dynamic entry.
        long model = 72L;
        DynamicObject cash = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
        cash.set("model", model);
        save(cash, "1001");
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
        bank.set("model", model);
        save(bank, "1002");
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject("bcm_memberlist");
        list.set("model", model);
        list.getDynamicObjectCollection("bcmstaticlist").addNew().set("memberid", cash.getLong("id"));
        list.getDynamicObjectCollection("bcmdynamiclist").addNew().set("base", bank.getLong("id"));
        save(list, "1001");

        List<String> numbers = new ArrayList<>();
        // The filter from buildFilter selects accounts, ordered by number; both members are found,
        // one through each kind of list entry.
        for (DynamicObject member : QueryServiceHelper.query("bcm_accountmembertree", "number",
                MemberListUtil.buildFilter(model, "bcm_accountmembertree", "1001").toArray(), "number")) {
            numbers.add(member.getString("number"));
        }
        assertEquals("[1001, 1002]", numbers.toString());
        // No list is numbered 1002, so buildFilter gives null rather than a filter that matches
        // nothing.
        assertNull(MemberListUtil.buildFilter(model, "bcm_accountmembertree", "1002"));
    }

    /**
     * Switching dynamic computing on records the model in the newest upgrade content, once; an equity group shares the
     * extension dimension's preset fields, once.
     */
    @Test
    public void dynamicComputingAndEquityGroupsKeepTheirRecordsOnce() {
        // An upgrade content row dated now, the one the lock call records the model into.
        DynamicObject content = BusinessDataServiceHelper.newDynamicObject("bcm_upgradecontent");
        content.set("delevertime", new java.util.Date());
        save(content, "U1");
        // The second call finds model 73 already in the entries and adds no row.
        DynamicComputingServiceHelper.lockUpgradeModelForChangeCM006(73L);
        DynamicComputingServiceHelper.lockUpgradeModelForChangeCM006(73L);
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(content.getPkValue(), "bcm_upgradecontent")
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(73L, entries.get(0).getLong("model"));

        // G1 is a common group at level 2 with the system member Amount at level 3 below it; G2,
        // with group type "2", is the equity group.
        DynamicObject common = extMember("G1", 2, 0L);
        DynamicObject preset = extMember("Amount", 3, common.getLong("id"));
        preset.set("issysmember", 1);
        SaveServiceHelper.save(new DynamicObject[] { preset });
        DynamicObject equity = extMember("G2", 2, 0L);
        equity.set("grouptype", "2");
        // The first call returns the one share it creates, and the second returns an empty list
        // because the share already exists.
        List<DynamicObject> shared = ExtDimensionHelper.savePreSharedMembers(Arrays.asList(equity));
        assertTrue(ExtDimensionHelper.savePreSharedMembers(Arrays.asList(equity)).isEmpty());
        assertEquals(1, shared.size());
        DynamicObject share = BusinessDataServiceHelper.loadSingle(shared.get(0).getPkValue(), "bcm_structofextend");
        // The share's long number is prefixed with the group, its issysmember is 4, and copyfrom
        // points at the preset Amount.
        assertEquals("G2!Amount 4 " + preset.getLong("id"), share.getString("longnumber") + " " + share.getInt("issysmember") + " " + share.getLong("copyfrom"));
    }

    /**
     * Extension members all go to model 74 with storage type 2 and a long number equal to their
     * number.
     */
    private static DynamicObject extMember(String number, int level, long parent) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        member.set("model", 74L);
        member.set("level", level);
        member.set("parent", parent);
        member.set("storagetype", 2);
        member.set("longnumber", number);
        return save(member, number);
    }

    /**
     * Each row is a mutable [id, number] list, the shape the F7's fuzzySearch filters.
     */
    private static List<Object> rows(DynamicObject... periods) {
        List<Object> rows = new ArrayList<>();
        for (DynamicObject period : periods) {
            rows.add(new ArrayList<Object>(Arrays.asList(period.getLong("id"), period.getString("number"))));
        }
        return rows;
    }

    /**
     * Returns the same object after saving, so callers can read its id and chain further sets.
     */
    private static DynamicObject save(DynamicObject member, String number) {
        member.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { member });
        return member;
    }
}
