package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Integration schemes of a model made through the model form: the scheme list (ISSchemeListPlugin) and the scheme (ISSchemeEditPlugin). */
public class IntegrationSchemeJobTest {
    private JobHost host;
    private long modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        // The source and target systems are the platform's preset products: no form of the project makes them.
        host.run("open bcm_isproduct", "set number NGACC", "set name Ledger", "op save", "close");
        host.run("open bcm_isproduct", "set number NG", "set name Cloud", "op save", "close");
        host.run("open bcm_datasourceedit", "set number DSIS", "set name Cube", "set serveraddress 127.0.0.1",
                "set port 8080", "op save", "close");
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber IS", "set number IS", "set name Group",
                "set reporttype 1", "set startfy \"30\"", "set beginperiod \"1\"", "op save", "close", "close");
        modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "IS").toArray()).getLong("id");
    }

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A scheme added from the list under the root catalog takes the ledger's cloud target and a name from both,
     * starts at the model's first period and is listed; a second scheme of the same number is refused.
     */
    @Test
    public void schemeSavedIsListedAndItsNumberIsUnique() {
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm",
                "item toolbarap btn_addnew", "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close");
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "name,istarg.number,effectivedate,templatecatalog",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "IS01")});
        assertEquals(host.printed(), "Ledger-Cloud NG 2026-01-01", scheme.getString("name") + " "
                + scheme.getString("istarg.number") + " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(scheme.getDate("effectivedate")));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_schemecatalog", "type",
                new QFilter("id", "=", scheme.getLong("templatecatalog")).toArray()).getString("type"));
        assertEquals(1, ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());

        AbstractFormView again = host.run("item toolbarap btn_addnew", "set number is01", "f7 issrc " + product("NGACC"), "op save");
        assertTrue(again.getMessages().toString(), again.getMessages().contains("[tip] 存在相同编码的方案, 修改编码后重试。"));
        assertEquals(1, QueryServiceHelper.query("bcm_isscheme", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    private static long product(String number) {
        return QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }
}
