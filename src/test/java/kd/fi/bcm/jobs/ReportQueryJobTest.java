package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries: the cube query page (bcm_query_mainpage, OlapQueryDataPlugin, as the model list opens it) with its sign-in
 * check (bcm_query_checklogin, LoginPlugin), the SQL query page (bcm_sqlquery, SqlQueryPlugin) and the result tab
 * both open (bcm_query_result, SqlQueryResultPlugin).
 */
public class ReportQueryJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();
    private final long modelId = host.newModel();

    @After
    public void restore() {
        host.restore();
    }

    /** The cells of the members chosen on the query page's member pickers are listed with their amounts. */
    @Test
    public void cubeQueryListsTheCellsOfTheChosenMembers() throws java.io.IOException {
        host.newOrg(modelId, "E01", "Shop");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        // the cell imported on the model list's import page
        ModelConfigJobTest.importCells(host, folder.getRoot(), "E01;1001;M_YearTotal;FY2026;Scenario;OC;IRpt;EntityInput;ICNone;ChangeType;Actual;MultiGAAP;DataType;120");
        AbstractFormView query = host.run("close", "use bcm_modelpermlist", "select 0", "item toolbarap btn_olapquery");
        for (String pick : new String[] { "entity:E01", "account:1001", "scenario:Scenario", "year:FY2026", "period:M_YearTotal" }) {
            host.run("click mutil" + pick.split(":")[0], "node membertreeap " + member(pick), "click addoneb", "click btnok", "use bcm_query_mainpage");
        }
        assertEquals("Shop", query.getModel().getValue("mutilentity"));
        // the model's accounts made through the member page carry no calculation-type flag, so calculation types are included
        AbstractFormView result = host.run("set includecaltype true", "item toolbarap btn_query");
        assertEquals(host.printed(), "bcm_query_result", result.getFormId());
        assertEquals(host.printed(), 1, result.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = result.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("E01 1001 120", row.getString("entity") + " " + row.getString("account") + " " + row.getString("fmoney"));
    }

    /** A query without the required members (entity, account, scenario, year, period) lists nothing and says so. */
    @Test
    public void cubeQueryWithoutTheRequiredMembersIsRefused() {
        AbstractFormView result = host.run("use bcm_apphome", "open bcm_modelpermlist", "select 0", "item toolbarap btn_olapquery",
                "item toolbarap btn_query");
        assertEquals(host.printed(), "bcm_query_result", result.getFormId());
        assertTrue(host.printed(), result.getMessages().contains("[tip] 请填写必录项。"));
        assertEquals(0, result.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Opened without hidesql, the query page asks for the password set as bcm.query.password first: a wrong one, and the
     * day's date (ddMM@yyyy), are refused.
     */
    @Test
    public void queryPageOpensAfterTheConfiguredPassword() {
        System.setProperty("bcm.query.password", "Query-Pass1");
        AbstractFormView check = host.run("open bcm_query_mainpage model_id=" + modelId);
        assertEquals("bcm_query_checklogin", check.getFormId());
        try {
            host.run("set password 0101@2000", "click btn_confirm");
            assertTrue(check.getMessages().contains("[tip] 校验不通过！"));
            host.run("set password " + new SimpleDateFormat("ddMM@yyyy").format(new Date()), "click btn_confirm");
            assertFalse(check.isClosed());

            host.run("set password Query-Pass1", "click btn_confirm");
        } finally {
            System.clearProperty("bcm.query.password");
        }
        assertTrue(check.isClosed());
        AbstractFormView query = host.run("use bcm_query_mainpage");
        assertFalse(host.printed(), query.isClosed());
        assertEquals("0", query.getModel().getValue("combofield"));
    }

    /** A select typed on the SQL page opens its rows in a result tab; any other statement is refused. */
    @Test
    public void sqlSelectListsItsRowsAndOtherStatementsAreRefused() {
        AbstractFormView page = host.run("open bcm_sqlquery");
        AbstractFormView result = host.run("set codeeditap \"select fnumber, fname from t_bcm_model where fid = " + modelId + "\"", "click btn_execute_first");
        assertEquals(host.printed(), "bcm_query_result", result.getFormId());
        assertEquals(host.printed(), 1, result.getModel().getEntryRowCount("entryentity"));
        assertEquals("M001 Group", result.getModel().getValue("FNUMBER", 0) + " " + result.getModel().getValue("FNAME", 0));

        host.run("use bcm_sqlquery", "set codeeditap \"delete from t_bcm_model\"", "click btn_execute_first");
        assertTrue(String.valueOf(page.getModel().getValue("infomationtextarea")),
                String.valueOf(page.getModel().getValue("infomationtextarea")).startsWith("1. 执行失败: delete from t_bcm_model，错误原因：only support select"));
        assertTrue("the model stays", QueryServiceHelper.exists("bcm_model", new QFilter("number", "=", "M001").toArray()));
    }

    /** Run with an empty editor (as its reset leaves it), the SQL page asks for a statement. */
    @Test
    public void sqlRunWithAnEmptyEditorAsksForAStatement() {
        AbstractFormView page = host.run("open bcm_sqlquery", "click btn_reset1", "click btn_execute_first");
        assertTrue(host.printed(), String.valueOf(page.getModel().getValue("infomationtextarea")).contains("请输入SQL语句。"));
    }

    /**
     * The analytics page (bcm_analyticssolutiondata, opened as the report page opens it) lays its solution out on the dimension
     * designer: the page members picked, the row's account chosen on the member picker (its Account root, which it opens with,
     * removed); applied, the page shows the cube cell.
     */
    @Test
    public void analyticsSolutionShowsTheCubeCellOfItsMembers() throws java.io.IOException {
        host.newOrg(modelId, "E01", "Shop");
        long actual = DataTypeImportJobTest.importDataTypes(host, modelId, "Actual");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        // a cell imported on the model list's import page, at the designer's page members, the account 1001 and the change type root
        String[] cell = { "Entity:E01", "Account:1001", "Period:M_YearTotal", "Year:FY2026", "Scenario:Scenario", "Currency:OC", "Process:IRpt",
                "AuditTrail:EntityInput", "InternalCompany:ICNone", "ChangeType:ChangeType", "DataSort:Actual", "MultiGAAP:PRCGAAP", "DataType:Actual" };
        ModelConfigJobTest.importCells(host, folder.getRoot(), java.util.Arrays.stream(cell).map(m -> m.split(":")[1] + ";").collect(java.util.stream.Collectors.joining()) + "120");
        AbstractFormView page = host.run("close", "close", "use bcm_apphome", "open bcm_analyticssolutiondata model=" + modelId + " type=period", "use bcm_analyticssolutiondata");
        AbstractFormView designer = host.run("use bcm_analyticsdimdesign", "set entity " + member("entity:E01"), "set year " + member("year:FY2026"),
                "set period " + member("period:M_YearTotal"), "click accountmul", "click delallb", "node membertreeap " + member("account:1001"), "click addoneb",
                "click btnok", "use bcm_analyticsdimdesign");
        // the model's data type dimension has no default member: applying is refused until one is picked
        host.run("click btn_ok");
        assertTrue(host.printed(), designer.getMessages().contains("[tip] 请给页面维选择维度成员！"));
        host.run("f7 datatype " + actual);
        host.run("set currency " + member("currency:OC"), "set process " + member("process:IRpt"), "set audittrail " + QueryServiceHelper.queryOne(
                "bcm_audittrialmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "EntityInput").toArray()).getLong("id"),
                "set internalcompany " + QueryServiceHelper.queryOne("bcm_icmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "ICNone")
                        .toArray()).getLong("id"));
        host.run("click btn_ok");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals("1001 Cash 120", shown(page));
        // saved, the solution is listed and a page opened again lays it out and queries the cell
        host.run("use bcm_analyticssolutiondata", "item toolbarap btn_save", "item toolbarap btn_list");
        assertEquals(host.printed(), 1, host.current().getModel().getEntryRowCount("solutionslist"));
        host.run("close", "close", "close");
        AbstractFormView again = host.run("use bcm_apphome", "open bcm_analyticssolutiondata model=" + modelId + " type=period", "use bcm_analyticssolutiondata");
        assertEquals(host.printed(), "[]", JobHost.errors(again).toString());
        assertEquals("1001 Cash 120", shown(again));
        // the cube outlives the store's restore: the cell goes, for the other queries of the model M001
        java.util.Map<String, java.util.Collection<String>> cells = new java.util.HashMap<>();
        for (String member : cell) {
            cells.put(member.split(":")[0], java.util.Collections.singletonList(member.split(":")[1]));
        }
        kd.bos.olap.dataSources.OlapCube.get("M001").delete(cells);
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey("");
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("");
    }

    /**
     * The analytics page's btn_saveother saves its saved solution as another on bcm_saveothersolution (a taken name refused); the
     * solution list's name link opens the copy's information on the same page, where a rename to a taken name is refused.
     */
    @Test
    public void analyticsSolutionIsSavedAsAnotherAndRenamed() {
        long actual = DataTypeImportJobTest.importDataTypes(host, modelId, "Actual");
        host.run("use bcm_apphome", "open bcm_analyticssolutiondata model=" + modelId + " type=period", "f7 datatype " + actual,
                "use bcm_analyticssolutiondata", "item toolbarap btn_save");
        AbstractFormView saveAs = host.run("item toolbarap btn_saveother", "set solutionname 默认方案", "click btn_save");
        assertEquals(host.printed(), "bcm_saveothersolution [tip] 方案名称已存在。", saveAs.getFormId() + " " + saveAs.getMessages().get(saveAs.getMessages().size() - 1));
        host.run("set solutionname Copy1", "click btn_save");
        assertTrue(host.printed(), saveAs.isClosed());
        AbstractFormView info = host.run("use bcm_analyticssolutiondata", "item toolbarap btn_list", "link solutionname 0 solutionslist", "set solutionname 默认方案",
                "click btn_save");
        assertEquals(host.printed(), "bcm_saveothersolution [tip] 方案名称已存在。", info.getFormId() + " " + info.getMessages().get(info.getMessages().size() - 1));
        host.run("set solutionname Copy2", "click btn_save");
        assertEquals(host.printed(), "[]", JobHost.errors(info).toString());
        java.util.List<String> names = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_analyticssoluentry", "solutionname", new QFilter("model", "=", modelId).toArray(), "createtime,id")
                .forEach(r -> names.add(r.getString("solutionname")));
        assertEquals("[默认方案, Copy2]", names.toString());
    }

    /**
     * The analytics page's btn_unfoldtox asks the level on bcm_unfoldtox: on the row header Account (the accounts 1001 and 1002
     * added under it on the dimension manager), level 0 is refused, level 1 expands it over its two accounts.
     */
    @Test
    public void analyticsRowIsUnfoldedToTheLevelAsked() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "close");
        long actual = DataTypeImportJobTest.importDataTypes(host, modelId, "Actual");
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_analyticssolutiondata model=" + modelId + " type=period", "f7 datatype " + actual,
                "use bcm_analyticssolutiondata", "set filternodatamember false", "use bcm_analyticsdimdesign", "click btn_ok", "use bcm_analyticssolutiondata");
        AbstractFormView level = host.run("spread report selectedSpread sel=1,0", "item toolbarap btn_unfoldtox");
        assertEquals("bcm_unfoldtox", level.getFormId());
        host.run("set tox 0", "click btn_ok", "use bcm_analyticssolutiondata", "spread report invokePluginMethod invokemethod=unfoldtox data={}");
        assertEquals(host.printed(), "[tip] 请输入大于0的整数。", page.getMessages().get(page.getMessages().size() - 1));
        host.run("item toolbarap btn_unfoldtox", "set tox 1", "click btn_ok", "use bcm_analyticssolutiondata",
                "spread report invokePluginMethod invokemethod=unfoldtox data={}");
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin) page.getPlugins().stream()
                .filter(kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin.class::isInstance).findFirst().get()).getSpreadModel().getBook().getSheet(0);
        assertEquals(host.printed(), "-  Account 科目|+  ExchangeRate 汇率|1001 Cash|1002 Bank", sheet.getCell(1, 0).getValue() + "|" + sheet.getCell(2, 0).getValue() + "|"
                + sheet.getCell(3, 0).getValue() + "|" + sheet.getCell(4, 0).getValue());
        assertEquals("[]", JobHost.errors(page).toString());
    }

    /**
     * The analytics designer's OK with the page dimension DataType empty is refused (请给页面维选择维度成员！); the solution saved then
     * (btn_save) keeps DataType's member empty, and the page laid out again answers as when it opened.
     */
    @Test
    public void analyticsSolutionSavedWithoutADataTypeIsLaidOutAgain() {
        AbstractFormView designer = host.run("use bcm_apphome", "open bcm_analyticssolutiondata model=" + modelId + " type=period",
                "use bcm_analyticsdimdesign", "click btn_ok");
        assertTrue(host.printed(), designer.getMessages().contains("[tip] 请给页面维选择维度成员！"));
        AbstractFormView page = host.run("use bcm_analyticssolutiondata", "item toolbarap btn_save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals(host.printed(), "[tip] 本次查询无多维数据，请切换方案或修改维度成员后重试。", page.getMessages().get(page.getMessages().size() - 1));
    }

    /** The solution list switches to one chosen solution: switching with none chosen is refused. */
    @Test
    public void analyticsSolutionListRefusesASwitchWithoutASolution() {
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_analyticssolutionlist model=" + modelId + " solutionId=0", "click btn_change");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择一个方案。"));
        assertFalse(list.isClosed());
    }

    /** The first row of the analytics page's sheet: its row member and the value under the first column member. */
    private static String shown(AbstractFormView page) {
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin) page.getPlugins().stream()
                .filter(kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin.class::isInstance).findFirst().get()).getSpreadModel().getBook().getSheet(0);
        return sheet.getCell(1, 0).getValue() + " " + sheet.getCell(1, 1).getValue();
    }

    /** The id of a member (dimension:number) of the model. */
    private long member(String dimensionAndNumber) {
        String dimension = dimensionAndNumber.split(":")[0];
        String entity = "bcm_" + ("year".equals(dimension) ? "fy" : "scenario".equals(dimension) ? "scene" : dimension) + "membertree";
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", dimensionAndNumber.split(":")[1]).toArray())
                .getLong("id");
    }
}
