package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A consolidation scheme (org view) made through its form (bcm_cslscheme, CslSchemeAndCatalogEditPlugin). */
public class CslSchemeJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /** A model made through the model form, as a user makes it. */
    static long newModel(JobHost host, String number) {
        host.run("open bcm_datasourceedit", "set number DS" + number, "set name Cube", "set serveraddress 127.0.0.1",
                "set port 8080", "op save", "close");
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber " + number, "set number " + number,
                "set name Group", "set reporttype 1", "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", number).toArray()).getLong("id");
    }

    /**
     * A report app model's save makes its default org view DefaultScheme (enabled, node type 1, under the root), which the
     * report app reads by its number: the dimension manager files an organisation added on the member form and those imported
     * from a sheet in it and deletes an organisation (its change time kept under the view), and the template member picker on
     * organisations starts on it.
     */
    @Test
    public void reportModelsDefaultOrgViewTakesItsOrganisations() throws java.io.IOException {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube", "set serveraddress 127.0.0.1", "set port 8080", "op save",
                "close", "open bcm_modellist appId=rpt", "item toolbarap tblnew", "set shownumber R001", "set number R001", "set name Report",
                "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "R001").toArray()).getLong("id");
        DynamicObject view = QueryServiceHelper.queryOne("bcm_cslscheme", "id,nodetype,isenable,parent.number",
                new QFilter("model", "=", modelId).and("number", "=", "DefaultScheme").toArray());
        assertEquals("1 true root", view.getString("nodetype") + " " + view.getBoolean("isenable") + " " + view.getString("parent.number"));
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=rpt", "node treeviewap 组织(E)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E01", "set name E01", "f7 currency 1", "op save", "close");
        assertEquals(host.printed(), view.getLong("id"), QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                new QFilter("model", "=", modelId).and("number", "=", "E01").toArray()).getLong("cslscheme"));
        java.io.File orgs = JobHost.workbook(folder.newFile("orgs.xlsx"), new String[][] {{"x # bcm_entitymemberimp # bcm"}, {""},
                {"dimension.number", "currency.number", "storagetype", "parent.number", "number", "name", "isindependentorg", "isinnerorg"},
                {"Dimension", "Currency", "Storage type", "Parent", "Number", "Name", "Independent", "Inner"},
                {"Entity", "CNY", "2", "Entity", "R01", "Head", "true", "true"}});
        host.run("node treeviewap 币种(C)", "item toolbarap baritemsysimp", "select 0", "click btnok", "close", "node treeviewap 组织(E)",
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + orgs, "click btnok", "close", "close", "use bcm_dimensionmanager");
        assertEquals(host.printed(), view.getLong("id"), QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                new QFilter("model", "=", modelId).and("number", "=", "R01").toArray()).getLong("cslscheme"));
        host.run("node treeviewap 组织(E)", "row treeentryentity 1", "item toolbarap baritemdel", "click btn_ok", "use bcm_dimensionmanager");
        assertEquals(host.printed(), "[]", JobHost.errors(manager).toString());
        assertTrue(host.printed(), manager.getMessages().contains("[success] 删除成功。"));
        AbstractFormView picker = host.run("open bcm_mulmemberf7_tem_ic KEY_MODEL_ID=\"" + modelId + "\" dimension=\"1\" sign=\"Entity\" appId=rpt");
        assertEquals(host.printed(), view.getLong("id"), ((DynamicObject) picker.getModel().getValue("cslscheme")).getLong("id"));
    }

    /**
     * An org view kept by permission class (scope 1, which shows its permission class field) picks one of its own model's
     * permission classes (made on bcm_permissionclass, as a user makes them): another model's is refused, as its list shows it
     * not; the model's own is picked and kept for the view by the save.
     */
    @Test
    public void viewByPermissionClassPicksOneOfItsModelsClasses() {
        long modelId = newModel(host, "CS01");
        long other = newModel(host, "CS02");
        host.run("open bcm_permissionclass model=" + modelId, "set number PCB", "set name PCB", "click confirm", "use bcm_apphome",
                "open bcm_permissionclass model=" + other, "set number PCX", "set name PCX", "click confirm", "use bcm_apphome");
        long own = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PCB").toArray()).getLong("id");
        long foreign = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PCX").toArray()).getLong("id");
        AbstractFormView form = host.run("open bcm_cslscheme model=" + modelId + " isScheme=true", "set number V01", "set name Kept",
                "set scope \"1\"", "f7 permclass " + foreign);
        assertTrue(host.printed(), form.getMessages().contains("[error] f7 permclass: " + foreign + " is not in the list its pick shows"));
        host.run("f7 permclass " + own, "op save");
        long view = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("model", "=", modelId).and("number", "=", "V01").toArray()).getLong("id");
        assertEquals(host.printed(), own, QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass", new QFilter("entityname", "=", "bcm_cslscheme")
                .and("entityid", "=", view).toArray()).getLong("permclass"));
    }

    /**
     * The new scheme goes under the model's first catalog, one level below it, as a disabled leaf, and its edit
     * page opens; a second scheme of the same number is refused.
     */
    @Test
    public void newSchemeGoesUnderTheCatalogAndItsNumberIsUnique() {
        long modelId = newModel(host, "CS01");
        // The org views' root catalog, which the model's save makes.
        DynamicObject root = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("nodetype", "=", "0")});

        AbstractFormView form = host.run("open bcm_cslscheme model=" + modelId + " isScheme=true", "set number V01",
                "set name Legal", "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(form).toString());
        assertEquals(host.printed(), "bcm_cslschemeedit", host.current().getFormId());
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent,level,nodetype,isleaf,isenable",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "V01")});
        assertEquals(root.getLong("id"), scheme.getLong("parent"));
        assertEquals("2 1 true false", scheme.getInt("level") + " " + scheme.getString("nodetype") + " "
                + scheme.getBoolean("isleaf") + " " + scheme.getBoolean("isenable"));

        AbstractFormView again = host.run("close", "open bcm_cslscheme model=" + modelId + " isScheme=true",
                "set number V01", "set name Again", "op save");
        assertTrue(again.getMessages().toString(), again.getMessages().contains("[tip] 已存在相同编码的分类或组织视图，请修改后再保存。"));
        assertEquals(1, QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter("model", "=", modelId).and("number", "=", "V01").toArray()).size());
    }

    /**
     * The organisations of a management view added on its edit page (CslSchemeEditPlugin): the first on the empty tree
     * (btn_quickimport), one under it (bar_addfictitiousorg) and one beside that (addnewlevel), each on the organisation
     * page the buttons open (bcm_cslschemeaddorg, AddFictitiousOrgPlugin), which refuses a number the view holds and one
     * the model holds; the saved tree keeps them under the first, and the legal view's organisation imported under the last
     * (bar_import, bcm_cslschemeimport, refused with none picked).
     */
    @Test
    public void organisationsAddedOnTheViewPageAreSavedUnderTheFirst() {
        long modelId = host.newModel();
        long legal = host.newOrg(modelId, "E01", "Legal");
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VM01",
                "set name VM01", "op save", "click btn_quickimport");
        assertEquals("bcm_cslschemeaddorg", page.getFormId());
        host.run("set number G01", "set name Group", "click btnok", "use bcm_cslschemeedit", "item toolbarap bar_addfictitiousorg",
                "set number g01", "set name Sub", "click btnok");
        assertTrue(host.printed(), host.messages().contains("[tip] 本组织视图已存在相同编码组织，请修改。"));
        host.run("set number e01", "click btnok");
        assertTrue(host.printed(), host.messages().contains("[tip] 系统中该编码已存在。"));
        host.run("set number S01", "click btnok", "use bcm_cslschemeedit", "item toolbarap addnewlevel", "set number S02",
                "set name Sub2", "click btnok", "use bcm_cslschemeedit", "item toolbarap bar_save");
        assertTrue(host.printed(), host.messages().contains("[success] 保存成功。"));
        long legalView = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id");
        host.run("item toolbarap bar_import", "click btn_ok"); // the legal view's E01 imported as shared under the focused S02
        assertTrue(host.printed(), host.messages().contains("[tip] 请选择组织树节点。"));
        host.run("node cslschemetree " + legalView, "node waitforselecttree " + legal, "set combo_range 10", "click btn_ok", "use bcm_cslschemeedit",
                "item toolbarap bar_save");

        long view = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VM01").toArray()).getLong("id");
        StringBuilder saved = new StringBuilder();
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,name,parent.number,currency.number",
                new QFilter("cslscheme", "=", view).toArray(), "number")) {
            saved.append(org.getString("number")).append(' ').append(org.getString("name")).append(" <- ")
                    .append(org.getString("parent.number")).append(' ').append(org.getString("currency.number")).append("; ");
        }
        assertEquals("E01 Legal <- S02 null; G01 Group <- Entity CNY; S01 Sub <- G01 CNY; S02 Sub2 <- G01 CNY; ", saved.toString());
    }

    /**
     * The org view list (bcm_cslschemelist, CslSchemeListPlugin) lists the views under the root catalog: btn_view shows a
     * view's organisations (bcm_cslschemeview); btn_move refuses a disabled view and opens bcm_cslschememove for an enabled one.
     */
    @Test
    public void orgViewListShowsAViewAndMovesOnlyAnEnabledOne() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Legal");
        long root = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("nodetype", "=", "0")}).getLong("id");
        String list = "open bcm_cslschemelist KEY_MODEL_ID=\"" + modelId + "\"";
        AbstractFormView view = host.run("use bcm_apphome", list, "node templatecatalog " + root, "select 1", "item toolbarap btn_view");
        assertEquals(host.printed(), "bcm_cslschemeview", view.getFormId());
        assertEquals(host.printed(), "E01 Legal", view.getModel().getValue("number", 0) + " " + view.getModel().getValue("name", 0));
        host.run("use bcm_cslschemelist", "item toolbarap btn_move");
        assertTrue(host.printed(), host.messages().contains("[tip] 未启用的组织不允许移动。"));
        AbstractFormView move = host.run("close", list, "node templatecatalog " + root, "select 0", "item toolbarap btn_move");
        assertEquals(host.printed(), "bcm_cslschememove", move.getFormId());
    }

    /** The org view upgrade's result page (no code opens it; the upgrade's caller passes its result) shows the result and the note. */
    @Test
    public void upgradeInfoShowsTheCallersResult() {
        AbstractFormView info = host.run("open bcm_upgradeorgviewinfo operationInfo=\"升级成功\"", "print");
        assertEquals("bcm_upgradeorgviewinfo", info.getFormId());
        assertTrue(host.printed(), host.printed().contains("Label[labelresult] text=升级成功"));
        assertTrue(host.printed(), host.printed().contains("Label[labelinfo] text=请注意：升级成功后"));
    }
}
