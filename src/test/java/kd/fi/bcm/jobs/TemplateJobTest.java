package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Report templates: the version list of a template (TplVersionListPlugin). */
public class TemplateJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The list holds the versions of one template group; "open template" hands the chosen version back. */
    @Test
    public void versionListOpensTheChosenVersionOfTheGroup() {
        DynamicObject v1 = template("BS-V1", 7L);
        template("PL-V1", 8L);
        DynamicObject v2 = template("BS-V2", 7L);

        ListShowParameter open = new ListShowParameter();
        open.setBillFormId("bcm_templateentity");
        open.setFormId("bcm_tplversionlist");
        open.setCustomParam("group", 7L);
        host.current().showForm(open);
        List<kd.bos.form.IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView list = (AbstractFormView) views.get(views.size() - 1);
        host.run("use " + list.getPageId());

        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getPrimaryKeyValue());
        }
        assertEquals(host.printed(), "[" + v1.getPkValue() + ", " + v2.getPkValue() + "]", shown.toString());

        host.run("select 1", "item advcontoolbarap btn_opentpl");
        assertEquals("[]", JobHost.errors(list).toString());
        assertTrue(host.printed(), list.isClosed());
        assertEquals(v2.getPkValue(), list.getReturnData());
    }

    private static DynamicObject template(String number, long group) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        t.set("number", number);
        t.set("name", number);
        t.set("group", group);
        SaveServiceHelper.save(new DynamicObject[] { t });
        return t;
    }
}
