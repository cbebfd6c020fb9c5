/*
 * Checks that the template pick-list filter built by TemplateIndividuationPlugin keeps only the
 * highest version with status "1" in each template group. The test saves templates straight into
 * the entity store and lets the plugin add its filters to a pick-list event. It then runs those
 * filters as a query ordered by number.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A template pick list offers the newest enabled version of each template group. */
public class TemplateIndividuationPluginTest {
    /**
     * JUnit 4 creates a new instance for each test, so this snapshot is taken before every test,
     * and restore puts it back afterwards.
     */
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void pickListKeepsTheNewestVersionOfEachGroup() {
        // Starting from an empty store means only the four templates saved below can match the
        // filter.
        EntityStore.restore(new java.util.HashMap<String, Object>());
        template("BS", 7L, "1.0", "1");
        Object newest = template("BS", 7L, "2.0", "1");
        // Version 3.0 is the highest in group 7 but has status "0", so version 2.0 is the one
        // expected for that group.
        template("BS", 7L, "3.0", "0");
        Object other = template("PL", 8L, "1.0", "1");
        ListShowParameter pickList = new ListShowParameter();
        pickList.setBillFormId("bcm_templateentity");
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(new BasedataEdit(), pickList);
        new TemplateIndividuationPlugin().buildBaseDataCoreFilter(event);

        List<Object> offered = new ArrayList<>();
        // Ordering by number puts BS before PL, and that fixes the order in the expected string.
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", event.getQfilters().toArray(new QFilter[0]), "number")) {
            offered.add(row.get("id"));
        }
        assertEquals("[" + newest + ", " + other + "]", offered.toString());
    }

    private static Object template(String number, long group, String version, String status) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        t.set("number", number);
        t.set("group", group);
        t.set("versionnumber", new java.math.BigDecimal(version));
        t.set("status", status);
        t.set("templatetype", "0");
        SaveServiceHelper.save(new DynamicObject[] { t });
        return t.getPkValue();
    }
}
