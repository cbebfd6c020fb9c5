package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;

/** The members of a model's dimensions: the dimension manager (DimensionDisplayList) and the member edit pages. */
public class DimensionMemberJobTest {
    private JobHost host;
    private Object modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        modelId = CslSchemeJobTest.newModel(host, "MD01");
    }

    @After
    public void restore() {
        host.restore();
    }

    /** On a model made through the model form, a member added under the root of its Account dimension is listed by the manager. */
    @Test
    public void memberAddedUnderTheRootIsListed() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0");
        AbstractFormView edit = host.run("item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save");
        assertEquals("bcm_accountmembertree", edit.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(edit).toString());
        host.run("close");
        assertEquals(host.printed(), "[]", JobHost.errors(manager).toString());
        assertEquals("[Account, Account!1001]", longNumbers(manager).toString());
    }

    /** The model form's save gives the dimensions their preset members; the root takes no member beside it. */
    @Test
    public void presetMembersAreListedAndTheRootTakesNoSibling() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 过程(BP)");
        assertEquals("[Process, Process!ERpt, Process!ERpt!EIRpt, Process!ERpt!ERAdj, Process!Rpt, Process!Rpt!IRpt, "
                + "Process!Rpt!RAdj, Process!CS, Process!CT, Process!TCF, Process!BPNone]", longNumbers(manager).toString());

        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddlevel");
        assertEquals("[[tip] 不可创建与根成员平级的成员。]", manager.getMessages().toString());
        assertEquals("bcm_dimensionmanager", host.current().getFormId());
    }

    private static List<String> longNumbers(AbstractFormView manager) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : manager.getModel().getEntryEntity("treeentryentity")) {
            rows.add(row.getString("longnumber"));
        }
        return rows;
    }
}
