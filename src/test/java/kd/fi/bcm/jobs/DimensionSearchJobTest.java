package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The member search of the dimension manager (DimensionDisplayList) and of a single-member picker (SingleMemberF7Plugin). */
public class DimensionSearchJobTest {
    private JobHost host;
    private long modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        modelId = host.newModel();
    }

    @After
    public void restore() {
        host.restore();
    }

    /** The number of the tree row a search focused on the page's tree entry, with the page's tips. */
    private static String focused(AbstractFormView page) {
        int row = ((TreeEntryGrid) page.getControl("treeentryentity")).getEntryState().getFocusRow();
        return page.getModel().getEntryEntity("treeentryentity").get(row).getString("number") + " " + JobHost.errors(page);
    }

    /**
     * The search box sends the fields it searches (number and name) with the text: on the manager a member is found by its
     * number and by part of its name, imagedown steps through several hits, a text matching nothing finds nothing without
     * an error; on the audit trail picker of a new template's dimension setting ATNone is found by part of its name.
     */
    @Test
    public void membersAreFoundByNumberOrPartOfTheirName() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close",
                "row treeentryentity 2", "item toolbarap baritemaddsub", "set number 1002", "set name \"Bank cash\"", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1003", "set name \"Petty cash\"", "op save", "close",
                "row treeentryentity 0", "search searchap 1002");
        assertEquals(host.printed(), "1002 []", focused(manager));
        assertEquals(host.printed(), "1003 []", focused(host.run("search searchap petty")));
        assertEquals(host.printed(), "1001 []", focused(host.run("search searchap cash")));
        assertEquals(host.printed(), "1002 []", focused(host.run("click imagedown")));
        assertEquals(host.printed(), "1003 []", focused(host.run("click imagedown")));
        host.run("search searchap zzz");
        assertEquals(host.printed(), "1003 [] [tip] 未找到匹配项。", focused(manager) + " " + manager.getMessages().get(manager.getMessages().size() - 1));

        AbstractFormView picker = host.run("close", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类",
                "item toolbarap btn_addcustomtemplate", "set number BS01", "set name Balance", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data={\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}",
                "item toolbarap btn_dimsetting", "f7 bcm_audittrialmembertree!audittrail!viewpanel", "search searchap none");
        assertEquals(host.printed(), "bcm_singlemember ATNone []", picker.getFormId() + " " + focused(picker));
    }

    /** Accounts 1001 > 100101 and 10010 > Z1 under Account: a hit under 10010 unfolds 10010 only, not its sibling 1001 whose number
     *  begins its own. */
    @Test
    public void aHitUnfoldsItsOwnPathOnly() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)");
        String[] parentAndChild = { "Account", "1001", "1001", "100101", "Account", "10010", "10010", "Z1" };
        for (int i = 0; i < parentAndChild.length; i += 2) {
            host.run("row treeentryentity " + ReportPageJobTest.row(manager, parentAndChild[i]), "item toolbarap baritemaddsub",
                    "set number " + parentAndChild[i + 1], "set name N" + parentAndChild[i + 1], "op save", "close");
        }
        host.run("search searchap z1");
        StringBuilder rows = new StringBuilder();
        manager.getModel().getEntryEntity("treeentryentity").forEach(row -> rows.append(row.getString("number")).append(' '));
        assertEquals(host.printed(), "Account ExchangeRate 1001 10010 Z1 ", rows.toString());
        assertEquals(host.printed(), "Z1 []", focused(manager));
    }

    private long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }

    /**
     * The organisation view's rows carry memberid, which its search starts from: a member is found by its number and by
     * part of its name, next and previous step between the hits.
     */
    @Test
    public void theOrganisationViewFindsMembersByNumberOrPartOfTheirName() {
        host.run("open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VQ7", "set name VQ7", "set islegalorgview true", "op save",
                "close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VQ7",
                "item toolbarap baritemaddsub", "set number Q10", "set name Northwind", "f7 currency 1", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number Q11", "set name \"Northwind Retail\"", "f7 currency 1", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number Q12", "set name Harbor", "f7 currency 1", "op save", "close", "node treeviewap 情景(S)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number SQ1", "set name Actual", "op save", "close", "close");
        host.enableOrgView(modelId, id("bcm_cslscheme", "VQ7"));
        AbstractFormView view = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "item toolbarap barorgview",
                "f7 cslscheme " + id("bcm_cslscheme", "VQ7"), "f7 scenario " + id("bcm_scenemembertree", "SQ1"), "f7 year " + id("bcm_fymembertree", "FY2026"),
                "f7 period " + id("bcm_periodmembertree", "M_YearTotal"), "search searchap q12");
        assertEquals(host.printed(), "Q12 []", focused(view));
        assertEquals(host.printed(), "Q10 []", focused(host.run("search searchap northwind")));
        assertEquals(host.printed(), "Q11 []", focused(host.run("click searchnext")));
        assertEquals(host.printed(), "Q10 []", focused(host.run("click searchbefore")));
    }
}
