package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The report description dialog (bcm_editdescription, EditDescriptionPlugin): the show-description choice per template and user. */
public class ReportDescriptionJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The first OK stores the choice; a later OK for the same template and user changes that row. */
    @Test
    public void choiceIsStoredOncePerTemplateAndUser() {
        AbstractFormView dialog = host.run("open bcm_editdescription description=<p>Notes</p> isshowdescription=true userid=1 templateid=77",
                "set isshowdescription false", "click buttonap");
        assertEquals("[]", JobHost.errors(dialog).toString());
        assertTrue(host.printed(), dialog.isClosed());
        assertEquals("[false]", stored().toString());

        AbstractFormView again = host.run("open bcm_editdescription description=<p>Notes</p> isshowdescription=false userid=1 templateid=77",
                "set isshowdescription true", "click buttonap");
        assertTrue(again.isClosed());
        assertEquals("one row per template and user", "[true]", stored().toString());
    }

    private static java.util.List<Boolean> stored() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_editdescription", "isshowdescription",
                new QFilter[] { new QFilter("templateid", "=", "77").and("userid", "=", "1") });
        java.util.List<Boolean> flags = new java.util.ArrayList<>();
        rows.forEach(r -> flags.add(r.getBoolean("isshowdescription")));
        return flags;
    }
}
