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

/** Business rules: a new catalog node (bcm_bizrulescatalog, BizRuleCatalogEditPlugin). */
public class BizRuleJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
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
