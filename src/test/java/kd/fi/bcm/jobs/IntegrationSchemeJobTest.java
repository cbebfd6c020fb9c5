package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.HashMap;
import java.util.Map;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Integration schemes of a model made through the model form: the scheme list (ISSchemeListPlugin) and the scheme (ISSchemeEditPlugin). */
public class IntegrationSchemeJobTest {
    private JobHost host;
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();
    private long modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        modelId = productsAndModel(host);
    }

    /** The ledger and cloud products, a data source and the model IS with months made through their forms; the model's id. */
    static long productsAndModel(JobHost host) {
        // The source and target systems are the platform's preset products: no form of the project makes them.
        host.run("open bcm_isproduct", "set number NGACC", "set name Ledger", "op save", "close");
        host.run("open bcm_isproduct", "set number NG", "set name Cloud", "op save", "close");
        host.run("open bcm_datasourceedit", "set number DSIS", "set name Cube", "set serveraddress 127.0.0.1",
                "set port 8080", "op save", "close");
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber IS", "set number IS", "set name Group",
                "set reporttype 1", "set startfy \"30\"", "set beginperiod \"1\"", "set isdetailtomonth true", "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "IS").toArray()).getLong("id");
    }

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A scheme added from the list under the root catalog takes the ledger's cloud target and a name from both,
     * starts at the model's first period and is listed; a second scheme of the same number is refused.
     */
    @Test
    public void schemeSavedIsListedAndItsNumberIsUnique() {
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm",
                "item toolbarap btn_addnew", "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close");
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "name,istarg.number,effectivedate,templatecatalog",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "IS01")});
        assertEquals(host.printed(), "Ledger-Cloud NG 2026-01-01", scheme.getString("name") + " "
                + scheme.getString("istarg.number") + " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(scheme.getDate("effectivedate")));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_schemecatalog", "type",
                new QFilter("id", "=", scheme.getLong("templatecatalog")).toArray()).getString("type"));
        assertEquals(1, ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());

        AbstractFormView again = host.run("item toolbarap btn_addnew", "set number is01", "f7 issrc " + product("NGACC"), "op save");
        assertTrue(again.getMessages().toString(), again.getMessages().contains("[tip] 存在相同编码的方案, 修改编码后重试。"));
        assertEquals(1, QueryServiceHelper.query("bcm_isscheme", "id", new QFilter("model", "=", modelId).toArray()).size());
        // without a number the save of the scheme, base data, is refused
        AbstractFormView unnumbered = host.run("close", "item toolbarap btn_addnew", "f7 issrc " + product("NGACC"), "op save");
        assertEquals(host.printed(), "[[error] 编码 不能为空]", JobHost.errors(unnumbered).toString());
    }

    /**
     * A scheme's dimension mappings, made through its pages: the mapping page opened from the list starts with
     * the context dimensions (organisation, scenario, year, period, currency) preset; a source dimension made on
     * the scheme's base-data page (refused without its entity) and mapped on the model's Account dimension;
     * confirming lists the dimensions still unmapped and a mapping with neither source nor default.
     */
    @Test
    public void dimensionMappingsPresetAddedAndCheckedOnConfirm() {
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close", "select 0", "item toolbarap basehan");
        AbstractFormView source = host.run("open bcm_isbaseentedit", "set number bd_accountview", "set name Account", "op save");
        assertTrue(source.getMessages().toString(), source.getMessages().contains("[tip] 请填写“实体标识”。"));
        host.run("set entitynumber bd_accountview", "op save", "close", "use bcm_isschemelist", "item toolbarap btn_dimmapping");
        AbstractFormView view = (AbstractFormView) host.current();
        StringBuilder preset = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            preset.append(row.getString("tagdim")).append(' ');
        }
        assertEquals("币种 组织 期间 情景 财年 ", preset.toString());

        long account = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", "Account")}).getLong("id");
        long srcDim = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id", new QFilter("number", "=", "bd_accountview").toArray()).getLong("id");
        host.run("item toolbarap addnew", "set number Account", "set name Account", "newrow isdimmaptargentry",
                "set tagdimension " + account + " 0", "newrow isdimmapsrcentry", "set srcdimension " + srcDim + " 0", "op save");
        host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number Process", "set name Process", "op save");
        // a mapping of the audit trail with no source dimension: its default member picked on the member picker
        host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number AuditTrail", "set name AuditTrail", "newrow isdimmaptargentry",
                "set tagdimension " + member("bcm_dimension", "AuditTrail") + " 0", "row isdimmaptargentry 0", "click tagdimdefvalue",
                "row entryentity 0", "click btn_confirm", "use bcm_isdimmap", "op save");
        host.run("use bcm_isdimmapview", "item toolbarap enable");
        String errors = JobHost.errors(view).toString();
        assertEquals(8, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").stream().filter(row -> "审计线索".equals(row.getString("tagdim"))
                && !row.getString("tagdimdefvalue").isEmpty()).count());
        assertTrue(errors, !errors.contains("审计线索") && !errors.contains("“AuditTrail”"));
        assertTrue(errors, errors.contains("维度“过程”没有维度映射。") && errors.contains("维度映射“Process”既没有映射维度也没有缺省值。"));
        assertTrue(errors, !errors.contains("“科目”") && !errors.contains("“组织”"));
        assertEquals(false, QueryServiceHelper.queryOne("bcm_isscheme", "enable", new QFilter("number", "=", "IS01").toArray()).getBoolean("enable"));
    }

    /**
     * A collection started on the DI collect list (bcm_dischemecollectlist: the scheme's row picked, collect, the mode
     * confirmed) of a scheme made through its pages (DIExecuteJobTest.accountScheme) whose source answers an account that
     * no mapping reaches: the run fails (its row shows it) with the unmapped member in its collect log and writes nothing.
     */
    @Test
    public void collectListRunFailsOnAnUnmappedSourceAccount() throws java.io.IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        long org = host.newOrg(modelId, "E02", "Org2");
        long schemeId = DIExecuteJobTest.accountScheme(host, folder, modelId, org, "MRPT", new String[][]{{"Entity", "E02", "S-E02"},
                {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRPT", "MRPT"}, {"Currency", "EC", "CNY"}});
        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"9999\",\"amount\":5}]");
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_dischemecollectlist", "f7 model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", "MRPT"), "f7 year " + member("bcm_fymembertree", "FY2026"),
                "f7 period " + member("bcm_periodmembertree", "M_M01"), "f7 currency " + member("bcm_currencymembertree", "EC"),
                "node treeview_scheme " + schemeId, "row entryentity 0", "item toolbarap btn_collect", "click btn_ok", "use bcm_dischemecollectlist");
        assertEquals(host.printed(), "4", list.getModel().getEntryEntity("entryentity").get(0).getString("collectstatus"));
        assertEquals("以下源成员没有映射：Account:9999", QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", null).getString("error"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[]{"E02"});
        assertEquals("{}", OlapServiceHelper.queryData(select, "IS").toString());
    }

    /**
     * A schedule plan's integration step (DataIntegrationOperator, its page bcm_scheduleintegration) run by the plan's schedule:
     * the scheme confirmed (every dimension mapped) and enabled on its list; the unmapped source account fails the collection.
     */
    @Test
    public void scheduledIntegrationStepFailsOnAnUnmappedSourceAccount() throws java.io.IOException {
        long org = host.newOrg(modelId, "E02", "Org2");
        long schemeId = DIExecuteJobTest.accountScheme(host, folder, modelId, org, "MRPT", new String[][]{{"Entity", "E02", "S-E02"},
                {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRPT", "MRPT"}, {"Currency", "EC", "CNY"}});
        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"9999\",\"amount\":5}]", "use bcm_apphome",
                "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_dimmapping");
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", modelId).toArray())) {
            if (!java.util.Arrays.asList("Entity", "Account", "Year", "Period", "Scenario", "Currency").contains(dim.getString("number"))) {
                host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dim.getString("number"), "set name " + dim.getString("number"),
                        "newrow isdimmaptargentry", "set tagdimension " + dim.getLong("id") + " 0", "newrow isdimmapsrcentry",
                        "set srcdimension " + QueryServiceHelper.queryOne("bcm_isbaseentlist", "id", null).getLong("id") + " 0", "op save", "close");
            }
        }
        host.run("use bcm_isdimmapview", "item toolbarap enable", "close", "use bcm_isschemelist", "select 0", "item toolbarap btn_usable", "close",
                "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number P01", "set name Nightly",
                "set executor " + kd.bos.context.RequestContext.get().getCurrUserId(), "click execplan", "set plan \"0 0 2 * * ?\"", "op save",
                "use bcm_intelschedule", "click addlabel", "set name Collect", "set dispatchtype integration", "f7 scenario " + member("bcm_scenemembertree", "MRPT"),
                "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "click entity",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_scheduleintegration", "f7 isscheme " + schemeId, "use bcm_dispatchparam",
                "set laststatus \"0\"", "set resulttype \"1\"", "set sendtype \"1\"", "click btn_ok", "use bcm_intelschedule", "op save", "close",
                "use bcm_intelschedulelist", "select 0", "item toolbarap1 btn_enable", "task schedule id=Nightly");
        assertEquals(host.printed(), "4", QueryServiceHelper.queryOne("bcm_schedule_statuslog", "status", null).getString("status"));
        assertTrue(QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", null).getString("error").startsWith("以下源成员没有映射：Account:9999"));
        assertEquals(0, QueryServiceHelper.queryOne("bcm_intelschedule_log", "execstatus", null).getInt("execstatus"));
    }

    /**
     * Member mappings imported from a sheet on the DI import page (its first cell names the dimension mapping):
     * a row is kept, a row whose target member the Account dimension lacks is reported; a collection then maps
     * the source account through the imported mapping.
     */
    @Test
    public void memberMappingsImportedFromASheetMapTheCollection() throws java.io.IOException {
        long org = schemeWithAccountMapping();
        long schemeId = QueryServiceHelper.queryOne("bcm_isscheme", "id", null).getLong("id");
        java.io.File sheet = JobHost.workbook(folder.newFile("members.xlsx"), new String[]{"Account # bcm_issinglemap"},
                new String[]{"target", "", "source"}, new String[0], new String[0], new String[]{"1001", "Cash", "A-100"},
                new String[]{"9999", "", "A-9"});
        AbstractFormView tip = host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=IS title=Members",
                "upload " + sheet.getPath(), "click btnok");
        assertEquals("di_membmapimporttip", tip.getFormId());
        assertEquals(host.printed(), "导入成功1行，展开详情查看失败数据", tip.getFormShowParameter().getCustomParam("title"));
        AbstractFormView detail = host.run("click buttonap"); // the failed rows' reasons on the detail page
        assertEquals("di_membmapimpdetail data 第6行：目标成员9999不存在。", detail.getFormId() + " " + detail.getModel().getValue("text"));

        host.run("source NGACC [{\"org\":\"E01\",\"bd_accountview\":\"A-100\",\"amount\":3}]");
        IntegrateServiceHelper.doCollect(false, null, modelId, java.util.Collections.singletonList(org), member("bcm_scenemembertree", "MRPT"),
                member("bcm_fymembertree", "FY2026"), member("bcm_periodmembertree", "M_M01"), java.util.Collections.singletonList(schemeId), new java.util.HashSet<>());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account");
        select.addMeasures("FMONEY");
        assertEquals("{E01|1001=3}", OlapServiceHelper.queryData(select, "IS").toString());
        // the transform page (TransformUtils) maps a source field's value through the imported mapping; an unmapped one stays
        AbstractFormView debug = host.run("use bcm_apphome", "open bcm_transformdebug", "set fieldname1 BD_AccountView", "set fieldvalue1 A-100");
        assertEquals("1001", debug.getModel().getValue("result"));
        host.run("set fieldvalue1 A-7");
        assertEquals("A-7", debug.getModel().getValue("result"));
    }

    /**
     * The source model page (bcm_isngmodel, opened from its list) tests its connection: the user the remote system
     * knows signs in (DimMappingHelper.getLoginTokenWithPass); a wrong password is refused with the system's reason; an
     * empty phone number is asked for before any call. A base-data sync of a source system keeps the synced base data
     * among its source base data with the number of its members; a system that does not answer fails it.
     */
    @Test
    public void sourceSystemSignInAndBaseDataSync() {
        AbstractFormView page = host.run("source http://erp.test/ierp 13900000000 pw", "open bcm_isngmodellist", "open bcm_isngmodel",
                "set userurl http://erp.test/ierp", "set phonenumber \"13900000000\"", "set password pw", "click btn_connect",
                "set password bad", "click btn_connect", "set phonenumber null", "click btn_connect");
        assertEquals(host.printed(), "[[success] 连接成功。, [error] ISNgModelEditPlugin: KDBizException: 登录http://erp.test/ierp失败：wrong user or password, "
                + "[tip] 请填写“远程手机号”。]", page.getMessages().toString());

        host.run("source NGACC [{\"org\":\"E01\",\"bd_accountview\":\"1001\"},{\"org\":\"E02\",\"bd_accountview\":\"1002\"},{\"org\":\"E01\",\"bd_accountview\":\"1001\"}]");
        Map<String, Object> sync = new HashMap<>();
        sync.put("srcsysid", 88L);
        sync.put("srcsysnumber", "NGACC");
        sync.put("schemes", java.util.Arrays.asList("bd_accountview"));
        kd.fi.bcm.business.integration.IntegrationServiceHelper.syncBaseData(sync);
        assertEquals(1, QueryServiceHelper.query("bcm_srcdimbasedata", "id", new QFilter[]{new QFilter("syssource", "=", 88L),
                new QFilter("number", "=", "bd_accountview")}).size());
        assertEquals(2, QueryServiceHelper.queryOne("bcm_isbasedatasynclog", "membercount", null).getInt("membercount"));
        sync.put("srcsysnumber", "EAS");
        try {
            kd.fi.bcm.business.integration.IntegrationServiceHelper.syncBaseData(sync);
            org.junit.Assert.fail("an absent system synced");
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals("source system EAS not available", e.getMessage());
        }
    }

    /**
     * The old schemes' member mapping import (DimMemberMappingWelkinImport, as the member mapping page hands it to
     * the import page, through the launcher's import): only an override-new import is taken, and a row naming a
     * scheme that no old ledger scheme has is refused.
     */
    @Test
    public void welkinMemberMappingImportRefusesOtherImportTypesAndUnknownSchemes() throws java.io.IOException {
        java.io.File sheet = JobHost.workbook(folder.newFile("welkin.xlsx"), new String[]{"model.number", "scheme.number", "srcdim.number", "tagdim.number"},
                new String[]{"IS", "S9", "Account", "A"});
        String welkinImport = "import kd.fi.bcm.formplugin.intergration.scheme.DimMemberMappingWelkinImport bcm_dimmembwelkin " + sheet.getPath();
        host.run(welkinImport);
        assertTrue(host.printed(), host.printed().contains("成员映射仅支持覆盖新增导入！"));
        host.run(welkinImport + " importtype=overridenew");
        assertTrue(host.printed(), host.printed().contains("请核对方案是否正确"));
    }

    /**
     * The old schemes' dimension mapping page (opened as the old scheme list opens it for a ledger scheme, adapter 9)
     * keeps the source system's ten fixed dimensions and its assistant account types among the source base data once,
     * however often it opens.
     */
    @Test
    public void welkinDimensionMappingKeepsTheSourceSystemsDimensions() {
        // an assist type of the source system (its base data, which no form here makes)
        DynamicObject asstact = BusinessDataServiceHelper.newDynamicObject("ds_asstacttype");
        asstact.set("number", "PRJ");
        asstact.set("name", "Project");
        asstact.set("ssid", 77L);
        asstact.set("soid", "S-PRJ");
        asstact.set("entity", "T_BD_Project");
        SaveServiceHelper.save(new DynamicObject[]{asstact});
        for (int opened = 0; opened < 2; opened++) {
            kd.bos.form.FormShowParameter open = new kd.bos.form.FormShowParameter();
            open.setFormId("bcm_dimmappingwelkin");
            open.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
            open.setCustomParam("schemeObj_id", "1");
            open.setCustomParam("schemetype", 9);
            open.setCustomParam("schemeTarSysId", 77L);
            host.run("use bcm_apphome").showForm(open);
        }
        DynamicObject project = QueryServiceHelper.queryOne("bcm_srcdimbasedata", "name,entitynumber,tracenumber", new QFilter("number", "=", "PRJ").toArray());
        assertEquals(host.printed(), "Project ds_project S-PRJ", project.getString("name") + " " + project.getString("entitynumber") + " " + project.getString("tracenumber"));
        assertEquals(11, QueryServiceHelper.query("bcm_srcdimbasedata", "id", new QFilter("syssource", "=", 77L).toArray()).size());
    }

    /**
     * Collecting from the collect list (ISSchemeDataCollectPlugin2) on a model made through the model form: the scheme
     * with every dimension mapped and confirmed, an organisation added through the dimension manager and given the
     * scheme on the assignment page (its organisation picker), the single-member mappings of the organisation, year,
     * period, scenario and currency imported on the DI import page, a template distributed to the organisation on the
     * template distribution page; the list shows the organisation's scheme for the chosen scenario, year and period and
     * its report collection writes the template's cell that the source system answers for the organisation's source
     * number to the cube (read back through the model OLAP query API). No row picked is refused; without the currency's single-member mapping the run is refused.
     */
    @Test
    public void collectListCollectsTheAssignedSchemeOfTheOrganisation() throws java.io.IOException {
        schemeWithAccountMapping();
        long schemeId = QueryServiceHelper.queryOne("bcm_isscheme", "id", null).getLong("id");
        for (String dimension : "Process AuditTrail InternalCompany ChangeType DataSort MultiGAAP DataType".split(" ")) {
            host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dimension, "set name " + dimension, "newrow isdimmaptargentry",
                    "set tagdimension " + member("bcm_dimension", dimension) + " 0", "row isdimmaptargentry 0", "click tagdimdefvalue",
                    "row entryentity 0", "click btn_confirm", "use bcm_isdimmap", "op save");
        }
        contextSources(host, schemeId);
        host.run("use bcm_isdimmapview", "item toolbarap enable");
        long org = host.newOrg(modelId, "E02", "Org2");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_assign", "click btn_selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute");
        distributedTemplate(org);
        for (String[] single : new String[][]{{"Entity", "E02", "S-E02"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRPT", "MRPT"}, {"Currency", "EC", "CNY"}}) {
            java.io.File sheet = JobHost.workbook(folder.newFile(single[0] + ".xlsx"), new String[]{single[0] + " # bcm_issinglemap"},
                    new String[0], new String[0], new String[0], new String[]{single[1], "", single[2]});
            if ("Currency".equals(single[0])) {
                host.run("use bcm_isschemecollectlist2", "row entryentity 0", "item toolbarap btn_collect", "click btn_ok");
                assertEquals(host.printed(), "[[error] 请维护单一维度映射： EC]", JobHost.errors(host.run("use bcm_isschemecollectlist2")).toString());
            }
            host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=IS title=Members", "upload " + sheet.getPath(), "click btnok");
            if ("Scenario".equals(single[0])) {
                AbstractFormView list = host.run("use bcm_isschemelist", "item toolbarap btn_collect", "f7 scenario " + member("bcm_scenemembertree", "MRPT"),
                        "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "node treeview_entity " + org);
                assertEquals(host.printed(), "E02 IS01", list.getModel().getEntryEntity("entryentity").get(0).getString("org.number") + " "
                        + list.getModel().getEntryEntity("entryentity").get(0).getDynamicObject("schemename").getString("number"));
                host.run("item toolbarap btn_collect");
                assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 请勾选待执行记录再进行采集。"));
            }
        }
        // the source system answers the template's cells of the organisation, year, period and currency asked for by their
        // source numbers (E02 is S-E02 there, FY2026 2026, M_M01 01, EC CNY): not those of 2025 or of S-E09
        host.run("source NGACC [{\"org\":\"S-E02\",\"tn\":\"BS01\",\"cell\":\"B2\",\"y\":\"2026\",\"p\":\"01\",\"cn\":\"CNY\",\"v\":\"250\"},"
                + "{\"org\":\"S-E02\",\"tn\":\"BS01\",\"cell\":\"B2\",\"y\":\"2025\",\"v\":\"7\"},{\"org\":\"S-E09\",\"tn\":\"BS01\",\"cell\":\"B2\",\"v\":\"9\"}]");
        host.run("use bcm_isschemecollectlist2", "row entryentity 0", "item toolbarap btn_collect", "click btn_ok");
        assertEquals(host.printed(), "[[error] 请维护单一维度映射： EC]", JobHost.errors(host.run("use bcm_isschemecollectlist2")).toString()); // the earlier refusal alone
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Scenario", "Year", "Period", "Currency", "Process");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[]{"E02", "E09"});
        assertEquals("{E02|1001|MRPT|FY2026|M_M01|EC|IRpt=250}", OlapServiceHelper.queryData(select, "IS").toString());
        host.run("api kd.fi.bcm.formplugin.model.ModelOlapDataQueryPlugin {\"modelShowNumber\":\"IS\",\"modelName\":\"Group\",\"filter\":{\"Entity\":[\"E02\"],\"Scenario\":[\"MRPT\"],\"Year\":[\"FY2026\"],\"Period\":[\"M_M01\"],\"Currency\":[\"EC\"],\"Account\":[\"*\"]}}");
        assertTrue(host.printed(), host.printed().contains("\"total\":1") && host.printed().contains("\"E02|1001|M_M01|FY2026|MRPT|EC|IRpt|EntityInput|ICNone|ChangeType|Actual|PRCGAAP|DataType|250\""));
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
    }

    /**
     * The template BS01 (Account 1001 in B2) made from the template list and saved from its sheet editor, its page members
     * (organisation, scenario, year, period) and hidden members picked on its dimension setting page, its data area A1:B2 set
     * and its header cells' members picked on their pickers, distributed to the organisation on the template distribution
     * page that the template list opens.
     */
    private void distributedTemplate(long org) {
        // the monthly scenario (the preset MRPT, the second row of the manager's scenario tree) reports on the first period, picked on its
        // member page (the period picker offers the periods of the scenario picked)
        AbstractFormView monthly = host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)",
                "link number 1 treeentryentity", "f7 sceneperiod " + member("bcm_periodmembertree", "M_M01"), "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(monthly).toString());
        host.run("close", "close", "use bcm_apphome");
        String data = "data={\"sheets\":{\"Balance\":{\"name\":\"Balance\"}}}";
        AbstractFormView sheet = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类",
                "item toolbarap btn_addcustomtemplate", "set number BS01", "set name Balance", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave " + data, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model " + data);
        AbstractFormView setting = host.run("item toolbarap btn_dimsetting");
        for (String[] page : new String[][]{{"bcm_entitymembertree!Entity", null}, {"bcm_scenemembertree!Scenario", "MRPT"}, {"bcm_fymembertree!Year", "FY2026"},
                {"bcm_periodmembertree!Period", "M_M01"}}) {
            String sign = page[0].toLowerCase();
            host.run("custom pagepanel drop [\"pagepanel\",\"" + sign + "!viewpanel\"]");
            if (page[1] != null) {
                host.run("click " + sign + "!pagepanel", "node membertreeap " + member(page[0].split("!")[0], page[1]), "click addoneb", "click btnok",
                        "use bcm_template_dimsetting");
            }
        }
        for (String[] hidden : new String[][]{{"currency!currency", "EC"}, {"process!process", "IRpt"}, {"audittrial!audittrail", "EntityInput"},
                {"ic!internalcompany", "ICNone"}, {"datasort!datasort", "Actual"}, {"userdefined!multigaap", "PRCGAAP"}, {"userdefined!datatype", "DataType"}}) {
            AbstractFormView picker = host.run("f7 bcm_" + hidden[0].replace("!", "membertree!") + "!viewpanel");
            int row = 0;
            if ("bcm_ltreerlist".equals(picker.getFormId())) { // the intercompany picker lists its members
                java.util.List<Object> ids = new java.util.ArrayList<>();
                ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(r -> ids.add(r.getPrimaryKeyValue()));
                host.run("select " + ids.indexOf(member("bcm_icmembertree", hidden[1])), "click btnok", "use bcm_template_dimsetting");
                continue;
            }
            while (!hidden[1].equals(picker.getModel().getEntryEntity("treeentryentity").get(row).getString("number"))) {
                row++;
            }
            host.run("row treeentryentity " + row, "click btnok", "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting",
                "set area A1:B2", "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model " + data);
        assertTrue(host.printed(), setting.isClosed());
        kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess editor = (kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess)
                sheet.getPlugins().stream().filter(p -> p instanceof kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess).findFirst().get();
        assertEquals(host.printed(), "Entity Scenario Year Period", editor.getTemplateModel().getPageDimensionEntries().stream()
                .map(e -> e.getDimension().getNumber()).collect(java.util.stream.Collectors.joining(" ")));
        // the header cells' members of the data area A1:B2 (Account on rows, ChangeType on columns) picked on the pickers they open
        for (String[] header : new String[][]{{"1", "0", "1001"}, {"0", "1", "ChangeType"}}) {
            AbstractFormView picker = host.run("spread template_spread f7Click r=" + header[0] + " c=" + header[1]);
            int row = 0;
            while (!header[2].equals(picker.getModel().getEntryEntity("treeentryentity").get(row).getString("number"))) {
                row++;
            }
            host.run("row treeentryentity " + row, "click btnok", "use bcm_multiviewtemplate");
        }
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave " + data, "close",
                "use bcm_templatelist", "select 0", "item toolbarap btn_distribution", "click selectorg", "node membertreeap " + org,
                "click addoneb", "click btnok", "use bcm_template_distribution", "item toolbarap btn_distribute");
        assertEquals(host.printed(), 1, QueryServiceHelper.query("bcm_distributionentity", "id", new QFilter("entity", "=", org).toArray()).size());
    }

    /**
     * A scheme of a file source (JQ) saved with its workbook on the scheme page (the attachment kept with the scheme,
     * the scheme enabled); its sheet mappings (bcm_issheetmappinglist, opened from the list) open on it; the scheme
     * saved without a workbook is refused. Put out of use, its sheet mapping page offers both sheets of its workbook
     * (Assets, Income); Assets mapped on a report template made on the template list is listed, and its cell mapping
     * page opens on it.
     */
    @Test
    public void fileSchemeSheetMappingsOpenOnItsWorkbook() throws java.io.IOException {
        host.run("open bcm_isproduct", "set number JQ", "set name Files", "op save", "close");
        java.io.File book = JobHost.workbook(folder.newFile("report.xlsx"), new String[]{"Account", "Amount"});
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook sheets = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(book));
                java.io.OutputStream out = new java.io.FileOutputStream(book.getPath() + "2")) {
            sheets.setSheetName(0, "Assets");
            sheets.createSheet("Income");
            sheets.write(out);
        }
        java.nio.file.Files.move(java.nio.file.Paths.get(book.getPath() + "2"), book.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        AbstractFormView edit = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number XL01", "f7 issrc " + product("JQ"), "f7 istarg " + product("NG"), "op save");
        assertTrue(edit.getMessages().toString(), edit.getMessages().contains("[tip] 必须上传附件。"));
        host.run("upload " + book.getPath() + " attachmentpanelap", "op save", "use bcm_isschemelist", "select 0");
        assertEquals(true, QueryServiceHelper.queryOne("bcm_isscheme", "enable", new QFilter("number", "=", "XL01").toArray()).getBoolean("enable"));
        AbstractFormView sheets = host.run("item toolbarap btn_sheetmapping");
        assertEquals(host.printed(), "bcm_issheetmappinglist", sheets.getFormId());
        assertEquals(host.printed(), "[][]", JobHost.errors(sheets).toString() + sheets.getMessages().stream().filter(m -> m.startsWith("[tip]")).collect(java.util.stream.Collectors.toList()));
        assertEquals("report.xlsx", QueryServiceHelper.queryOne("bos_attachment", "fattachmentname", new QFilter("fbilltype", "=", "bcm_isscheme").toArray()).getString("fattachmentname"));

        host.run("close", "use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "click btn_addnew",
                "set number C01", "set name Balance", "op save", "use bcm_templatelist", "node templatecatalog Balance", "item toolbarap btn_addcustomtemplate",
                "set number BS01", "set name BalanceSheet", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                "close", "close");
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        AbstractFormView mapping = host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_disable", "select 0", "item toolbarap btn_sheetmapping",
                "item toolbarap btn_mapping");
        assertEquals(host.printed(), "[Assets, Income]", mapping.getModel().getEntryEntity("sheetmapping").stream()
                .map(row -> row.getString("sheetname")).collect(java.util.stream.Collectors.toList()).toString());
        AbstractFormView mapped = host.run("f7 template " + template + " 0", "click btnok", "use bcm_issheetmappinglist");
        assertEquals(host.printed(), 1, ((kd.bos.list.BillList) mapped.getControl("billlistap")).getCurrentListAllRowCollection().size());
        AbstractFormView cells = host.run("select 0", "item toolbarap btn_cellmapping");
        assertEquals(host.printed(), "bcm_iscellmappingspread []", cells.getFormId() + " " + JobHost.errors(host.run("use bcm_iscellmapping")));
    }

    /**
     * The scheme IS01 (ledger source) with its source dimension bd_accountview mapped on the model's Account
     * dimension, made through the scheme's pages; the Account member 1001 made through the dimension manager; the
     * organisation E01 made in the dimension manager; its id.
     */
    /**
     * The organisation, year, period, scenario and currency mappings (preset) of the scheme take a source dimension each,
     * made on the scheme's base-data page, on their mapping page.
     */
    static void contextSources(JobHost host, long schemeId) {
        for (String dimension : "Entity Year Period Scenario Currency".split(" ")) {
            host.run("use bcm_isbaseentlist", "open bcm_isbaseentedit", "set number src" + dimension, "set name " + dimension,
                    "set entitynumber src" + dimension, "op save", "close");
            AbstractFormView view = host.run("use bcm_isdimmapview");
            long mapping = QueryServiceHelper.queryOne("bcm_isdimmap", "id", new QFilter[]{new QFilter("scheme", "=", schemeId),
                    new QFilter("number", "=", dimension)}).getLong("id");
            int row = 0;
            while (view.getModel().getEntryEntity("entryentity").get(row).getLong("dimmappingid") != mapping) {
                row++;
            }
            host.run("row entryentity " + row + " dblclick", "newrow isdimmapsrcentry", "set srcdimension " + QueryServiceHelper.queryOne("bcm_isbaseentlist",
                    "id", new QFilter("number", "=", "src" + dimension).toArray()).getLong("id") + " 0", "op save");
        }
    }

    private long schemeWithAccountMapping() {
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close", "select 0", "item toolbarap basehan",
                "open bcm_isbaseentedit", "set number bd_accountview", "set name Account", "set entitynumber bd_accountview",
                "op save", "close");
        host.run("use bcm_isschemelist", "item toolbarap btn_dimmapping", "item toolbarap addnew",
                "set number Account", "set name Account", "newrow isdimmaptargentry", "set tagdimension " + member("bcm_dimension", "Account") + " 0",
                "newrow isdimmapsrcentry", "set srcdimension " + QueryServiceHelper.queryOne("bcm_isbaseentlist", "id", null).getLong("id") + " 0", "op save");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        return host.newOrg(modelId, "E01", "Org1");
    }

    private long member(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", number)}).getLong("id");
    }

    private static long product(String number) {
        return QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }
}
