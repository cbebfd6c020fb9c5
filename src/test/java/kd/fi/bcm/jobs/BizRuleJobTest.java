package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Business rules: a script rule added from the rule list (bcm_bizrulelist, BizRuleListPlugin) through the rule type
 * dialog (BizRuleConfigTypePlugin) and the rule page (bcm_bizruleentity, BizRuleEditPlugin); a new catalog node
 * (bcm_bizrulescatalog, BizRuleCatalogEditPlugin).
 */
public class BizRuleJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** A rule added on the model's IRpt process is saved with its script and listed under that process. */
    @Test
    public void scriptRuleAddedOnAProcessIsSavedAndListed() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)");
        AbstractFormView rule = host.run("item toolbarap bar_add", "set config_type \"1\"", "click btn_ok", "set number R001", "set name Rule1", "item toolbarap bar_save",
                "custom debugcontent return_script_data_save " + script("v('A.1001') = 1;"));
        assertEquals("bcm_bizruleentity", rule.getFormId());
        assertEquals("[]", JobHost.errors(rule).toString());
        host.run("close");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(rule.getModel().getValue("id"), "bcm_bizruleentity");
        assertEquals("v('A.1001') = 1;", saved.getString("debug"));
        assertEquals(1, ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    /** The root of the rule catalogs takes no rule. */
    @Test
    public void noRuleOnTheRootCatalog() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 0");
        host.run("item toolbarap bar_add", "set config_type \"1\"", "click btn_ok");
        assertEquals("bcm_bizrulelist", host.current().getFormId());
        assertTrue(list.getMessages().toString(), list.getMessages().toString().contains("不可在此分类上创建业务规则"));
    }

    /** Saving a new node places it under its parent: level, next sequence and long number. */
    @Test
    public void newCatalogNodeTakesItsPlaceUnderTheParent() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MB01");
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject root = catalog(model, null, "ROOT", 1, 1, "ROOT");
        catalog(model, root, "A", 2, 4, "ROOT!A");

        AbstractFormView page = host.run("open bcm_bizrulescatalog model=" + model.getPkValue() + " parent=" + root.getPkValue(),
                "set number B", "set name RulesB", "op save");

        assertEquals("[]", JobHost.errors(page).toString());
        assertTrue(host.printed(), page.isClosed());
        List<?> ids = (List<?>) page.getReturnData();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ids.get(0), "bcm_bizrulescatalog");
        assertEquals(2, saved.getInt("level"));
        assertEquals(5, saved.getInt("kseq"));
        assertEquals("ROOT!B", saved.getString("longnumber"));
        assertEquals(root.getPkValue(), saved.getDynamicObject("parent").getPkValue());
    }

    /** The script as the editor control sends it (Base64). */
    private static String script(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static DynamicObject catalog(DynamicObject model, DynamicObject parent, String number, int level, int kseq,
            String longNumber) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
        node.set("model", model);
        node.set("parent", parent);
        node.set("number", number);
        node.set("name", number);
        node.set("level", level);
        node.set("kseq", kseq);
        node.set("longnumber", longNumber);
        SaveServiceHelper.save(new DynamicObject[] { node });
        return node;
    }
}
