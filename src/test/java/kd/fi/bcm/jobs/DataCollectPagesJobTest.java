package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The pages the collected-data page (bcm_datacollection, DataCollectedNewPlugin) opens from its toolbar, under the numbers it
 * opens them with, on a model made through the model form (ACT, FY2026 and M_M01 on the dimension manager) with a template BS01
 * made on the template list: the screen plans (screenplan: bcm_datacollectscreen), the collect progress (process:
 * bcm_datacollectprocess), the dimension mapping (baritemap_dim_reflect: bcm_dimensionmap_page), the organisations' period
 * mapping (orgperiodmap: bcm_org_period) and the member mapping's assist type (membermap, then assttype: bcm_accountdim).
 */
public class DataCollectPagesJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();
    private long modelId;
    private long templateId;

    @Before
    public void modelAndTemplate() {
        modelId = ReportPageJobTest.reportModel(host);
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "Balance");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close", "use bcm_apphome");
        templateId = id("bcm_templateentity", "BS01");
    }

    @After
    public void restore() {
        host.restore();
    }

    /**
     * Screen plans saved on the page the screenplan button opens: a plan without a name and two plans of one name refused; P1 with
     * the template BS01 picked and P2 with the statuses picked on bcm_execstatus saved as the plans of the model, the page
     * telling its opener, which says 保存成功。; opened again, the page lists both.
     */
    @Test
    public void screenPlansSavedFromTheCollectedDataPage() {
        AbstractFormView page = host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap screenplan",
                "newrow entryentity", "f7 template " + templateId + " 0", "click btn_ok");
        assertEquals("bcm_datacollectscreen", page.getFormId());
        assertEquals(host.printed(), "[[error] 方案名称不能为空。]", JobHost.errors(page).toString());
        host.run("set planname P1 0", "newrow entryentity", "set planname P1 1", "click execstatus", "row entryentity 0 3", "click btn_ok",
                "use bcm_datacollectscreen", "click btn_ok");
        assertTrue(host.printed(), page.getMessages().contains("[error] P1方案名称重复。"));
        AbstractFormView collected = host.run("set planname P2 1", "click btn_ok", "use bcm_datacollection");
        assertTrue(host.printed(), collected.getMessages().contains("[success] 保存成功。"));
        StringBuilder plans = new StringBuilder();
        for (DynamicObject plan : BusinessDataServiceHelper.load("bcm_datacollectplan", "planname,multemplate,execstatus",
                new QFilter("model", "=", modelId).toArray())) {
            plans.append(plan.getLocaleString("planname").getLocaleValue()).append(' ').append(plan.getString("multemplate")).append(' ')
                    .append(plan.getString("execstatus")).append(';');
        }
        assertEquals("P1 [" + templateId + "] ;P2 [] [0,3];", plans.toString());
        AbstractFormView again = host.run("item toolbarap screenplan");
        assertEquals(2, again.getModel().getEntryEntity("entryentity").size());
        assertEquals("0;3;", again.getModel().getEntryEntity("entryentity").get(1).getString("execstatus"));
    }

    /**
     * The progress page that the process button opens on the model, scenario, year and period picked (refused with a filter
     * cleared: 请选择过滤条件。) lists their collect records; the record stored here, of a run left unfinished (a collection of
     * the page finishes its record; no form leaves one unfinished) whose group has no collect left to run, is shown done
     * (100%, 完成) and kept as done.
     */
    @Test
    public void progressPageListsTheRunsOfThePickedFilters() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_collectrecord");
        record.set("model", modelId);
        record.set("scenario", id("bcm_scenemembertree", "ACT"));
        record.set("year", id("bcm_fymembertree", "FY2026"));
        record.set("period", id("bcm_periodmembertree", "M_M01"));
        record.set("count", 1);
        record.set("remainder", 1);
        record.set("group", 42L);
        record.set("creator", 1L);
        record.set("createtime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[] { record });
        host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + id("bcm_scenemembertree", "ACT"),
                "f7 year " + id("bcm_fymembertree", "FY2026"), "f7 period " + id("bcm_periodmembertree", "M_M01"), "item toolbarap process");
        AbstractFormView page = (AbstractFormView) host.current();
        assertEquals("bcm_datacollectprocess", page.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals(modelId, ((DynamicObject) page.getModel().getValue("model")).getLong("id"));
        host.run("select 0", "print");
        assertTrue(host.printed(), host.printed().contains("control ProgressBar[progressbarap] percent=100, started=false, text=完成"));
        assertTrue(host.printed(), host.printed().contains("control Label[count] text=取数报表:1张, 已处理: 1张"));
        assertEquals(0, QueryServiceHelper.queryOne("bcm_collectrecord", "remainder", new QFilter("id", "=", record.getPkValue()).toArray()).getInt("remainder"));
        AbstractFormView collected = host.run("close", "use bcm_datacollection", "f7 scenario null", "item toolbarap process");
        assertTrue(host.printed(), collected.getMessages().contains("[tip] 请选择过滤条件。"));
    }

    /**
     * The dimension mapping that baritemap_dim_reflect opens maps Account to the assist type D1 (made on its plain page) on the
     * float tab; a row without an assist type is left out of the save. The organisations' period mapping opens from orgperiodmap.
     */
    @Test
    public void dimensionMappingAndPeriodMappingFromTheCollectedDataPage() {
        host.run("open bd_asstacttype", "set number D1", "set name Customer", "op save", "close", "use bcm_apphome");
        long type = QueryServiceHelper.queryOne("bd_asstacttype", "id", new QFilter("number", "=", "D1").toArray()).getLong("id");
        AbstractFormView page = host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap baritemap_dim_reflect",
                "tab tabap float", "newrow entryentity", "f7 owndim " + id("bcm_dimension", "Account") + " 0", "f7 otherdim " + type + " 0",
                "newrow entryentity", "f7 owndim " + id("bcm_dimension", "ChangeType") + " 1", "click btn_save");
        assertEquals("bcm_dimensionmap_page", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        DynamicObjectCollection maps = QueryServiceHelper.query("bcm_dimensionmapnew", "dimension,dimensionmap,isfloat",
                new QFilter("model", "=", modelId).toArray());
        assertEquals(1, maps.size());
        assertEquals(id("bcm_dimension", "Account") + " " + type + " 1", maps.get(0).getLong("dimension") + " " + maps.get(0).getLong("dimensionmap") + " "
                + maps.get(0).getString("isfloat"));
        // the common tab's commonassist lists the ledger's common assists (bcm_commonassist; the ledger stand-in answers the rows
        // entered on gl_commonassist), the one picked comes back to the row and is saved with its dimension; the formula tab's
        // param lists the registered formulas' float parameters (bcm_formula_map: none names any)
        host.run("use bcm_apphome", "open bd_accounttable", "set number AT01", "set name Table", "op save", "close");
        long table = QueryServiceHelper.queryOne("bd_accounttable", "id", new QFilter("number", "=", "AT01").toArray()).getLong("id");
        host.run("open gl_commonassist", "set number CA01", "set name Customer", "f7 accounttable " + table, "set assistkey f0001", "op save", "close",
                "open gl_commonassist", "set number CA02", "set name Supplier", "f7 accounttable " + table, "set assistkey f0002", "op save", "close");
        AbstractFormView assists = host.run("use bcm_dimensionmap_page", "tab tabap common", "newrow entryentity", "f7 pagedim " + id("bcm_dimension", "Account") + " 0",
                "click commonassist");
        assertEquals("bcm_commonassist 2", assists.getFormId() + " " + assists.getModel().getEntryEntity("entryentity").size());
        host.run("row entryentity 1", "click btn_ok", "use bcm_dimensionmap_page", "click btn_save");
        assertEquals("Table|Supplier", page.getModel().getValue("commonassist", 0));
        assertEquals("f0002", com.alibaba.fastjson.JSON.parseObject(QueryServiceHelper.queryOne("bcm_dimensionmapnew", "commonassist",
                new QFilter("model", "=", modelId).and("isfloat", "=", "2").toArray()).getString("commonassist")).getString("commonAssistKey"));
        AbstractFormView params = host.run("use bcm_dimensionmap_page", "tab tabap formula", "newrow entryentity", "click param");
        assertTrue(host.printed(), params.getFormId().equals("bcm_formula_map") && params.getMessages().contains("[tip] 暂无需要配置映射的公式。"));
        AbstractFormView periods = host.run("close", "use bcm_datacollection", "item toolbarap orgperiodmap");
        assertEquals("bcm_org_period", periods.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(periods).toString());
    }

    /**
     * The dimension mapping saved and then changed (a row added) asks before it closes (检测到您有更改内容) and stays open; answered
     * yes, it closes.
     */
    @Test
    public void dimensionMappingChangedAfterItsSaveAsksBeforeClosing() {
        host.run("open bd_asstacttype", "set number D1", "set name Customer", "op save", "close", "use bcm_apphome");
        long type = QueryServiceHelper.queryOne("bd_asstacttype", "id", new QFilter("number", "=", "D1").toArray()).getLong("id");
        AbstractFormView page = host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap baritemap_dim_reflect",
                "tab tabap float", "newrow entryentity", "f7 owndim " + id("bcm_dimension", "Account") + " 0", "f7 otherdim " + type + " 0", "click btn_save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        host.run("newrow entryentity", "f7 owndim " + id("bcm_dimension", "ChangeType") + " 1", "close");
        assertTrue(host.printed(), page.getMessages().toString().contains("检测到您有更改内容，是否不保存直接退出？"));
        assertTrue(host.printed(), !page.isClosed());
        host.run("confirm yes");
        assertTrue(host.printed(), page.isClosed());
    }

    /**
     * The member mapping's assist type picked on bcm_accountdim (membermap, a row's assttype): a row of the dimension Entity is
     * offered Entity alone, a row without a dimension both Entity and Period; the row picked comes back as the row's assist type.
     */
    @Test
    public void assistTypePickedOnTheAccountDimPage() {
        AbstractFormView picker = host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap membermap", "newrow entryentity",
                "f7 bcmdim " + id("bcm_dimension", "Entity") + " 0", "click assttype");
        assertEquals("bcm_accountdim", picker.getFormId());
        assertEquals(1, picker.getModel().getEntryEntity("entryentity").size());
        AbstractFormView mapping = host.run("row entryentity 0", "click btn_ok", "use bcm_membermap");
        AbstractFormView both = host.run("newrow entryentity", "click assttype");
        assertEquals("Entity Period", both.getModel().getEntryEntity("entryentity").get(0).getString("number") + " "
                + both.getModel().getEntryEntity("entryentity").get(1).getString("number"));
        host.run("row entryentity 1", "click btn_ok");
        assertEquals("组织 期间", mapping.getModel().getEntryEntity("entryentity").get(0).getString("assttype") + " "
                + mapping.getModel().getEntryEntity("entryentity").get(1).getString("assttype"));
    }

    /**
     * The EAS member map setting (bcm_easmapsetting) opened by the EAS member map list (the scheme list's btn_easmemmap) on the
     * rows picked (bar_edit; none picked refused: 请选择数据行。): the names Cash and Bank imported as mapped to 1001 and 1002 of
     * BS01; Bank's member cleared is refused (请选择第2行成员。), then Bank mapped to 1001 and both rows saved.
     */
    @Test
    public void easMappingsChangedOnTheSettingPage() throws java.io.IOException {
        java.io.File sheet = JobHost.workbook(folder.newFile("eas.xlsx"),
                new String[] { "model.shownumber", "easname", "dimensionnumber", "membernumber", "parentnumber", "tmpnumber", "tmpname", "floatarea" },
                new String[] { "M001", "Cash", "Account", "1001", "Account", "BS01", "Balance", "A1:B3" },
                new String[] { "M001", "Bank", "Account", "1002", "Account", "BS01", "Balance", "A1:B3" });
        AbstractFormView list = host.run("import kd.fi.bcm.formplugin.intergration.EasMemberMapImportPlugin bcm_easmembermap " + sheet.getPath() + " importtype=new",
                "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_easmemmap", "item toolbarap bar_edit");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择数据行。"));
        AbstractFormView page = host.run("select 0 1", "item toolbarap bar_edit");
        assertEquals("bcm_easmapsetting", page.getFormId());
        assertEquals("Cash Bank", page.getModel().getEntryEntity("entryentity").get(0).getString("easname") + " "
                + page.getModel().getEntryEntity("entryentity").get(1).getString("easname"));
        host.run("set member null 1", "row entryentity 0 1", "click btn_ok");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择第2行成员。"));
        host.run("f7 member " + id("bcm_accountmembertree", "1001") + " 1", "row entryentity 0 1", "click btn_ok");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功"));
        StringBuilder maps = new StringBuilder();
        for (DynamicObject map : QueryServiceHelper.query("bcm_easmembermap", "easname,membernumber", new QFilter("model", "=", modelId).toArray())) {
            maps.append(map.getString("easname")).append('=').append(map.getString("membernumber")).append(';');
        }
        assertEquals("Cash=1001;Bank=1001;", maps.toString());
    }

    /**
     * The EAS member map setting as a collection opens it on its unmapped names: a name of a template BS09 the model has no
     * version of in the period is listed, with no parent and nothing matched.
     */
    @Test
    public void easSettingListsANameOfATemplateWithNoVersion() {
        AbstractFormView page = host.run("open bcm_easmapsetting modelid=\"" + modelId + "\" year=" + id("bcm_fymembertree", "FY2026") + " period="
                + id("bcm_periodmembertree", "M_M01") + " easmsg=[{\"easname\":\"Cash\",\"dimnumer\":\"Account\",\"tempnumber\":\"BS09\",\"floatarea\":\"A1:B3\",\"org\":\"E01\"}]");
        assertEquals(host.printed(), "bcm_easmapsetting [Cash false]", page.getFormId() + " " + page.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("easname") + " " + row.getBoolean("isadd")).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The functions of a formula (bcm_rptformulaedit) from the formula picker's btnformula: a formula that does not parse is
     * refused; V(1)+GetRate(2) is listed as its two functions, OK with none picked refused (请选择公式), and the one picked goes
     * back to the picker, which opens the guide page of its function (GetRate's, bcm_formulaparam).
     */
    @Test
    public void formulaFunctionsListedAndPicked() {
        AbstractFormView picker = host.run("open bcm_formulapicker KEY_MODEL_ID=\"" + modelId + "\"", "set txtadvance_tag V(1", "click btnformula");
        assertTrue(host.printed(), picker.getMessages().toString().contains("公式解析错误,请检查右侧输入公式"));
        AbstractFormView list = host.run("set txtadvance_tag V(1)+GetRate(2)", "click btnformula");
        assertEquals("bcm_rptformulaedit", list.getFormId());
        assertEquals("V(1) GetRate(2)", list.getModel().getEntryEntity("formulalist").get(0).getString("formula") + " "
                + list.getModel().getEntryEntity("formulalist").get(1).getString("formula"));
        host.run("click btnok");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择公式"));
        AbstractFormView guide = host.run("row formulalist 1", "click btnok");
        assertEquals("bcm_formulaparam", guide.getFormId());
        assertEquals("getrate", guide.getFormShowParameter().getCustomParam("accttype"));
    }

    private long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }
}
