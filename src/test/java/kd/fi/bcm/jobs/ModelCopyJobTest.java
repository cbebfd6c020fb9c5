package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The model copy page (bcm_modelcopyandtransfer, BcmModelCopyAndTransferPlugin) opened for a model of the model list. */
public class ModelCopyJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The page takes the source model and its dimensions; a target number that is not a plain code, or the source's own, is refused. */
    @Test
    public void copyTakesTheSourceAndChecksTheTargetNumber() {
        long modelId = CslSchemeJobTest.newModel(host, "CP01");
        Object permId = QueryServiceHelper.queryOne("bcm_modelperm", "id", new QFilter("model", "=", modelId).toArray()).get("id");
        AbstractFormView page = host.run("open bcm_modelcopyandtransfer modelIdParam=" + permId);
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals(modelId, ((DynamicObject) page.getModel().getValue("model")).getLong("id"));
        host.run("print");
        assertTrue(host.printed(), host.printed().matches("(?s).*MulComboEdit\\[dimensionmul\\][^\\n]*=组织.*"));

        page.getModel().setValue("tgmodelname", new OrmLocaleValue("Copy"));
        host.run("set tgmodel CP-2", "item toolbarap buttonok", "set tgmodel CP01", "item toolbarap buttonok");
        assertTrue(page.getMessages().toString(), page.getMessages().contains("[tip] 目标体系编码只能包含数字、字母和下划线。"));
        assertTrue(page.getMessages().toString(), page.getMessages().contains("[tip] 目标体系与原体系编码不能相同，请修改后再次执行。"));
        assertEquals(1, QueryServiceHelper.query("bcm_model", "id", null).size());
    }

    /** A model made through its forms, copied from the model list's copy page, is listed with as many dimensions and
     *  members as its source, each of the copy's own; its scenarios keep their periods. */
    @Test
    public void aCopyIsListedWithTheSourcesDimensionsAndMembers() {
        long modelId = newModelWithScenario();
        AbstractFormView page = host.run("open bcm_modelpermlist", "select 0", "item toolbarap modelcpandtran", "set tgmodel M002",
                "set tgmodelname Copy", "item toolbarap buttonok");
        assertTrue(host.printed(), page.getMessages().contains("[success] 复制完成"));
        host.run("close", "open bcm_modellist", "print");
        assertTrue(host.printed(), host.printed().matches("(?s).*\\[1\\] \\d+ CUBEM002\\d* Copy.*"));
        long copyId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        assertEquals(members(modelId, "bcm_dimension"), members(copyId, "bcm_dimension"));
        assertEquals(members(modelId, "bcm_entitymembertree"), members(copyId, "bcm_entitymembertree"));
        assertEquals(members(modelId, "bcm_periodmembertree"), members(copyId, "bcm_periodmembertree"));
        assertTrue(scenePeriods(modelId), scenePeriods(modelId).contains("ACT=[M_YearTotal]"));
        assertEquals(scenePeriods(modelId), scenePeriods(copyId));
    }

    /** A copy keeps the template catalogs that the source's template list made, each of the copy's own. */
    @Test
    public void aCopyKeepsTheSourcesTemplateCatalogs() {
        long modelId = host.newModel();
        host.run("open bcm_papertemplatelist", "set model " + modelId, "close");
        AbstractFormView page = host.run("open bcm_modelpermlist", "select 0", "item toolbarap modelcpandtran", "set tgmodel M002",
                "set tgmodelname Copy", "item toolbarap buttonok");
        assertTrue(host.printed(), page.getMessages().contains("[success] 复制完成"));
        long copyId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        assertTrue(members(modelId, "bcm_templatecatalog"), members(modelId, "bcm_templatecatalog").length() > 2);
        assertEquals(members(modelId, "bcm_templatecatalog"), members(copyId, "bcm_templatecatalog"));
    }

    /** A model exported from the copy page (a package downloaded) is imported on the model list's import page under
     *  another number, with as many dimensions and members as its source and its scenarios' periods; the import refuses a package without a number. */
    @Test
    public void anExportedModelIsImportedUnderAnotherNumber() throws java.io.IOException {
        long modelId = newModelWithScenario();
        java.io.File pack = java.io.File.createTempFile("model", ".zip");
        pack.deleteOnExit();
        AbstractFormView page = host.run("open bcm_modelpermlist", "select 0", "item toolbarap modelcpandtran", "set modelgroup 10",
                "set tgmodel \"\"", "item toolbarap buttonok", "download " + pack.getPath());
        assertTrue(host.printed(), page.getMessages().contains("[success] 导出关系数据库成功。") && pack.length() > 0);
        AbstractFormView upload = host.run("close", "item toolbarap import", "upload " + pack.getPath() + " attachment",
                "set number \"\"", "click confirm");
        assertTrue(upload.getMessages().toString(), upload.getMessages().contains("[tip] 请输入体系编码。"));
        host.run("set number M003", "set name Imported", "f7 datasource " + QueryServiceHelper.queryOne("bcm_model", "datasource",
                new QFilter("id", "=", modelId).toArray()).getLong("datasource"), "click confirm", "confirm yes");
        assertTrue(host.printed(), upload.getMessages().contains("[success] 导入完成"));
        long importedId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M003").toArray()).getLong("id");
        assertEquals(members(modelId, "bcm_dimension"), members(importedId, "bcm_dimension"));
        assertEquals(members(modelId, "bcm_accountmembertree"), members(importedId, "bcm_accountmembertree"));
        assertEquals(scenePeriods(modelId), scenePeriods(importedId));
    }

    /** An encrypted package imported with a wrong password is refused, and its import's transfer log is closed as cancelled, not left running. */
    @Test
    public void anImportWithAWrongPasswordEndsItsLog() throws java.io.IOException {
        long modelId = host.newModel();
        java.io.File pack = java.io.File.createTempFile("model", ".zip");
        pack.deleteOnExit();
        AbstractFormView upload = host.run("open bcm_modelpermlist", "select 0", "item toolbarap modelcpandtran", "set modelgroup 10", "set tgmodel \"\"",
                "set encryptexp true", "set secretkey abc123", "item toolbarap buttonok", "download " + pack.getPath(), "close", "item toolbarap import",
                "upload " + pack.getPath() + " attachment", "set number M003", "set name Imported", "set cypher abc124", "f7 datasource "
                + QueryServiceHelper.queryOne("bcm_model", "datasource", new QFilter("id", "=", modelId).toArray()).getLong("datasource"),
                "click confirm", "confirm yes");
        assertTrue(host.printed(), upload.getMessages().contains("[error] 解压密码错误。"));
        assertEquals(host.printed(), "0", QueryServiceHelper.queryOne("bcm_transfermodel_log", "actionstatus",
                new QFilter("targetmodelshownum", "=", "M003").toArray()).getString("actionstatus")); // cancelled, no longer 1 (running)
    }

    /**
     * The member pages of a model exported and imported under another number open from its manager and save as on
     * its source: the organisation P61 (its inner and outer flags check boxes, as EntityMemberEdit casts them), the dimensions'
     * roots (their aggregation sign a text, empty as the model's save gives it) and the scenario root (isversioned a check box).
     * Before: ClassCastException String cannot be cast to Boolean on P61 and the scenario root, NullPointerException on the roots.
     */
    @Test
    public void anImportedModelsMemberPagesOpenAndSave() throws java.io.IOException {
        long modelId = host.newModel();
        host.newOrg(modelId, "P61", "Plant61", "f7 currency 1");
        java.io.File pack = java.io.File.createTempFile("model", ".zip");
        pack.deleteOnExit();
        host.run("open bcm_modelpermlist", "select 0", "item toolbarap modelcpandtran", "set modelgroup 10", "set tgmodel \"\"", "item toolbarap buttonok",
                "download " + pack.getPath(), "close", "item toolbarap import", "upload " + pack.getPath() + " attachment", "set number M003", "set name Imported",
                "f7 datasource " + QueryServiceHelper.queryOne("bcm_model", "datasource", new QFilter("id", "=", modelId).toArray()).getLong("datasource"),
                "click confirm", "confirm yes", "close", "close");
        long importedId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M003").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + importedId + "\"");
        java.util.List<String> errors = new java.util.ArrayList<>();
        for (String dimension : new String[] { "科目(A)", "财年(Y)", "情景(S)", "币种(C)", "过程(BP)", "审计线索(AT)", "变动类型(CT)", "数据分类(DS)",
                "多准则(MG)" }) {
            errors.addAll(JobHost.errors(host.run("node treeviewap " + dimension, "link number 0 treeentryentity")));
            host.run("close");
        }
        AbstractFormView org = host.run("node treeviewap 组织(E)", "node cslschemetree VP61", "link number 0 treeentryentity", "set description Office",
                "item toolbarap bar_save", "confirm ok");
        errors.addAll(JobHost.errors(org));
        assertEquals(host.printed(), "[]", errors.toString());
        AbstractFormView reopened = host.run("close", "link number 0 treeentryentity");
        assertEquals(host.printed(), "P61 Office", reopened.getModel().getValue("number") + " " + reopened.getModel().getValue("description"));
    }

    /**
     * The Period root of the repo's package launcher/data/M004-old.zip, once imported, opens from its manager (its
     * start and end month and day 0, a period without a start date) and saves its description.
     */
    @Test
    public void anImportedPackagesPeriodRootOpensAndSaves() {
        long modelId = host.newModel();
        host.run("open bcm_modelpermlist", "item toolbarap import", "upload src/main/resources/launcher/data/M004-old.zip attachment", "set number M004",
                "set name Old", "f7 datasource " + QueryServiceHelper.queryOne("bcm_model", "datasource", new QFilter("id", "=", modelId).toArray()).getLong("datasource"),
                "click confirm", "confirm yes", "close", "close");
        long importedId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M004").toArray()).getLong("id");
        AbstractFormView root = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + importedId + "\"", "node treeviewap 期间(P)", "link number 0 treeentryentity",
                "set description Periods", "item toolbarap bar_save", "confirm ok");
        assertEquals(host.printed(), "[]", JobHost.errors(root).toString());
        root = host.run("close", "link number 0 treeentryentity");
        assertEquals(host.printed(), "Period 0 Periods", root.getModel().getValue("number") + " " + root.getModel().getValue("effmonth") + " "
                + root.getModel().getValue("description"));
    }

    /**
     * A model detailed to months and quarters, with a dimension of its own, exported from the copy page is imported
     * under another number; its M_M02 opens with its previous period M_M01, M_M01 opens,
     * and its own dimension's member opens.
     */
    @Test
    public void aModelDetailedToMonthsIsImportedFromItsOwnPackage() throws java.io.IOException {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "set isdetailtoqrt true", "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        java.io.File pack = java.io.File.createTempFile("model", ".zip");
        pack.deleteOnExit();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set dimchoice 1", "click btnok", "use bcm_dimensionmanager",
                "confirm yes", "set number Channel", "set shortnumber CH", "set name Channel", "click bar_confirm", "op save", "click bar_confirm",
                "use bcm_dimensionmanager", "node treeviewap Channel(CH)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number CH01",
                "set name Online", "op save", "close", "close", "open bcm_modelpermlist", "select 0", "item toolbarap modelcpandtran", "set modelgroup 10",
                "set tgmodel \"\"", "item toolbarap buttonok", "download " + pack.getPath(), "close", "item toolbarap import", "upload " + pack.getPath()
                + " attachment", "set number M003", "set name Imported", "f7 datasource " + QueryServiceHelper.queryOne("bcm_model", "datasource",
                new QFilter("id", "=", modelId).toArray()).getLong("datasource"), "click confirm", "confirm yes", "close", "close");
        long importedId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M003").toArray()).getLong("id");
        AbstractFormView period = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + importedId + "\"", "node treeviewap 期间(P)",
                "row treeentryentity 1 expand", "link number 3 treeentryentity");
        java.util.List<String> errors = new java.util.ArrayList<>(JobHost.errors(period));
        String shown = period.getModel().getValue("number") + " " + period.getModel().getValue("lastperiod");
        AbstractFormView first = host.run("close", "link number 2 treeentryentity");
        errors.addAll(JobHost.errors(first));
        shown += " " + first.getModel().getValue("number");
        AbstractFormView member = host.run("close", "node treeviewap Channel(CH)", "link number 2 treeentryentity");
        errors.addAll(JobHost.errors(member));
        assertEquals(host.printed(), "[] M_M02 M_M01 M_M01 CH01", errors + " " + shown + " " + member.getModel().getValue("number"));
    }

    /** A model package (launcher/data/M001-budget.zip) imported into a store that holds only a data source is listed with its
     *  report type, and its dimension manager opens its members. */
    @Test
    public void aModelImportedIntoAnEmptyStoreIsListed() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long dataSource = QueryServiceHelper.queryOne("bcm_datasourceedit", "id", new QFilter("number", "=", "DS01").toArray()).getLong("id");
        host.run("open bcm_modelpermlist", "item toolbarap import", "upload src/main/resources/launcher/data/M001-budget.zip attachment",
                "set number M520", "set name Budget", "f7 datasource " + dataSource, "click confirm", "confirm yes", "close", "close");
        AbstractFormView list = host.run("open bcm_modellist");
        assertEquals(host.printed(), 1, ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,reporttype,startfy", new QFilter("shownumber", "=", "M520").toArray());
        assertEquals("1 30", model.getString("reporttype") + " " + model.getString("startfy"));
        AbstractFormView manager = host.run("close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model.getLong("id") + "\"", "node treeviewap 期间(P)");
        assertEquals(host.printed(), "Period M_YearTotal", manager.getModel().getValue("number", 0) + " " + manager.getModel().getValue("number", 1));
    }

    /** A model made through its forms, with a scenario ACT made on the dimension manager that reports on the year total (its page shows no error). */
    private long newModelWithScenario() {
        long modelId = host.newModel();
        AbstractFormView scenario = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "f7 sceneperiod "
                + QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "M_YearTotal")
                        .toArray()).getLong("id"), "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(scenario).toString());
        AbstractFormView stored = host.run("close", "link number 1 treeentryentity"); // the saved member opened again from the manager
        assertEquals(host.printed(), "[Actual, []]", java.util.Arrays.asList(stored.getModel().getValue("name"), JobHost.errors(stored)).toString());
        host.run("close", "close");
        return modelId;
    }

    private static String scenePeriods(long modelId) {
        java.util.Map<String, java.util.Set<String>> periods = new java.util.TreeMap<>();
        for (DynamicObject scene : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_scenemembertree", "number,sceneperiod",
                new QFilter("model", "=", modelId).toArray())) {
            java.util.Set<String> numbers = periods.computeIfAbsent(scene.getString("number"), number -> new java.util.TreeSet<>());
            scene.getDynamicObjectCollection("sceneperiod").forEach(row -> numbers.add(row.getDynamicObject("fbasedataid").getString("number")));
        }
        return periods.toString();
    }

    private static String members(long modelId, String entity) {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        QueryServiceHelper.query(entity, "number", new QFilter("model", "=", modelId).toArray()).forEach(m -> numbers.add(m.getString("number")));
        java.util.Collections.sort(numbers);
        return numbers.toString();
    }
}
