/*
 * Checks that the description dialog keeps one show-description flag per template and user. A
 * template is made and saved first, then the dialog is opened twice for it with opposite flags and
 * confirmed each time. stored() reads every row for that template and user 1, so its size shows
 * duplicates and its values show the latest choice.
 */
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
    /**
     * A fresh instance per test gives each test its own signed-in host.
     */
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The first OK stores the choice; a later OK for the same template and user changes that row. */
    @Test
    public void choiceIsStoredOncePerTemplateAndUser() {
        long modelId = host.newModel(); // the template BS01 made on the template list, the signed-in user 1
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "Balance");
        // The client-side save posts the sheet JSON so the template record exists. The two closes
        // and "use bcm_apphome" leave the template pages.
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close", "use bcm_apphome");
        // stored() filters on this field, so it must be set before the first check.
        template = String.valueOf(ReportProcessJobTest.id("bcm_templateentity", modelId, "BS01"));
        // The dialog opens with the flag true, the test sets it to false, and buttonap confirms
        // it.
        AbstractFormView dialog = host.run("open bcm_editdescription description=<p>Notes</p> isshowdescription=true userid=1 templateid=" + template,
                "set isshowdescription false", "click buttonap");
        assertEquals("[]", JobHost.errors(dialog).toString());
        assertTrue(host.printed(), dialog.isClosed());
        // Exactly one row exists, holding the false chosen on the first OK.
        assertEquals("[false]", stored().toString());

        AbstractFormView again = host.run("open bcm_editdescription description=<p>Notes</p> isshowdescription=false userid=1 templateid=" + template,
                "set isshowdescription true", "click buttonap");
        assertTrue(again.isClosed());
        assertEquals("one row per template and user", "[true]", stored().toString());
    }

    private String template;

    /**
     * Collects the flag of each matching row in query order; an empty list means nothing was
     * stored.
     */
    private java.util.List<Boolean> stored() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_editdescription", "isshowdescription",
                new QFilter[] { new QFilter("templateid", "=", template).and("userid", "=", "1") });
        java.util.List<Boolean> flags = new java.util.ArrayList<>();
        rows.forEach(r -> flags.add(r.getBoolean("isshowdescription")));
        return flags;
    }
}
