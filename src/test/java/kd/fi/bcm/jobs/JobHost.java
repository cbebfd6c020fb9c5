package kd.fi.bcm.jobs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.launcher.Launcher;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.Ignore;

/**
 * What the job tests share: a signed-in session through the launcher, an empty entity store that is put
 * back as it was after each test, and the form metadata of forms that the registry file does not list
 * (the number is the one the code opens or names, with the plug-in class that serves it).
 * Not a test itself: the ignore mark only keeps a JUnit run that is handed every file of this folder quiet.
 */
@Ignore("support of the job tests")
final class JobHost {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final Launcher launcher = new Launcher(new PrintStream(printed, true));
    private final Object store = EntityStore.snapshot();

    /**
     * Each test starts from an empty entity store (what other tests left there is put aside until restore) and
     * a session without the pages (and their messages) that other tests left open.
     */
    JobHost() {
        EntityStore.restore(new java.util.HashMap<String, Object>());
        for (IFormView page : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            kd.bos.mvc.SessionManager.getCurrent().removeView(page.getPageId());
        }
    }

    /** Signs the stand-in user in; the app home opens. */
    JobHost signIn() {
        launcher.signIn("bcm_apphome");
        return this;
    }

    /** Runs launcher commands, one a line. */
    AbstractFormView run(String... lines) {
        for (String line : lines) {
            launcher.run(line);
        }
        return (AbstractFormView) launcher.getCurrent();
    }

    /**
     * Makes the data source DS01 and the model M001 (Group) through their forms, as the README example does
     * (steps 1-2 of launcher/example.txt), back on the app home; the new model's id.
     */
    long newModel() {
        run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080",
                "op save", "close", "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001",
                "set name Group", "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
    }

    /**
     * Makes an org view of the model through its form (bcm_cslscheme, under the root catalog the model's save
     * made), back on the app home; the view's id.
     */
    long newOrgView(long modelId, String number) {
        run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number " + number, "set name " + number,
                "op save", "close", "use bcm_apphome");
        return QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", number) }).getLong("id");
    }

    /**
     * Adds the organisation (number, name) under the Entity root of the model through the dimension manager: a legal
     * org view made through its form, focused, and the manager's add (fields: further commands on the member page, e.g.
     * "f7 currency 2"); back on the app home; the member's id.
     */
    long newOrg(long modelId, String number, String name, String... fields) {
        run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number V" + number,
                "set name V" + number, "set islegalorgview true", "op save", "close", "use bcm_apphome",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree V" + number,
                "item toolbarap baritemaddsub", "set number " + number, "set name " + name);
        run(fields);
        run("op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", number) }).getLong("id");
    }

    /**
     * Enables the org view on the org view list (its row picked, btn_enable; a view without audited organisations asks
     * for its enable date first: chosen, the first day of the models' first year FY2026), as a user does before the view
     * pickers offer it; back on the app home.
     */
    void enableOrgView(long modelId, long viewId) {
        AbstractFormView list = run("use bcm_apphome", "open bcm_cslschemelist KEY_MODEL_ID=\"" + modelId + "\"");
        int row = 0;
        for (kd.bos.entity.datamodel.ListSelectedRow shown : ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            if (Long.valueOf(viewId).equals(shown.getPrimaryKeyValue())) {
                break;
            }
            row++;
        }
        if ("bcm_cslschemesetdate".equals(run("select " + row, "item toolbarap btn_enable").getFormId())) {
            run("set enabledate 2026-01-01T00:00:00", "click btnok");
        }
        run("use " + list.getPageId(), "close", "use bcm_apphome");
    }

    IFormView current() {
        return launcher.getCurrent();
    }

    List<String> messages() {
        return ((AbstractFormView) launcher.getCurrent()).getMessages();
    }

    String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The error messages a page shows (a plug-in event that threw, an operation that failed). */
    static List<String> errors(IFormView view) {
        List<String> errors = new java.util.ArrayList<>();
        for (String m : ((AbstractFormView) view).getMessages()) {
            if (m.startsWith("[error]")) {
                errors.add(m);
            }
        }
        return errors;
    }

    /** Puts the entity store back as it was before the test; what the thread cache kept of it goes too. */
    void restore() {
        EntityStore.restore(store);
        kd.bos.cache.ThreadCache.clear();
        // the cube of the model newModel makes, so a test's cells (an elimination written back) do not reach the next
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.dropCubeSchemes("M001");
        // the member trees kept by model number (the account picker's), so the next test's M001 reads its own members
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey("");
    }


    /** A workbook of one sheet ("data") with the rows given, written to the file. */
    static java.io.File workbook(java.io.File file, String[]... rows) throws java.io.IOException {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("data");
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) {
                    continue; // a blank row, which the file leaves out
                }
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        return file;
    }
}
