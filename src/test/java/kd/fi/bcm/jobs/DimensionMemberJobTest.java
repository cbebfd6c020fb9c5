package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The members of a model's dimensions: the dimension manager (DimensionDisplayList) and the member edit pages. */
public class DimensionMemberJobTest {
    private JobHost host;
    private Object modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        DynamicObject model = save("bcm_model", "number", "MX01", "shownumber", "MX01", "name", "Group", "reporttype", "1");
        modelId = model.getPkValue();
        DynamicObject account = save("bcm_dimension", "model", modelId, "number", "Account", "name", "科目", "shortnumber", "A",
                "dseq", 2, "membermodel", "bcm_accountmembertree", "issysdimension", "1");
        save("bcm_accountmembertree", "model", modelId, "dimension", account.getPkValue(), "number", "Account", "name", "科目",
                "longnumber", "Account", "level", 1, "dseq", 1, "parent", 0L, "storagetype", "4", "aggoprt", "", "issysmember", 1);
    }

    @After
    public void restore() {
        host.restore();
    }

    /** A member added under the root of the Account dimension through its edit page is listed by the manager. */
    @Test
    public void memberAddedUnderTheRootIsListed() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0");
        AbstractFormView edit = host.run("item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save");
        assertEquals("bcm_accountmembertree", edit.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(edit).toString());
        host.run("close");
        assertEquals(host.printed(), "[]", JobHost.errors(manager).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : manager.getModel().getEntryEntity("treeentryentity")) {
            rows.add(row.getString("longnumber"));
        }
        assertEquals("[Account, Account!1001]", rows.toString());
    }

    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            o.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }
}
