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
}
