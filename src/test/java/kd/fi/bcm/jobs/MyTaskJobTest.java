package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** My tasks: who a task list reaches (TaskListDisDetailsPlugin) and the parameters of a task catalog (TaskParamEdit),
 *  on a model and a task catalog made through their forms. */
public class MyTaskJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The details list every user the catalog is distributed to, directly or through a group, once each, by name. */
    @Test
    public void distributionDetailsListEachUserOnceByName() {
        long model = model(host);
        long catalog = catalog(host, model, "TL01");
        DynamicObject ann = user("Ann");
        DynamicObject bob = user("Bob");
        DynamicObject cid = user("Cid");
        DynamicObject group = named("bos_usergroup", "G1");
        member(group, bob);
        member(group, ann);
        distribute(catalog, new Object[] { "bos_user", cid }, new Object[] { "bos_usergroup", group }, new Object[] { "bos_user", bob });

        AbstractFormView page = host.run("open bcm_tasklistdisdetails catalogid=" + catalog + " modelid=\"" + model + "\"");

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("user"));
        }
        assertEquals("[Ann, Bob, Cid]", rows.toString());
        assertEquals(catalog, ((DynamicObject) page.getModel().getValue("tasklist")).getLong("id"));
    }

    /** Saving a catalog's parameters stores them and names the catalog's parameter task after the year, period and currency. */
    @Test
    public void savedParametersNameTheParameterTask() {
        long model = model(host);
        long catalog = catalog(host, model, "TP01");
        DynamicObject paramTask = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
        paramTask.set("taskcatalog", BusinessDataServiceHelper.loadSingle(catalog, "bcm_taskcatalog"));
        paramTask.set("tasktype", "1");
        SaveServiceHelper.save(new DynamicObject[] { paramTask });
        DynamicObject year = member("bcm_fymembertree", model, "FY2026");
        DynamicObject period = member("bcm_periodmembertree", model, "Period");
        DynamicObject currency = member("bcm_currencymembertree", model, "EC");

        AbstractFormView page = host.run("open bcm_taskparam taskcatalogid=" + catalog + " model=\"" + model + "\"",
                "set year " + year.getLong("id"), "set period " + period.getLong("id"), "set currency " + currency.getLong("id"), "op save");

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals("savesuccess", page.getReturnData());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_taskparam", "year,period,currency", new QFilter("taskcatalog", "=", catalog).toArray());
        assertEquals(period.getLong("id"), saved.getLong("period"));
        assertEquals("任务参数：" + year.getString("name") + "，" + period.getString("name") + "，" + currency.getString("name"),
                BusinessDataServiceHelper.loadSingle(paramTask.getPkValue(), "bcm_taskconfig").getString("name"));
    }

    private static DynamicObject member(String entity, long model, String number) {
        return QueryServiceHelper.queryOne(entity, "id,name", new QFilter[] { new QFilter("model", "=", model), new QFilter("number", "=", number) });
    }

    /** A model made through its form (bcm_model); answers its id. */
    static long model(JobHost host) {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080",
                "op save", "close");
        host.run("open bcm_model", "set shownumber MT01", "set number MT01", "set name Group", "set reporttype 1", "op save", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "MT01").toArray()).getLong("id");
    }

    /** A task catalog of the model made through its form (bcm_taskcatalog); answers its id. */
    static long catalog(JobHost host, long model, String number) {
        host.run("open bcm_taskcatalog", "set number " + number, "set name Catalog_" + number, "set model " + model, "op save", "close");
        return QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    static DynamicObject user(String name) {
        DynamicObject user = named("bos_user", name);
        user.set("name", name);
        user.set("email", name + "@example.com");
        SaveServiceHelper.save(new DynamicObject[] { user });
        return user;
    }

    static DynamicObject named(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    static void member(DynamicObject group, DynamicObject user) {
        DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
        staff.set("usergroup", group);
        staff.set("user", user);
        SaveServiceHelper.save(new DynamicObject[] { staff });
    }

    /** The catalog's distribution (bcm_userdistribute): rows of {type, user or group}. */
    static void distribute(long catalog, Object[]... rows) {
        DynamicObject dis = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
        dis.set("taskcatalog", BusinessDataServiceHelper.loadSingle(catalog, "bcm_taskcatalog"));
        for (Object[] row : rows) {
            DynamicObject entry = dis.getDynamicObjectCollection("userdisentry").addNew();
            entry.set("etype", row[0]);
            entry.set("eusers", row[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { dis });
    }
}
