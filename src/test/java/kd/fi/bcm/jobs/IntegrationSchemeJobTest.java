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
     * The list's account sync (btn_syncdimension, the app's DimenMemberSyncMsService): refused with no scheme picked; on a scheme
     * whose Account mapping's source dimension is the platform's accounts (bd_accountview, entered on its plain page) the accounts
     * come into the model's Account (执行成功); on a scheme that maps no Account it answers 执行失败.
     */
    @Test
    public void accountSyncBringsTheMappedBaseDataIn() {
        host.run("open bd_accountview", "set number 1001", "set name Cash", "op save", "close");
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close", "item toolbarap btn_syncdimension");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 请勾选方案再进行操作"));
        host.run("select 0", "item toolbarap btn_syncdimension");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 执行失败"));
        host.run("item toolbarap basehan");
        sourceDimension(host, "bd_accountview", "Account");
        host.run("use bcm_isschemelist", "item toolbarap btn_dimmapping", "item toolbarap addnew", "set number Account",
                "set name Account", "newrow isdimmaptargentry", "set tagdimension " + member("bcm_dimension", "Account") + " 0", "newrow isdimmapsrcentry",
                "set srcdimension " + id("bcm_isbaseentlist", "bd_accountview") + " 0", "op save", "close", "use bcm_isschemelist", "select 0",
                "item toolbarap btn_syncdimension");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 执行成功"));
        assertEquals("Cash", QueryServiceHelper.queryOne("bcm_accountmembertree", "name", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", "1001")}).getString("name"));
    }

    /**
     * A mapping's target and source dimensions are fields of its target and source rows: each picked from its list (the picker of
     * the entry's current row) goes into its row, where the save reads it; a source row without its dimension is refused
     * (请选择源维度。), and with it picked the mapping is stored with Account from bd_accountview.
     */
    @Test
    public void mappingDimensionsPickedFromTheirListsGoIntoTheirRows() {
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close", "select 0", "item toolbarap basehan");
        sourceDimension(host, "bd_accountview", "Account");
        AbstractFormView mapping = host.run("use bcm_isschemelist", "item toolbarap btn_dimmapping", "item toolbarap addnew", "set number Account",
                "set name Account", "newrow isdimmaptargentry", "f7 tagdimension " + member("bcm_dimension", "Account"), "newrow isdimmapsrcentry", "op save");
        assertTrue(host.printed(), mapping.getMessages().contains("[error] 请选择源维度。"));
        host.run("f7 srcdimension " + id("bcm_isbaseentlist", "bd_accountview"), "op save");
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_isdimmap", "isdimmaptargentry.tagdimension.number,isdimmapsrcentry.srcdimension.number",
                new QFilter("number", "=", "Account").toArray());
        assertEquals(host.printed(), "Account bd_accountview", stored.getString("isdimmaptargentry.tagdimension.number") + " "
                + stored.getString("isdimmapsrcentry.srcdimension.number"));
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
        // the ledger's assist type (its base data, entered on its plain page) picked fills the page's number and name
        host.run("open bd_asstacttype", "set number bd_accountview", "set name Account", "op save", "close");
        AbstractFormView source = host.run("use bcm_isbaseentlist", "open bcm_isbaseentedit", "f7 asstacttype " + id("bd_asstacttype", "bd_accountview"), "op save");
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
     * The DI scheme the collect list runs (DIExecuteJobTest.diScheme: DI01 on t_sec_user, its import mode IM01 replacing, the
     * organisation, scenario, year, period, currency and account mapped from fnumber, the other dimensions to default members),
     * the account 1001 and the organisations E02 (CNY, source U01) and E03 (USD, source U03) made in the dimension manager,
     * assigned on di_schemeassign, its member mappings imported on di_membermapping, enabled on its list; its id.
     */
    private long enabledDIScheme() throws java.io.IOException {
        // EntityInput given the data source report entry (1) on its member page: the DI default picker offers audit trails of it, the preset members have none
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "node treeviewap 币种(C)",
                "item toolbarap baritemsysimp", "select 0 1", "click btnok", "close", "node treeviewap 审计线索(AT)", "link number 2 treeentryentity",
                "set datasource 1", "op save", "close", "close");
        long org = host.newOrg(modelId, "E02", "Org2", "f7 currency 1");
        long usdOrg = host.newOrg(modelId, "E03", "Org3", "f7 currency 2");
        long schemeId = DIExecuteJobTest.diScheme(host, modelId, "过程", "审计线索", "往来组织", "变动类型", "数据分类", "多准则", "数据类型");
        host.run("use bcm_apphome", "open di_schemeassign modelId=" + modelId, "node temcatalogtree " + schemeId, "check temcatalogtree " + schemeId,
                "click btn_selectorg", "node membertreeap " + org, "click addoneb", "node membertreeap " + usdOrg, "click addoneb", "click btnok",
                "use di_schemeassign", "row dentity 0 1", "item toolbarap btn_distribute", "close");
        host.run("open di_membermapping modelId=" + modelId, "f7 scheme " + schemeId);
        String[][] singles = {{"Entity", "E02", "U01", "E03", "U03"}, {"Scenario", "MRpt", "MRpt"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"},
                {"Currency", "EC", "CNY"}};
        for (String[] single : singles) {
            String[][] rows = new String[4 + single.length / 2][];
            rows[0] = new String[]{single[0] + "-fnumber # bcm_issinglemap"};
            java.util.Arrays.fill(rows, 1, 4, new String[0]);
            for (int i = 1; i < single.length; i += 2) {
                rows[4 + i / 2] = new String[]{single[i], "", single[i + 1]};
            }
            host.run("use di_membermapping", "item toolbarap btn_import", "upload " + JobHost.workbook(folder.newFile(single[0] + ".xlsx"), rows).getPath(), "click btnok", "close");
        }
        host.run("close", "use bcm_dischemelist", "node templatecatalog 方案分类", "select 0", "item toolbarap btn_enable");
        return schemeId;
    }

    /** On the DI collect list (di_executejob, from its menu) in MRpt, FY2026, M_M01 and EC, the scheme's rows ticked collected (the mode confirmed). */
    private AbstractFormView collectOnTheDICollectList(long schemeId, String rows) {
        return host.run("use bcm_apphome", "open di_executejob modelId=" + modelId, "f7 model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", "MRpt"), "f7 year " + member("bcm_fymembertree", "FY2026"),
                "f7 period " + member("bcm_periodmembertree", "M_M01"), "f7 currency " + member("bcm_currencymembertree", "EC"),
                "node treeview_scheme " + schemeId, "row entryentity " + rows, "item toolbarap btn_collect", "click btn_ok", "use di_executejob");
    }

    /**
     * Collections started on the DI collect list (di_executejob, opened from its menu, as the DI scheme list hides its btn_collect:
     * the scheme's node its tree shows, the rows ticked, collect, the mode confirmed) of a DI scheme made on the DI scheme pages
     * (DIExecuteJobTest.diScheme: DI01 on t_sec_user, the organisation, scenario, year, period, currency and account mapped from
     * fnumber, the other dimensions to default members; assigned on di_schemeassign, its member mappings imported on
     * di_membermapping): two organisations' rows are collected at once in EC, the source's rows summed into the cube each under
     * its organisation's currency (E02 CNY, E03 USD), both runs logged (btn_collectlog, di_isschemeloglist), and the execution
     * detail of two rows is refused; a source account that no mapping reaches fails the run (its row shows it, its log's link
     * the unmapped member) and writes nothing. The list shows the scheme under the currencies its Currency mapping maps (EC), none under CNY.
     */
    @Test
    public void collectListRunIsLoggedAndFailsOnAnUnmappedSourceAccount() throws java.io.IOException {
        long schemeId = enabledDIScheme();
        host.run("source DI [{\"org\":\"U01\",\"fnumber\":\"1001\",\"amount\":41},{\"org\":\"U01\",\"fnumber\":\"1001\",\"amount\":17.5},"
                + "{\"org\":\"U03\",\"fnumber\":\"1001\",\"amount\":60}]");
        AbstractFormView list = host.run("use bcm_apphome", "open di_executejob modelId=" + modelId, "f7 model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", "MRpt"), "f7 year " + member("bcm_fymembertree", "FY2026"),
                "f7 period " + member("bcm_periodmembertree", "M_M01"), "f7 currency " + member("bcm_currencymembertree", "EC"),
                "node treeview_scheme " + schemeId, "row entryentity 0 1", "item toolbarap btn_collect", "click btn_ok", "use di_executejob");
        assertEquals(host.printed(), "3 3", list.getModel().getEntryEntity("entryentity").get(0).getString("collectstatus") + " "
                + list.getModel().getEntryEntity("entryentity").get(1).getString("collectstatus"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Currency");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[]{"E02", "E03"});
        assertEquals("{E02|1001|CNY=58.5, E03|1001|USD=60}", new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "IS")).toString());
        assertTrue(host.run("item toolbarap btn_executedetail").getMessages().contains("[tip] 查看执行过程详情只能选择一条记录。"));
        AbstractFormView log = host.run("item toolbarap btn_collectlog");
        assertEquals(host.printed(), 2, ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection().size());

        host.run("close", "source DI [{\"org\":\"U01\",\"fnumber\":\"9999\",\"amount\":5}]", "use di_executejob", "row entryentity 0",
                "item toolbarap btn_collect", "click btn_ok", "use di_executejob");
        assertEquals(host.printed(), "4", list.getModel().getEntryEntity("entryentity").get(0).getString("collectstatus"));
        assertEquals("以下源成员没有映射：Account:9999", QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", new QFilter("error", "is not null", null).toArray()).getString("error"));
        assertEquals("{E02|1001|CNY=58.5, E03|1001|USD=60}", new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "IS")).toString());
        log = host.run("item toolbarap btn_collectlog");
        java.util.List<String> runs = new java.util.ArrayList<>();
        int failed = -1;
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject run = QueryServiceHelper.queryOne("di_isschemecollectlog", "collectorstate,error,result", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            runs.add(run.getString("collectorstate") + " " + (run.getString("error") == null ? run.getString("result") : run.getString("error")));
            failed = run.getString("error") == null ? failed : runs.size() - 1;
        }
        // the failed run's error shown on the page its link opens (di_collectlogeerrorinfo)
        AbstractFormView error = host.run("link scheme.name " + failed);
        assertEquals(host.printed(), "di_collectlogeerrorinfo 以下源成员没有映射：Account:9999", error.getFormId() + " " + error.getModel().getValue("errorinfo"));
        host.run("close");
        java.util.Collections.sort(runs);
        assertEquals("[3 1, 4 以下源成员没有映射：Account:9999]", runs.toString()); // E02 ticked: its runs, the state and the cells written or the error
        // the scheme maps EC (from the source's CNY) only: under the model's CNY it lists none
        host.run("use di_executejob", "f7 currency " + member("bcm_currencymembertree", "CNY"), "node treeview_scheme " + schemeId);
        assertEquals(0, list.getModel().getEntryRowCount("entryentity"));
        // the collect list (bcm_isschemecollectlist2, opened from its menu, as the scheme list hides its btn_collect) lists the cell logs of the runs (btn_collectlog, bcm_isschemecollectlog):
        // the failed run's link opens its error page bcm_collectlogeerrorinfo
        log = host.run("use bcm_apphome", "open bcm_isschemecollectlist2", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
                "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "item toolbarap btn_collectlog");
        java.util.List<kd.bos.entity.datamodel.ListSelectedRow> logs = ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection();
        for (failed = 0; failed < logs.size() && QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", new QFilter("id", "=", logs.get(failed).getPrimaryKeyValue()).toArray()).getString("error").trim().isEmpty(); failed++) {
        }
        error = host.run("link scheme.name " + failed);
        assertEquals(host.printed(), "bcm_collectlogeerrorinfo 以下源成员没有映射：Account:9999", error.getFormId() + " " + error.getModel().getValue("errorinfo"));
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Arrays.asList("E02", "E03")));
    }

    /**
     * A DI scheme in replace mode (its import mode IM01 made replacing on di_importmode) collected twice for E02 on the DI collect
     * list: the second run, whose source no longer answers 1002, first clears the cells integration wrote for E02 in the run's
     * scenario, year, period and currency (its mode names no members to limit it), then writes: 1002 is gone, 1001 holds 200.
     */
    @Test
    public void replaceModeRunClearsTheCellsTheEarlierRunWrote() throws java.io.IOException {
        long schemeId = enabledDIScheme();
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "close");
        host.run("source DI [{\"org\":\"U01\",\"fnumber\":\"1001\",\"amount\":155.5},{\"org\":\"U01\",\"fnumber\":\"1002\",\"amount\":50.5}]");
        collectOnTheDICollectList(schemeId, "0");
        host.run("close", "source DI [{\"org\":\"U01\",\"fnumber\":\"1001\",\"amount\":200}]");
        collectOnTheDICollectList(schemeId, "0");
        assertEquals(host.printed(), "{E02|1001|CNY=200}", takeE02sCells());
    }

    /**
     * A failed run between two runs of the replace mode above changes nothing that the next one clears: E02 collected on 1002 (9),
     * then on 9999, which no mapping reaches (state 4), then on 1001 alone (5): the last run clears what the last good run wrote.
     */
    @Test
    public void replaceRunAfterAFailedRunClearsTheCellsTheLastGoodRunWrote() throws java.io.IOException {
        long schemeId = enabledDIScheme();
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "close");
        for (String account : new String[]{"1002\",\"amount\":9", "9999\",\"amount\":1", "1001\",\"amount\":5"}) {
            host.run("source DI [{\"org\":\"U01\",\"fnumber\":\"" + account + "}]");
            collectOnTheDICollectList(schemeId, "0");
            host.run("close");
        }
        assertEquals(host.printed(), "{E02|1001|CNY=5}", takeE02sCells());
    }

    /**
     * A source row with a blank amount fails E02's run on the DI collect list as an unmapped account does: its row shows the
     * run failed (state 4, not left running), the error is in its collection log, and nothing is written.
     */
    @Test
    public void sourceRowWithABlankAmountFailsTheRun() throws java.io.IOException {
        long schemeId = enabledDIScheme();
        host.run("source DI [{\"org\":\"U01\",\"fnumber\":\"1001\",\"amount\":\"\"}]");
        AbstractFormView list = collectOnTheDICollectList(schemeId, "0");
        assertEquals(host.printed(), "4", list.getModel().getEntryEntity("entryentity").get(0).getString("collectstatus"));
        assertTrue(host.printed(), QueryServiceHelper.exists("bcm_isschemecollectlog", new QFilter("error", "is not null", null).toArray()));
        assertEquals(host.printed(), "{}", takeE02sCells());
    }

    /** E02's cells of the cube IS, by account and currency, which it then drops so that no other test sees them. */
    private static String takeE02sCells() {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Currency");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[]{"E02"});
        String cells = new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "IS")).toString();
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
        return cells;
    }

    /**
     * The RPA scheme page's add lines (bcm_isrpascheme.operations) on a new RPA scheme: the organisations' (newentity) opens the
     * organisation member picker, whose E02 picked goes on the organisation rows; the reports' (newreport) the report picker, whose
     * BS01 picked goes on the report rows.
     */
    @Test
    public void rpaSchemesAddLinesAddThePickedRows() {
        long org = host.newOrg(modelId, "E02", "Org2");
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "item toolbarap btn_addcustomtemplate", "set number BS01",
                "set name Balance", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        AbstractFormView page = host.run("open bcm_isrpaschemelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew1", "op newentity",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isrpascheme", "op newreport", "select 0", "click btnok", "use bcm_isrpascheme");
        assertEquals(host.printed(), org + " " + id("bcm_templateentity", "BS01"), page.getModel().getEntryEntity("entryentity").get(0).getLong("entity.id") + " "
                + page.getModel().getEntryEntity("reportentry").get(0).getLong("basedatafield.id"));
    }

    /** A good run's row on the collect list's cell log (bcm_isschemecollectlist2, btn_collectlog) linked opens its error page with no error. */
    @Test
    public void goodRunsCellLogOpensItsErrorPageWithNoError() throws java.io.IOException {
        long schemeId = enabledDIScheme();
        host.run("source DI [{\"org\":\"U01\",\"fnumber\":\"1001\",\"amount\":41}]");
        collectOnTheDICollectList(schemeId, "0");
        AbstractFormView error = host.run("close", "use bcm_apphome", "open bcm_isschemecollectlist2", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
                "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "item toolbarap btn_collectlog",
                "link scheme.name 0");
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
        assertEquals(host.printed(), "bcm_collectlogeerrorinfo ", error.getFormId() + " " + String.valueOf(error.getModel().getValue("errorinfo")).trim());
    }

    /**
     * With periods managed (CM012 on, on the parameter page) and E02's data period not opened, the collect list's clear
     * (btn_clean) on E02 is refused (选择的组织中存在数据期间已关闭或未开启的组织，无法进行操作。) and its clear page (bcm_model_olap) does not open.
     */
    @Test
    public void clearOnAnOrganisationWhosePeriodIsNotOpenIsRefused() {
        long org = host.newOrg(modelId, "E02", "Org2");
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM012", "set name Period", "set config \"1\"",
                "op save", "close");
        try {
            AbstractFormView list = host.run("use bcm_apphome", "open bcm_isschemecollectlist2", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
                    "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"),
                    "node treeview_entity " + org, "item toolbarap btn_clean");
            assertEquals(host.printed(), "bcm_isschemecollectlist2 [[error] ISSchemeDataCollectPlugin2: KDBizException: 选择的组织中存在数据期间已关闭或未开启的组织，无法进行操作。]",
                    host.current().getFormId() + " " + JobHost.errors(list));
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(modelId, "CM012");
        }
    }

    /**
     * A schedule plan's integration step (DataIntegrationOperator, its page bcm_scheduleintegration) run by the plan's schedule:
     * the scheme's other dimensions mapped to default members picked on the default-value page (the Process mapping reopened
     * and its default changed, which keeps every other mapping as it was), the scheme confirmed and enabled on its list; the
     * run writes the source's sum under the defaults; a source account that no mapping reaches fails the next run.
     */
    @Test
    public void scheduledIntegrationStepCollectsUnderDefaultMembersAndFailsOnAnUnmappedSourceAccount() throws java.io.IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        long org = host.newOrg(modelId, "E02", "Org2");
        long schemeId = DIExecuteJobTest.accountScheme(host, folder, modelId, org, "MRpt", new String[][]{{"Entity", "E02", "S-E02"},
                {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRpt", "MRpt"}, {"Currency", "EC", "CNY"}});
        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"1001\",\"amount\":4},{\"org\":\"S-E02\",\"bd_accountview\":\"1001\",\"amount\":2.5}]",
                "use bcm_apphome", "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_dimmapping");
        for (String dimension : "Process AuditTrail InternalCompany ChangeType DataSort MultiGAAP DataType".split(" ")) {
            host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dimension, "set name " + dimension, "newrow isdimmaptargentry",
                    "set tagdimension " + member("bcm_dimension", dimension) + " 0");
            pickDefault("Process".equals(dimension) ? "ARPT" : null);
            host.run("op save");
        }
        // the Process mapping reopened on its row of the mapping page, its default changed on the default-value page
        AbstractFormView view = host.run("use bcm_isdimmapview");
        long process = QueryServiceHelper.queryOne("bcm_isdimmap", "id", new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("number", "=", "Process")}).getLong("id");
        String before = mappingRows(view, process);
        int row = 0;
        while (view.getModel().getEntryEntity("entryentity").get(row).getLong("dimmappingid") != process) {
            row++;
        }
        host.run("row entryentity " + row + " dblclick");
        pickDefault("IRpt");
        host.run("op save", "use bcm_isdimmapview", "item toolbarap enable");
        assertEquals(host.printed(), before, mappingRows(view, process));
        assertEquals("IRpt", view.getModel().getEntryEntity("entryentity").get(row).getString("tagdimdefvalue"));
        assertTrue(view.getMessages().toString(), view.getMessages().contains("[success] 确认成功。"));
        host.run("close", "use bcm_isschemelist", "select 0", "item toolbarap btn_usable", "close",
                "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number P01", "set name Nightly",
                "set executor " + kd.bos.context.RequestContext.get().getCurrUserId(), "click execplan", "set plan \"0 0 2 * * ?\"", "op save",
                "use bcm_intelschedule", "click addlabel", "set name Collect", "set dispatchtype integration", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
                "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "click entity",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_scheduleintegration", "f7 isscheme " + schemeId, "use bcm_dispatchparam",
                "set laststatus \"0\"", "set resulttype \"1\"", "set sendtype \"1\"", "click btn_ok", "use bcm_intelschedule", "op save", "close",
                "use bcm_intelschedulelist", "select 0", "item toolbarap1 btn_enable", "task schedule id=Nightly");
        assertEquals(host.printed(), "3", QueryServiceHelper.queryOne("bcm_schedule_statuslog", "status", null).getString("status"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Process");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[]{"E02"});
        assertEquals("{E02|1001|IRpt=6.5}", OlapServiceHelper.queryData(select, "IS").toString());

        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"9999\",\"amount\":5}]", "task schedule id=Nightly");
        assertTrue(host.printed(), QueryServiceHelper.query("bcm_schedule_statuslog", "status", null).stream().anyMatch(log -> "4".equals(log.getString("status"))));
        assertTrue(QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", new QFilter("error", "is not null", null).toArray()).getString("error")
                .startsWith("以下源成员没有映射：Account:9999"));
        assertEquals("{E02|1001|IRpt=6.5}", OlapServiceHelper.queryData(select, "IS").toString());
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
    }

    /** On the mapping page of the current row, the default member of its first target row picked on the default-value page (the first member unless number is given). */
    private void pickDefault(String number) {
        AbstractFormView picker = host.run("row isdimmaptargentry 0", "click tagdimdefvalue");
        java.util.List<DynamicObject> members = picker.getModel().getEntryEntity("entryentity");
        int row = 0;
        while (number != null && !number.equals(members.get(row).getString("number"))) {
            row++;
        }
        host.run("row entryentity " + row, "click btn_confirm", "use bcm_isdimmap");
    }

    /** The mapping page's rows other than the mapping's: each dimension's source and default. */
    private static String mappingRows(AbstractFormView view, long except) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            if (row.getLong("dimmappingid") != except) {
                rows.append(row.getString("tagdim")).append('=').append(row.getString("srcdim")).append('/').append(row.getString("tagdimdefvalue")).append(' ');
            }
        }
        return rows.toString();
    }

    /**
     * Member mappings imported from a sheet on the DI import page (its first cell names the dimension mapping):
     * a row is kept, a row whose target member the Account dimension lacks is reported; a collection then maps
     * the source account through the imported mapping (the DI execution detail page's import, for the organisation the scheme is assigned to).
     */
    @Test
    public void memberMappingsImportedFromASheetMapTheCollection() throws java.io.IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        long org = host.newOrg(modelId, "E02", "Org2");
        long schemeId = DIExecuteJobTest.accountScheme(host, folder, modelId, org, "MRpt", new String[][]{{"Entity", "E02", "S-E02"},
                {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRpt", "MRpt"}, {"Currency", "EC", "CNY"}});
        java.io.File sheet = JobHost.workbook(folder.newFile("members.xlsx"), new String[]{"Account # bcm_issinglemap"},
                new String[]{"target", "", "source"}, new String[0], new String[0], new String[]{"1001", "Cash", "A-100"},
                new String[]{"9999", "", "A-9"});
        AbstractFormView tip = host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=IS title=Members",
                "upload " + sheet.getPath(), "click btnok");
        assertEquals("di_membmapimporttip", tip.getFormId());
        assertEquals(host.printed(), "导入成功1行，展开详情查看失败数据", tip.getFormShowParameter().getCustomParam("title"));
        AbstractFormView detail = host.run("click buttonap"); // the failed rows' reasons on the detail page
        assertEquals("di_membmapimpdetail data 第6行：目标成员9999不存在。", detail.getFormId() + " " + detail.getModel().getValue("text"));

        // collected by the import of the DI execution detail page (opened with what the DI collect list passes for a row of the
        // scheme and E02): the source account A-100 mapped through the imported mapping
        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"A-100\",\"amount\":3}]");
        kd.bos.report.ReportShowParameter open = new kd.bos.report.ReportShowParameter();
        open.setFormId("di_executdetailreport");
        open.setCustomParam("modelId", modelId);
        open.setCustomParam("scenarioId", member("bcm_scenemembertree", "MRpt"));
        open.setCustomParam("yearId", member("bcm_fymembertree", "FY2026"));
        open.setCustomParam("yearNumber", "FY2026");
        open.setCustomParam("periodId", member("bcm_periodmembertree", "M_M01"));
        open.setCustomParam("periodNumber", "M_M01");
        open.setCustomParam("currencyId", member("bcm_currencymembertree", "EC"));
        open.setCustomParam("schemeId", schemeId);
        open.setCustomParam("orgId", org);
        open.setCustomParam("executeId", 4711L);
        host.run("use bcm_apphome").showForm(open);
        host.run("use di_executdetailreport", "query", "item toolbarap btn_import");
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[]{"E02"});
        assertEquals("{E02|1001=3}", OlapServiceHelper.queryData(select, "IS").toString());
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
        // the transform page (TransformUtils) maps a source field's value through the imported mapping; an unmapped one stays
        AbstractFormView debug = host.run("use bcm_apphome", "open bcm_transformdebug", "set fieldname1 BD_AccountView", "set fieldvalue1 A-100");
        assertEquals("1001", debug.getModel().getValue("result"));
        host.run("set fieldvalue1 A-7");
        assertEquals("A-7", debug.getModel().getValue("result"));
    }

    /**
     * The source model page (bcm_isngmodel, opened from its list) tests its connection for a model of another environment (usertype 2 opens
     * its address and shows the phone and password; the data centres asked of that address are not there): the user the remote system
     * knows signs in (DimMappingHelper.getLoginTokenWithPass); a wrong password is refused with the system's reason; an
     * empty phone number is asked for before any call. The scheme list's base-data sync (btn_syncbd, no scheme picked refused)
     * opens the integration app's trigger picker on the scheme's source system, which lists that system's data copies; the
     * base data picked is kept among the system's source base data with the number of its members; a system that does not
     * answer fails it.
     */
    @Test
    public void sourceSystemSignInAndBaseDataSync() {
        AbstractFormView page = host.run("source http://erp.test/ierp 13900000000 pw", "open bcm_isngmodellist", "open bcm_isngmodel",
                "set usertype \"2\"", "set userurl http://erp.test/ierp", "set phonenumber \"13900000000\"", "set password pw", "click btn_connect",
                "set password bad", "click btn_connect", "set phonenumber null", "click btn_connect");
        assertEquals(host.printed(), "[[tip] 数据中心获取失败，请检查目标环境地址是否正确。, [success] 连接成功。, [error] ISNgModelEditPlugin: KDBizException: 登录http://erp.test/ierp失败：wrong user or password, "
                + "[tip] 请填写“远程手机号”。]", page.getMessages().toString());

        // the integration app's source system type, source systems and their data copies: the app's base data, which no form of
        // the project makes, entered on their plain pages
        host.run("use bcm_apphome", "open bcm_isproduct", "set number EASACC", "set name EAS", "op save", "close",
                "open isc_srcsystype", "set number EAS", "set name EAS", "op save", "close");
        for (String system : new String[]{"EAS01", "EAS02"}) {
            host.run("open isc_srcsys", "set number " + system, "set name " + system, "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        }
        for (String[] copy : new String[][]{{"bd_accountview", "EAS01"}, {"bd_customer", "EAS01"}, {"bd_material", "EAS02"}}) {
            host.run("open isc_data_copy", "set number " + copy[0], "set name " + copy[0], "f7 srcsys " + id("isc_srcsys", copy[1]), "op save", "close");
        }
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_syncbd");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 请勾选一个方案再操作。"));
        host.run("item toolbarap btn_addnew", "set number IS02", "f7 issrc " + product("EASACC"), "f7 isscheme " + id("isc_srcsys", "EAS01"),
                "op save", "close", "select 0");
        // the scheme's source system lists its own data copies on the app's trigger picker; those picked are synced
        AbstractFormView picker = host.run("item toolbarap btn_syncbd");
        assertEquals(host.printed(), "[bd_accountview, bd_customer]", ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection()
                .stream().map(row -> row.getNumber()).collect(java.util.stream.Collectors.toList()).toString());
        host.run("select 0", "click btnok");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[error] closedCallBack sync: KDBizException: 来源系统 EAS01 不可用。"));
        host.run("source EAS01 [{\"org\":\"E01\",\"bd_accountview\":\"1001\"},{\"org\":\"E02\",\"bd_accountview\":\"1002\"},{\"org\":\"E01\",\"bd_accountview\":\"1001\"}]",
                "use bcm_isschemelist", "item toolbarap btn_syncbd", "select 0", "click btnok");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 基础资料同步中，请到基础资料维护的查看结果中进行查询。"));
        assertEquals(1, QueryServiceHelper.query("bcm_srcdimbasedata", "id", new QFilter[]{new QFilter("syssource", "=", id("isc_srcsys", "EAS01")),
                new QFilter("number", "=", "bd_accountview")}).size());
        assertEquals(2, QueryServiceHelper.queryOne("bcm_isbasedatasynclog", "membercount", null).getInt("membercount"));
    }

    /**
     * An old EAS scheme's member mappings imported from its member mapping page (btn_import opens the host's import page with the
     * page's import plug-in DimMemberMappingWelkinImport, registered as bcm_dimmembwelkin_import): a new import is refused, an
     * override-new one keeps the sheet's two organisation rows, which the page shows once Entity is picked.
     */
    @Test
    public void welkinMemberMappingsImportedFromTheMemberMappingPage() throws java.io.IOException {
        host.newOrg(modelId, "E01", "Org1");
        host.newOrg(modelId, "E02", "Org2");
        // the integration app's source systems and the target system's organisations: base data that no form of the project makes,
        // entered on their plain pages
        host.run("use bcm_apphome", "open isc_srcsystype", "set number EAS", "set name EAS", "op save", "close");
        for (String system : new String[]{"EAS01", "EAS02"}) {
            host.run("open isc_srcsys", "set number " + system, "set name " + system, "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        }
        for (String org : new String[]{"S-E01", "S-E02"}) {
            host.run("open ds_orgunit", "set number " + org, "set name " + org, "op save", "close");
        }
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_oldscheme", "item toolbarap btn_addnew",
                "set number OS09", "set name Ledger", "set adapter 9", "f7 sourcedatasys " + id("isc_srcsys", "EAS01"), "f7 targetdatasys "
                + id("isc_srcsys", "EAS02"), "op save", "close", "select 0", "item toolbarap btn_dimmapping", "op save", "close", "use bcm_schemelist",
                "select 0", "item toolbarap btn_dimmember");
        java.io.File sheet = JobHost.workbook(folder.newFile("welkin.xlsx"), new String[]{"model.number", "scheme.number", "srcdim.number", "tagdim.number",
                "entryentity.relation", "entryentity.srcdimmembnumber", "entryentity.tagdimmembnumber"},
                new String[]{"IS", "OS09", "Entity", "Entity", "1", "E01", "S-E01"}, new String[]{"", "", "", "", "1", "E02", "S-E02"});
        AbstractFormView importing = host.run("item toolbarap btn_import", "upload " + sheet.getPath(), "click btnok");
        assertEquals("[[message] 1 read, 1 failed: {1=[成员映射仅支持覆盖新增导入！]}]", importing.getMessages().toString());
        AbstractFormView page = host.run("close", "use bcm_dimmembwelkin", "item toolbarap btn_import", "set importtype overridenew",
                "upload " + sheet.getPath(), "click btnok", "close", "use bcm_dimmembwelkin", "f7 srcdim " + member("bcm_dimension", "Entity"));
        assertEquals(host.printed(), "[E01 S-E01 1, E02 S-E02 1]", page.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("srcdimmembnumber")
                + " " + row.getString("tagdimmembnumber") + " " + row.getString("relation")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(2, QueryServiceHelper.query("bcm_srcdimmembentry", "id", null).size());
    }

    /**
     * A like row (relation 3, a prefix and a trailing star) imported from the old EAS scheme's member mapping page maps the member
     * whose number is the prefix, as the page's own like pick does.
     */
    @Test
    public void welkinLikeMemberMappingImportedWithoutItsStar() throws java.io.IOException {
        host.newOrg(modelId, "E01", "Org1");
        host.run("use bcm_apphome", "open isc_srcsystype", "set number EAS", "set name EAS", "op save", "close");
        for (String system : new String[]{"EAS01", "EAS02"}) {
            host.run("open isc_srcsys", "set number " + system, "set name " + system, "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        }
        host.run("open ds_orgunit", "set number S-E01", "set name S-E01", "op save", "close");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_oldscheme", "item toolbarap btn_addnew",
                "set number OS09", "set name Ledger", "set adapter 9", "f7 sourcedatasys " + id("isc_srcsys", "EAS01"), "f7 targetdatasys "
                + id("isc_srcsys", "EAS02"), "op save", "close", "select 0", "item toolbarap btn_dimmapping", "op save", "close", "use bcm_schemelist",
                "select 0", "item toolbarap btn_dimmember");
        java.io.File sheet = JobHost.workbook(folder.newFile("welkin-like.xlsx"), new String[]{"model.number", "scheme.number", "srcdim.number", "tagdim.number",
                "entryentity.relation", "entryentity.srcdimmembnumber", "entryentity.tagdimmembnumber"}, new String[]{"IS", "OS09", "Entity", "Entity", "3", "E01*", "S-E01"});
        host.run("item toolbarap btn_import", "set importtype overridenew", "upload " + sheet.getPath(), "click btnok");
        assertEquals(host.printed(), "[E01 S-E01 3]", QueryServiceHelper.query("bcm_srcdimmembentry", "srcdimmembnumber,tagdimmembnumber,relation", null).stream()
                .map(row -> row.getString("srcdimmembnumber") + " " + row.getString("tagdimmembnumber") + " " + row.getString("relation"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The clear-data confirm bcm_isclearwindows, which no code here opens (the app's account mapping page would, with its tip and the
     * rows picked to clear): its tip shown, a clear with no row refused, two rows handed back to its opener as it closes.
     */
    @Test
    public void clearConfirmHandsThePickedRowsBack() {
        AbstractFormView confirm = host.run("open bcm_isclearwindows tip=Clear?", "click clear", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[labelap] text=Clear?") && confirm.getMessages().contains("[tip] 请选择科目信息后再进行清除操作！"));
        confirm = host.run("close", "open bcm_isclearwindows tip=Clear? returnDatas=[{\"number\":\"1001\"},{\"number\":\"1002\"}]");
        host.run("click clear");
        assertEquals("true [{number=1001}, {number=1002}]", confirm.isClosed() + " " + confirm.getReturnData());
    }

    /**
     * The RPA task log list bcm_rpaschemetasklist, opened as the report list's btn_rpa_log opens it on the model: it lists none, and
     * the log with no task picked is refused; the RPA execution parameters bcm_isrpaexecuteparam, opened as the report list's
     * btn_start_rpa opens it, refuse their organisations with no RPA scheme picked.
     */
    @Test
    public void rpaPagesShowNone() {
        AbstractFormView log = host.run("open bcm_rpaschemetasklist model=" + modelId, "item toolbarap btn_showlog", "print");
        assertTrue(host.printed(), log.getMessages().contains("[tip] 请勾选一条数据再操作。") && host.printed().contains("bcm_rpaschemetask, 0 rows shown of 0"));
        AbstractFormView param = host.run("close", "open bcm_isrpaexecuteparam KEY_MODEL_ID=" + modelId + " actionType=\"reportPage\" pageYear=0 pagePeriod=0 pageSceneod=0", "click entity");
        assertEquals(host.printed(), "bcm_isrpaexecuteparam true", param.getFormId() + " " + param.getMessages().contains("[tip] 请先选择一个方案"));
    }

    /**
     * An RPA scheme made on its page (bcm_isrpascheme from the RPA scheme list's new) on a JQ scheme whose organisation E02 is mapped
     * on its member sheet and assigned: the page offers the RPA console's process and, the process picked, its robots (rows entered
     * on their plain pages); put in effect, it is started from the licensed report list's RPA start (ReportListPlugin behind its
     * check on the platform's list of its records): OK on the execution parameters hands the process to the robot with the values
     * the code filled, and the list shows the robot started. The RPA list's own start exports the scheme's reports in preparation
     * first: with none it stops (未导出数据。); once E02's report of BS01 is saved from My tasks, the export names its file, the process
     * goes to the robot with the file names, save path and task id, and the task log row is written, which the list's log
     * (bcm_rpaschemetasklist) lists and whose log opens the robot console's task. While the scheme runs its start is refused; the
     * robot's report (IsRpaTaskLogApiPlugin) puts its state on the task row and the scheme's, so the failed scheme starts again.
     */
    @Test
    public void rpaSchemeStartedFromTheReportListHandsItsProcessToTheRobot() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "node treeviewap 币种(C)",
                "item toolbarap baritemsysimp", "select 0 1", "click btnok", "close", "close");
        long org = host.newOrg(modelId, "E02", "Org2", "f7 currency 1");
        distributedTemplate(org);
        String workbook = "upload src/main/resources/launcher/data/JQ-report.xlsx attachmentpanelap";
        host.run("open bcm_isproduct", "set number JQ", "set name Filing", "op save", "close");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm",
                "item toolbarap btn_addnew", "set number JQ01", "f7 issrc " + product("JQ"), workbook, "op save", "close",
                "select 0", "item toolbarap basehan", "open bcm_isbaseentedit", "set number ORG", "set name Organisation", "set entitynumber ORG", "op save", "close");
        long scheme = id("bcm_isscheme", "JQ01");
        host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_dimmapping", "use bcm_isdimmapview", "item toolbarap disable", "row entryentity 1 dblclick",
                "newrow isdimmapsrcentry", "set srcdimension " + id("bcm_isbaseentlist", "ORG") + " 0", "op save", "use bcm_isdimmapview", "close",
                "use bcm_isschemelist", "dblclick 0", workbook, "op save");
        // the organisation's mapping on the member sheet of the scheme's Entity mapping (its preset dimension mappings, made as the mapping page opened)
        long entityMap = QueryServiceHelper.queryOne("bcm_isdimmap", "id", new QFilter[]{new QFilter("scheme", "=", scheme), new QFilter("number", "=", "Entity")}).getLong("id");
        host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_dimmemcom", "node treeviewap " + entityMap,
                "spread commemspread updateCellValue cell=2,0,E02", "spread commemspread updateCellValue cell=2,2,S-E02", "spread commemspread updateCellValue cell=2,3,SOrg2",
                "spread commemspread updateCellValue cell=2,4,月报", "spread commemspread updateCellValue cell=2,5,默认币报表(调整后)", "item toolbarap bar_save",
                "spread commemspread invokePluginMethod invokemethod=actionSave data={}", "close", "use bcm_isschemelist", "select 0", "item toolbarap btn_assign",
                "click btn_selectorg", "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute", "close",
                "use bcm_isschemelist", "select 0", "item toolbarap btn_usable", "confirm yes");
        host.run("open rpacp_process", "set number GZW1", "set name Filing", "set params year,period,modelnumber,orgs,rpaname,filenames,save_path,task_id", "op save", "close");
        for (String robot : new String[]{"Robot1", "Robot2"}) {
            host.run("open rpacp_robot", "set name " + robot, "set process " + id("rpacp_process", "GZW1"), "op save", "close");
        }
        long robot2 = QueryServiceHelper.queryOne("rpacp_robot", "id", new QFilter("name", "=", "Robot2").toArray()).getLong("id");
        AbstractFormView page = host.run("open bcm_isrpaschemelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew1", "set number RPA01", "set name Filing01",
                "f7 scheme " + scheme, "f7 scenario " + member("bcm_scenemembertree", "MRpt"), "click entity0", "node membertreeap " + org, "click addoneb", "click btnok",
                "use bcm_isrpascheme", "newrow reportentry", "set basedatafield " + id("bcm_templateentity", "BS01") + " 0", "set entityflowstatus \",B,\"",
                "set reportstatus \",B,\"", "set filetype \"0\"", "set rpaprocess GZW1", "set unattendedtype \"1\"", "set runrobot \"," + robot2 + ",\"", "item toolbarap btn_save");
        String robots = page.getPageCache().get("robotCatch"); // the robots the process picked offers
        assertTrue(host.printed(), robots.contains("Robot1 ") && robots.contains("Robot2 " + robot2) && page.getMessages().contains("[tip] 文件保存地址不能为空。"));
        host.run("set fileaddress /data/rpa", "item toolbarap btn_save", "close", "use bcm_isrpaschemelist", "select 0", "item toolbarap1 btn_enable1");

        AbstractFormView list = host.run("use bcm_apphome", "list bcm_reportlistentity", "set model " + modelId, "set scenario " + member("bcm_scenemembertree", "MRpt"),
                "set year " + member("bcm_fymembertree", "FY2026"), "set period " + member("bcm_periodmembertree", "M_M01"));
        kd.fi.bcm.formplugin.report.ReportListPlugin plugin = new kd.fi.bcm.formplugin.report.ReportListPlugin();
        plugin.setView(list);
        list.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId)); // the model and the organisation the licensed list keeps as it opens and its tree is clicked
        list.getPageCache().put("entityselectedNodeId", String.valueOf(org));
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_start_rpa", "btn_start_rpa"));
        host.run("use bcm_isrpaexecuteparam", "f7 rpaschemef7 " + id("bcm_isrpascheme", "RPA01"), "click entity", "node membertreeap " + org, "click addoneb",
                "click btnok", "use bcm_isrpaexecuteparam", "click btnok");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 报表机器人启动成功。"));
        DynamicObject task = QueryServiceHelper.queryOne("rpacp_task", "proccode,robot,params", null);
        assertEquals("GZW1 " + robot2 + " [{\"Name\":\"year\",\"Value\":\"FY2026\"},{\"Name\":\"period\",\"Value\":\"M_M01\"},{\"Name\":\"modelnumber\",\"Value\":\"IS\"},"
                + "{\"Name\":\"orgs\",\"Value\":\"[\\\"E02\\\"]\"},{\"Name\":\"rpaname\",\"Value\":\"Filing01\"},{\"Name\":\"filenames\",\"Value\":\"\"},"
                + "{\"Name\":\"save_path\",\"Value\":\"\"},{\"Name\":\"task_id\",\"Value\":\"\"}]",
                task.getString("proccode") + " " + task.getString("robot") + " " + task.getString("params"));

        String[] start = {"use bcm_isrpaschemelist", "select 0", "item toolbarap1 btn_startrpa1", "f7 year " + member("bcm_fymembertree", "FY2026"),
                "f7 period " + member("bcm_periodmembertree", "M_M01"), "click btnok"};
        AbstractFormView rpaList = host.run(start[0]);
        host.run(start);
        assertTrue(host.printed(), rpaList.getMessages().contains("[tip] 未导出数据。") && !QueryServiceHelper.exists("bcm_rpaschemetask", null));
        // E02's report of BS01 saved from My tasks (a task list holding BS01, given to the user; nothing typed, as the cube outlives the
        // test): in preparation (B)
        host.run("use bcm_apphome", "open bcm_tasklist KEY_MODEL_ID=\"" + modelId + "\"", "click btn_addnew", "set scenario " + member("bcm_scenemembertree", "MRpt"),
                "set year " + member("bcm_fymembertree", "FY2026"), "set period " + member("bcm_periodmembertree", "M_M01"), "click confirm", "use bcm_tasklist",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number T01", "set name Balance", "set tasktype \"3\"",
                "f7 reporttemplates " + id("bcm_templateentity", "BS01"), "op save", "close");
        host.run("item toolbarap btn_userdistribute", "set taskcatalog " + QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("model", "=", modelId).toArray()).getLong("id"),
                "newrow userdisentry", "set etype bos_user 0", "set eusers 1 0", "op save", "close");
        host.run("open bcm_card_mytask", "click pendingnum", "tab reporttab", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{\"name\":\"Balance\"}}}", "close");
        assertEquals(host.printed(), "B", QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", null).getString("reportstatus"));
        host.run(start);
        DynamicObject log = QueryServiceHelper.queryOne("bcm_rpaschemetask", "id,entity,status,executionrobot,rpataskid,taskid", null);
        DynamicObject handed = QueryServiceHelper.queryOne("rpacp_task", "robot,params", new QFilter("id", "=", Long.valueOf(log.getString("rpataskid"))).toArray());
        assertEquals(host.printed(), org + " 3 " + robot2 + " " + robot2, log.getLong("entity") + " " + log.getString("status") + " " + log.getString("executionrobot")
                + " " + handed.getString("robot"));
        assertTrue(handed.getString("params"), handed.getString("params").contains("{\"Name\":\"filenames\",\"Value\":\"{\\\"E02\\\":\\\"Org2_默认币报表(调整后).xls,")
                && handed.getString("params").contains("{\"Name\":\"save_path\",\"Value\":\"/data/rpa\"}"));
        AbstractFormView logs = host.run("use bcm_isrpaschemelist", "select 0", "click btn_log", "select 0", "item toolbarap btn_showlog", "print");
        assertTrue(host.printed(), "bcm_rpaschemetasklist".equals(logs.getFormId()) && host.printed().contains("bcm_rpaschemetask, 1 rows shown of 1")
                && logs.getMessages().contains("[url] " + kd.bos.url.UrlService.getDomainContextUrl() + "/index.html?formId=rpacp_task&pkId=" + log.getString("rpataskid")));
        // the robot reports E02's task failed (IsRpaTaskLogApiPlugin): the task log row takes its state, and the scheme, running
        // since the start (a second start refused), is failed, so it starts again
        AbstractFormView running = host.run(start[0], start[1], start[2]);
        assertTrue(host.printed(), running.getMessages().contains("[tip] 当前方案执行状态为执行中，不可启动RPA。"));
        host.run("api kd.fi.bcm.formplugin.intergration.api.IsRpaTaskLogApiPlugin {\"taskId\":\"" + log.getString("taskid") + "\",\"entityNumber\":\"E02\","
                + "\"status\":\"2\",\"executionTime\":\"2026-06-30 21:15:00\",\"executionRobot\":\"Robot2\",\"notice\":\"login failed\"}");
        DynamicObject reported = QueryServiceHelper.queryOne("bcm_rpaschemetask", "status,executionrobot,notice,rpascheme.excstatus",
                new QFilter("id", "=", log.getLong("id")).toArray());
        assertEquals(host.printed(), "2 Robot2 login failed 2", reported.getString("status") + " " + reported.getString("executionrobot") + " "
                + reported.getString("notice") + " " + reported.getString("rpascheme.excstatus"));
        assertEquals(host.printed(), "bcm_isrpaexecuteparam", host.run(start[0], start[1], start[2]).getFormId());
    }

    /**
     * The cell mapping's float-area pages, opened as their callers open them: the area mark page bcm_cellmappingareamark shows the
     * marks passed, the float area list bcm_cellmappingarealist lists the areas passed and refuses OK with none picked, and the
     * group-by picker bcm_isgroupsettinggroupby, given no items, refuses OK with no row; the group setting bcm_isgroupsetting4export
     * and its field picker bcm_isgroupsettingfeilds refuse an empty row; the formula guide bcm_refformula, opened as the formula
     * picker opens a guide page, refuses an emptied format.
     */
    @Test
    public void floatAreaPagesShowWhatTheirCallerPasses() {
        AbstractFormView mark = host.run("open bcm_cellmappingareamark realArea=\"A2:D5\" areaMarkStr=\"A2;;D5;\"");
        assertEquals("bcm_cellmappingareamark D5", mark.getFormId() + " " + mark.getModel().getValue("leftdown"));
        AbstractFormView areas = host.run("close", "open bcm_cellmappingarealist floatArea=\"[\"A2:D5\",\"A8:D9\"]\"", "click cli_ok");
        assertEquals("bcm_cellmappingarealist 2 true", areas.getFormId() + " " + areas.getModel().getEntryEntity("entryentity").size() + " " + areas.getMessages().contains("[tip] 请选择一条数据。"));
        AbstractFormView groupBy = host.run("close", "open bcm_isgroupsettinggroupby modelId=" + modelId, "click btnok");
        assertEquals("bcm_isgroupsettinggroupby true", groupBy.getFormId() + " " + groupBy.getMessages().contains("[tip] 请选择行。"));
        AbstractFormView setting = host.run("close", "open bcm_isgroupsetting4export modelId=" + modelId, "newrow entryentity", "click btnok");
        assertEquals("bcm_isgroupsetting4export true", setting.getFormId() + " " + setting.getMessages().contains("[tip] 分组依据为必填项，请检查。"));
        AbstractFormView fields = host.run("close", "open bcm_isgroupsettingfeilds modelId=" + modelId, "newrow entryentity", "click btnok");
        assertEquals("bcm_isgroupsettingfeilds true", fields.getFormId() + " " + fields.getMessages().contains("[tip] 存在分组字段值未填，请检查。"));
        AbstractFormView ref = host.run("close", "open bcm_refformula KEY_MODEL_ID=\"" + modelId + "\" accttype=\"rptdate\"", "set format \"\"", "click confirm");
        assertEquals("bcm_refformula true", ref.getFormId() + " " + ref.getMessages().contains("[tip] format不能为空。"));
    }

    /**
     * An extension-table scheme (the source product XExtend, preset data of the platform entered on its plain page) picks its extended
     * model through the list its page filters (ISSchemeEditPlugin.beforeF7Select: the model's extended models in use, not INTR_CONSOL):
     * the model's EQ01 (made through the dimension forms) is listed, and picked it names the scheme's extension table; put out of use on
     * the extended model list (btn_unable), EQ01 is refused.
     */
    @Test
    public void extensionTableSchemePicksAnExtendedModelInUse() {
        long eq01 = InvestTemplateJobTest.extendedModel(host, modelId, "3", "EQ01", null, new String[]{"LTI", "Investment", "1"});
        host.run("open bcm_isproduct", "set number XExtend", "set name Extension", "op save", "close");
        AbstractFormView models = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number XE01", "f7 issrc " + product("XExtend"), "f7 extendsmodel");
        assertEquals(host.printed(), "[EQ01]", rows(models).toString());
        AbstractFormView scheme = host.run("select 0", "click btnok", "use bcm_isscheme");
        assertEquals(host.printed(), "T_DS_EQ01", scheme.getModel().getValue("extendstable"));
        AbstractFormView again = host.run("close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap extendsmodel", "select 0",
                "item toolbarap btn_unable", "close", "close", "use bcm_isschemelist", "item toolbarap btn_addnew", "f7 issrc " + product("XExtend"),
                "f7 extendsmodel " + eq01);
        assertTrue(host.printed(), again.getMessages().contains("[error] f7 extendsmodel: " + eq01 + " is not in the list its pick shows"));
    }

    /**
     * The column sum guide bcm_getcolsumformula (GetColSumFormulaPlugin), opened as the formula picker opens a guide page, on the
     * model's equity extended model EQ01 over the field LTI (made through the dimension forms): OK with no extended model is
     * refused; its picker lists EQ01; OK without the field is refused; its field picker lists LTI; with the year FY2026 (no
     * entity) OK hands back the sum of LTI over EQ01 in that year.
     */
    @Test
    public void columnSumGuideHandsBackTheSumOfThePickedField() {
        InvestTemplateJobTest.extendedModel(host, modelId, "3", "EQ01", null, new String[]{"LTI", "Investment", "1"});
        AbstractFormView colSum = host.run("open bcm_getcolsumformula KEY_MODEL_ID=\"" + modelId + "\" accttype=\"xgetcolsum\"", "click confirm");
        assertTrue(host.printed(), colSum.getMessages().contains("[error] 拓展数据模型不允许为空。"));
        AbstractFormView models = host.run("f7 extendsmodel");
        assertEquals(host.printed(), "[EQ01]", rows(models).toString());
        host.run("select 0", "click btnok", "use bcm_getcolsumformula", "click confirm");
        assertTrue(host.printed(), colSum.getMessages().contains("[error] 数据字段不允许为空。"));
        AbstractFormView fields = host.run("f7 extendsfield");
        assertEquals(host.printed(), "[LTI]", rows(fields).toString());
        host.run("select 0", "click btnok", "use bcm_getcolsumformula", "f7 year " + member("bcm_fymembertree", "FY2026"), "click confirm");
        assertEquals(host.printed(), "true XGETCOLSUM(\"EQ01\",\"LTI\",\"\",\"Y.FY2026\",\"\",\"\",\"\",\"\",\"\")",
                colSum.isClosed() + " " + colSum.getReturnData());
        // reopened on that formula, as the formula picker opens a function's guide (the function's number in lower case)
        String formula = "xgetcolsum" + String.valueOf(colSum.getReturnData()).substring("XGETCOLSUM".length());
        AbstractFormView reopened = host.run("use bcm_apphome", "open bcm_getcolsumformula KEY_MODEL_ID=\"" + modelId + "\" accttype=\"xgetcolsum\" formula=" + formula);
        assertEquals(host.printed(), colSum.getModel().getValue("extendsfield") + " " + colSum.getModel().getValue("year"),
                reopened.getModel().getValue("extendsfield") + " " + reopened.getModel().getValue("year"));
        AbstractFormView unknownField = host.run("use bcm_apphome", "open bcm_getcolsumformula KEY_MODEL_ID=\"" + modelId + "\" accttype=\"xgetcolsum\" formula=" + formula.replace("LTI", "LTX"));
        assertTrue(host.printed(), unknownField.getMessages().contains("[tip] 数据字段不存在。") && unknownField.getModel().getValue("extendsfield") == null);
    }

    /**
     * The column sum guide's period picked before its scenario (BCMBaseFunction's period picker) is refused with 请先选择情景。;
     * with MRpt picked the period picker opens on the model's months, and a pick with a value takes what it offers: the
     * listener keeps the leaf periods, so the year total M_YearTotal and the scenario's own id are refused and set nothing,
     * M_M01 is set.
     */
    @Test
    public void columnSumGuidesPeriodPickedBeforeItsScenarioIsRefused() {
        AbstractFormView guide = host.run("open bcm_getcolsumformula KEY_MODEL_ID=\"" + modelId + "\" accttype=\"xgetcolsum\"", "f7 period");
        assertTrue(host.printed(), "bcm_getcolsumformula".equals(guide.getFormId()) && guide.getMessages().contains("[error] 请先选择情景。"));
        // a pick with a value meets the field's own listeners too: refused, no period set
        guide.getMessages().clear();
        host.run("f7 period " + member("bcm_periodmembertree", "M_YearTotal"));
        assertTrue(host.printed(), guide.getMessages().contains("[error] 请先选择情景。") && guide.getModel().getValue("period") == null);
        AbstractFormView periods = host.run("f7 scenario " + member("bcm_scenemembertree", "MRpt"), "f7 period");
        assertTrue(host.printed(), periods.getModel().getEntryEntity("treeentryentity").stream().anyMatch(row -> "M_M01".equals(row.getString("number"))));
        host.run("close", "use bcm_getcolsumformula", "f7 period " + member("bcm_periodmembertree", "M_YearTotal"),
                "f7 period " + member("bcm_scenemembertree", "MRpt"));
        assertTrue(host.printed(), guide.getModel().getValue("period") == null && guide.getMessages().containsAll(java.util.Arrays.asList(
                "[error] f7 period: " + member("bcm_periodmembertree", "M_YearTotal") + " is not in the list its pick shows",
                "[error] f7 period: " + member("bcm_scenemembertree", "MRpt") + " is not in the list its pick shows")));
        host.run("f7 period " + member("bcm_periodmembertree", "M_M01"));
        assertEquals(host.printed(), "M_M01", ((DynamicObject) guide.getModel().getValue("period")).getString("number"));
    }

    /** The numbers a pick list shows. */
    private static java.util.List<String> rows(AbstractFormView list) {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> numbers.add(row.getNumber()));
        return numbers;
    }

    /**
     * The scheme scenario map bcm_schemescenemap, which no code here opens (the app's menu would, on the model): it binds the model
     * and saves the scenario picked on its single-member picker.
     */
    @Test
    public void schemeScenarioMapSavesThePickedScenario() {
        AbstractFormView picker = host.run("open bcm_schemescenemap KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario");
        java.util.List<String> numbers = picker.getModel().getEntryEntity("treeentryentity").stream().map(row -> row.getString("number"))
                .collect(java.util.stream.Collectors.toList());
        host.run("row treeentryentity " + numbers.indexOf("MRpt"), "click btnok", "use bcm_schemescenemap", "op save");
        DynamicObject map = QueryServiceHelper.queryOne("bcm_schemescenemap", "model,scenario", null);
        assertEquals(host.printed(), modelId + " " + member("bcm_scenemembertree", "MRpt"), map.getLong("model") + " " + map.getLong("scenario"));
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
        java.util.Map<String, java.util.List<String>> offered = new java.util.LinkedHashMap<>();
        for (String dimension : "Process AuditTrail InternalCompany ChangeType DataSort MultiGAAP DataType".split(" ")) {
            AbstractFormView picker = host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dimension, "set name " + dimension,
                    "newrow isdimmaptargentry", "set tagdimension " + member("bcm_dimension", dimension) + " 0", "row isdimmaptargentry 0",
                    "click tagdimdefvalue");
            offered.put(dimension, picker.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("number"))
                    .collect(java.util.stream.Collectors.toList()));
            host.run("row entryentity 0", "click btn_confirm", "use bcm_isdimmap", "op save");
        }
        // the default-value picker lists the members of its own dimension (the user-defined ones share one member entity)
        assertEquals(host.printed(), "[MultiGAAP, PRCGAAP] [DataType]", offered.get("MultiGAAP") + " " + offered.get("DataType"));
        contextSources(host, schemeId);
        host.run("use bcm_isdimmapview", "item toolbarap enable");
        long org = host.newOrg(modelId, "E02", "Org2");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_assign", "click btn_selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute");
        distributedTemplate(org);
        for (String[] single : new String[][]{{"Entity", "E02", "S-E02"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRpt", "MRpt"}, {"Currency", "EC", "CNY"}}) {
            java.io.File sheet = JobHost.workbook(folder.newFile(single[0] + ".xlsx"), new String[]{single[0] + " # bcm_issinglemap"},
                    new String[0], new String[0], new String[0], new String[]{single[1], "", single[2]});
            if ("Currency".equals(single[0])) {
                host.run("use bcm_isschemecollectlist2", "row entryentity 0", "item toolbarap btn_collect", "click btn_ok");
                assertEquals(host.printed(), "[[error] 请维护单一维度映射： EC]", JobHost.errors(host.run("use bcm_isschemecollectlist2")).toString());
            }
            host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=IS title=Members", "upload " + sheet.getPath(), "click btnok");
            if ("Scenario".equals(single[0])) {
                AbstractFormView list = host.run("use bcm_apphome", "open bcm_isschemecollectlist2", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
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
        assertEquals("{E02|1001|MRpt|FY2026|M_M01|EC|IRpt=250}", OlapServiceHelper.queryData(select, "IS").toString());
        host.run("api kd.fi.bcm.formplugin.model.ModelOlapDataQueryPlugin {\"modelShowNumber\":\"IS\",\"modelName\":\"Group\",\"filter\":{\"Entity\":[\"E02\"],\"Scenario\":[\"MRpt\"],\"Year\":[\"FY2026\"],\"Period\":[\"M_M01\"],\"Currency\":[\"EC\"],\"Account\":[\"*\"]}}");
        assertTrue(host.printed(), host.printed().contains("\"total\":1") && host.printed().contains("\"E02|1001|M_M01|FY2026|MRpt|EC|IRpt|EntityInput|ICNone|ChangeType|Actual|PRCGAAP|DataType|250\""));
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
    }

    /**
     * A report-source scheme (EASREP, on a source system of the integration app) collected from the collect list's scheme tab: its
     * btn_collect opens the template picker bcm_templateselect, which lists the templates distributed to the organisation picked;
     * the template confirmed goes on with the run to the acquisition mode page.
     */
    @Test
    public void reportSourceSchemeCollectsTheTemplatesPicked() throws java.io.IOException {
        // the report source product and the integration app's source system: base data that no form of the project makes
        host.run("open bcm_isproduct", "set number EASREP", "set name Reports", "op save", "close", "open isc_srcsystype", "set number EAS",
                "set name EAS", "op save", "close");
        host.run("open isc_srcsys", "set number EAS01", "set name EAS01", "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number IS05",
                "f7 issrc " + product("EASREP"), "f7 isscheme " + id("isc_srcsys", "EAS01"), "op save", "close", "select 0", "item toolbarap basehan",
                "open bcm_isbaseentedit", "set number bd_accountview", "set name Account", "set entitynumber bd_accountview", "op save", "close");
        host.run("use bcm_isschemelist", "item toolbarap btn_dimmapping", "item toolbarap addnew", "set number Account", "set name Account",
                "newrow isdimmaptargentry", "set tagdimension " + member("bcm_dimension", "Account") + " 0", "newrow isdimmapsrcentry",
                "set srcdimension " + id("bcm_isbaseentlist", "bd_accountview") + " 0", "op save");
        for (String dimension : "Process AuditTrail InternalCompany ChangeType DataSort MultiGAAP DataType".split(" ")) {
            host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dimension, "set name " + dimension, "newrow isdimmaptargentry",
                    "set tagdimension " + member("bcm_dimension", dimension) + " 0", "row isdimmaptargentry 0", "click tagdimdefvalue", "row entryentity 0",
                    "click btn_confirm", "use bcm_isdimmap", "op save");
        }
        long schemeId = id("bcm_isscheme", "IS05");
        contextSources(host, schemeId);
        host.run("use bcm_isdimmapview", "item toolbarap enable");
        long org = host.newOrg(modelId, "E02", "Org2");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_assign", "click btn_selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        distributedTemplate(org);
        for (String[] single : new String[][]{{"Entity", "E02", "S-E02"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}, {"Scenario", "MRpt", "MRpt"}}) {
            java.io.File sheet = JobHost.workbook(folder.newFile(single[0] + ".xlsx"), new String[]{single[0] + " # bcm_issinglemap"},
                    new String[0], new String[0], new String[0], new String[]{single[1], "", single[2]});
            host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=IS title=Members", "upload " + sheet.getPath(), "click btnok");
        }
        // a second template, not distributed to the organisation
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "item toolbarap btn_addcustomtemplate",
                "set number BS02", "set name Other", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                "close", "close");
        AbstractFormView picker = host.run("use bcm_apphome", "open bcm_isschemecollectlist2", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
                "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "tab tabap tabscheme",
                "node treeview_scheme " + schemeId, "row entryentity 0", "item toolbarap btn_collect", "print");
        assertTrue(host.printed(), picker.getFormId().equals("bcm_templateselect") && host.printed().contains(": BS01   Balance") && !host.printed().contains(": BS02"));
        assertEquals("1 1", QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter("number", "=", "BS01").toArray()).getString("status") + " "
                + QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter("number", "=", "BS02").toArray()).getString("status"));
        AbstractFormView list = host.run("use bcm_isschemecollectlist2");
        AbstractFormView mode = host.run("use bcm_templateselect", "node treeview " + id("bcm_templateentity", "BS01"), "click btn_confirm");
        assertEquals(host.printed(), "bcm_acquisitionmode [" + id("bcm_templateentity", "BS01") + "]", mode.getFormId() + " "
                + kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(list.getPageCache().get("template")));
    }

    /**
     * The template BS01 (Account 1001 in B2) made from the template list and saved from its sheet editor, its page members
     * (organisation, scenario, year, period) and hidden members picked on its dimension setting page, its data area A1:B2 set
     * and its header cells' members picked on their pickers, distributed to the organisation on the template distribution
     * page that the template list opens.
     */
    private void distributedTemplate(long org) {
        // the monthly scenario (the preset MRpt, the second row of the manager's scenario tree) reports on the first period, picked on its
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
        for (String[] page : new String[][]{{"bcm_entitymembertree!Entity", null}, {"bcm_scenemembertree!Scenario", "MRpt"}, {"bcm_fymembertree!Year", "FY2026"},
                {"bcm_periodmembertree!Period", "M_M01"}}) {
            String sign = page[0].toLowerCase();
            host.run("custom pagepanel drop [\"pagepanel\",\"" + sign + "!viewpanel\"]");
            if (page[1] != null) {
                host.run("click " + sign + "!pagepanel", "node membertreeap " + member(page[0].split("!")[0], page[1]), "click addoneb", "click btnok",
                        "use bcm_template_dimsetting");
            }
        }
        for (String[] hidden : new String[][]{{"currency!currency", "EC"}, {"process!process", "IRpt"}, {"audittrial!audittrail", "EntityInput"},
                {"ic!internalcompany", "ICNone"}, {"datasort!datasort", "Actual"}, {"rule!multigaap", "PRCGAAP"}, {"userdefined!datatype", "DataType"}}) {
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
     * The file source product JQ, base data, refused without a number and then without a name (saved once it has both).
     * A scheme of a file source (JQ) saved with its workbook on the scheme page (the attachment kept with the scheme,
     * the scheme enabled); its sheet mappings (bcm_issheetmappinglist, opened from the list) open on it; the scheme
     * saved without a workbook is refused. Put out of use, its sheet mapping page offers both sheets of its workbook
     * (Assets, Income); Assets mapped on a report template made on the template list is listed, and its cell mapping
     * page opens on it.
     */
    @Test
    public void fileSchemeSheetMappingsOpenOnItsWorkbook() throws java.io.IOException {
        assertTrue(host.run("open bcm_isproduct", "set name Files", "op save").getMessages().contains("[error] 编码 不能为空"));
        assertTrue(host.run("set number JQ", "set name null", "op save").getMessages().contains("[error] 名称 不能为空"));
        host.run("set name Files", "op save", "close");
        java.io.File book = JobHost.workbook(folder.newFile("report.xlsx"), new String[]{"Account", "Amount"});
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook sheets = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(book));
                java.io.OutputStream out = new java.io.FileOutputStream(book.getPath() + "2")) {
            sheets.setSheetName(0, "Assets");
            sheets.createSheet("Income");
            sheets.write(out);
        }
        java.nio.file.Files.move(java.nio.file.Paths.get(book.getPath() + "2"), book.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        AbstractFormView edit = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number XL01", "f7 issrc " + product("JQ"), "op save");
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
            sourceDimension(host, "src" + dimension, dimension);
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

    /**
     * A source dimension made on the scheme's base-data page (its list open): a ledger (NGACC) scheme's page locks the number and name,
     * which the ledger's assist type picked in asstacttype fills (the type, the ledger app's base data, is entered on its plain page:
     * no form of the project makes it); another source's page takes both typed.
     */
    static void sourceDimension(JobHost host, String number, String name) {
        AbstractFormView page = host.run("use bcm_isbaseentlist", "open bcm_isbaseentedit");
        if ("NGACC".equals(((DynamicObject) page.getModel().getValue("scheme")).getString("issrc.number"))) {
            host.run("open bd_asstacttype", "set number " + number, "set name " + name, "op save", "close");
            host.run("use bcm_isbaseentedit", "f7 asstacttype " + id("bd_asstacttype", number));
        } else {
            host.run("set number " + number, "set name " + name);
        }
        host.run("set entitynumber " + number, "op save", "close");
    }

    /**
     * The scheme's AI mapping settings (bcm_aisetting, the list's btn_aisetting on the file scheme picked; none picked refused:
     * 请勾选一个方案再操作。) save the distance and algorithm of the scheme and model on the mapping options bcm_distance and
     * bcm_algorithms, show them again when reopened and change them in place.
     */
    @Test
    public void aiMappingSettingsSavedForThePickedScheme() {
        // the mapping options are the platform's preset data: no form of the project makes them
        host.run("open bcm_aimappingoption", "set number bcm_distance", "set name Distance", "op save", "close");
        host.run("open bcm_aimappingoption", "set number bcm_algorithms", "set name Algorithms", "op save", "close");
        // the list shows btn_aisetting on a scheme of a file source (JQ or Excel) only
        host.run("open bcm_isproduct", "set number JQ", "set name Files", "op save", "close");
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number XL01", "f7 issrc " + product("JQ"),
                "upload src/main/resources/launcher/data/JQ-report.xlsx attachmentpanelap", "op save", "close", "item toolbarap btn_aisetting");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请勾选一个方案再操作。"));
        AbstractFormView page = host.run("select 0", "item toolbarap btn_aisetting", "set distance \"0.5\"", "set algorithms \"1\"", "click btn_save");
        assertEquals(host.printed(), "bcm_aisetting", page.getFormId());
        AbstractFormView again = host.run("close", "use bcm_isschemelist", "item toolbarap btn_aisetting");
        assertEquals("XL01 0.5 1", again.getModel().getValue("schemenumber") + " " + again.getModel().getValue("distance") + " "
                + again.getModel().getValue("algorithms"));
        host.run("set algorithms \"2\"", "click btn_save");
        StringBuilder values = new StringBuilder();
        for (DynamicObject setting : QueryServiceHelper.query("bcm_aimappingsetting", "optionid,value", new QFilter("model", "=", modelId).toArray())) {
            values.append(setting.getLong("optionid") == id("bcm_aimappingoption", "bcm_distance") ? "distance=" : "algorithms=").append(setting.getString("value")).append(';');
        }
        assertEquals("distance=0.5;algorithms=2;", values.toString());
    }

    /**
     * A confirmed scheme copied from the list's btn_copy (bcm_isschemecopy: the number the model holds refused, IS11 saved with the
     * scheme's mappings) and versioned from btn_newversion (bcm_isschemenewversion: an effective date before the scheme's refused,
     * version 2 saved from 2027-01-01).
     */
    @Test
    public void confirmedSchemeCopiedAndVersioned() {
        confirmedScheme();
        AbstractFormView list = host.run("use bcm_isschemelist");
        AbstractFormView copy = host.run("select 0", "item toolbarap btn_copy", "set number IS01", "set name Copy", "item toolbarap btn_ok");
        assertTrue(host.printed(), copy.getFormId().equals("bcm_isschemecopy") && copy.getMessages().contains("[tip] 存在相同编码的方案, 修改编码后重试。"));
        host.run("set number IS11", "item toolbarap btn_ok");
        long copyId = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "=", "IS11").toArray()).getLong("id");
        assertEquals(host.printed(), 13, QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter("scheme", "=", copyId).toArray()).size());
        AbstractFormView version = host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_newversion", "set effectivedate 2020-01-01T00:00:00", "click save");
        assertTrue(host.printed(), version.getFormId().equals("bcm_isschemenewversion") && version.getMessages().contains("[tip] 填写的“生效日期”不能早于上一版本的“生效日期”或“失效日期”。"));
        host.run("set effectivedate 2027-01-01T00:00:00", "click save");
        assertTrue(host.printed(), list.getMessages().contains("[success] 新增版本成功"));
        assertEquals("[1.0, 2.0]", QueryServiceHelper.query("bcm_isscheme", "versionnumber", new QFilter("number", "=", "IS01").toArray(), "versionnumber").stream()
                .map(row -> row.getBigDecimal("versionnumber").setScale(1).toString()).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Member mappings of a confirmed scheme set on its Account mapping's sheet on bcm_ismemmapsetting (the list's btn_dimmemcom): a source
     * without its target refused, A01 -> 1001 saved as a single-member mapping; the page hides the formula setting and file name rule of this ledger scheme.
     */
    @Test
    public void memberMappingsSetOnTheConfirmedSchemesSheet() {
        long schemeId = confirmedScheme();
        long account = QueryServiceHelper.queryOne("bcm_isdimmap", "id", new QFilter[]{new QFilter("scheme", "=", schemeId), new QFilter("number", "=", "Account")}).getLong("id");
        AbstractFormView page = host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_dimmemcom", "node treeviewap " + account,
                "spread commemspread updateCellValue cell=2,2,A01", "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), page.getFormId().equals("bcm_ismemmapsetting") && page.getMessages().contains("[tip] 请完整填写第3行数据。"));
        host.run("spread commemspread updateCellValue cell=2,0,1001", "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        DynamicObject single = QueryServiceHelper.queryOne("bcm_issinglemap", "srcmembnumber,targmembnumber", new QFilter("dimmapid", "=", account).toArray());
        assertEquals(host.printed(), "A01->1001", single.getString("srcmembnumber") + "->" + single.getString("targmembnumber"));
        // the page hides its formula setting (an EASACC scheme's formula node shows it) and file name rule
        assertEquals(host.printed(), "false false", page.getVisibleStates().get("btn_formulasetting") + " " + page.getVisibleStates().get("btn_namerule"));
    }

    /**
     * A save of the Account mapping's sheet refused on an incomplete later row (A02 without its target) leaves the complete row before
     * it (A01 -> 1001) unsaved, so the next save, once A02 has its target, stores both.
     */
    @Test
    public void rowsBeforeTheRowThatStoppedASaveAreSavedByTheNextSave() {
        long schemeId = confirmedScheme();
        long account = QueryServiceHelper.queryOne("bcm_isdimmap", "id", new QFilter[]{new QFilter("scheme", "=", schemeId), new QFilter("number", "=", "Account")}).getLong("id");
        AbstractFormView page = host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_dimmemcom", "node treeviewap " + account,
                "spread commemspread updateCellValue cell=2,2,A01", "spread commemspread updateCellValue cell=2,0,1001", "spread commemspread updateCellValue cell=3,2,A02",
                "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请完整填写第4行数据。"));
        host.run("spread commemspread updateCellValue cell=3,0,1001", "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        assertEquals(host.printed(), "[A01->1001, A02->1001]", QueryServiceHelper.query("bcm_issinglemap", "srcmembnumber,targmembnumber",
                new QFilter("dimmapid", "=", account).toArray(), "srcmembnumber").stream()
                .map(row -> row.getString("srcmembnumber") + "->" + row.getString("targmembnumber")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The member and combination page's formula setting (btn_formulasetting, bcm_isformulasetting), shown on an EAS ledger scheme's
     * formula node only: a confirmed EASACC scheme whose Account is mapped by a single mapping (type 4; refused without its source
     * dimension) lists the Account's formula node on the page's formula tab, whose button opens the setting bound to the scheme
     * (refused without a name), shown again when reopened.
     */
    @Test
    public void formulaSettingOpensOnAnEasLedgerSchemesFormulaNode() {
        // the source product and the integration app's source system (its type too): base data no form of the project makes
        host.run("open bcm_isproduct", "set number EASACC", "set name EAS", "op save", "close", "open isc_srcsystype", "set number EAS", "set name EAS", "op save", "close");
        host.run("open isc_srcsys", "set number EAS01", "set name Ledger1", "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number IS02",
                "f7 issrc " + product("EASACC"), "f7 isscheme " + id("isc_srcsys", "EAS01"), "op save", "close", "select 0", "item toolbarap basehan");
        sourceDimension(host, "ds_account", "Account");
        AbstractFormView single = host.run("use bcm_isschemelist", "item toolbarap btn_dimmapping", "item toolbarap addnew", "set number Account",
                "set name Account", "set mappedtype \"4\"", "newrow isdimmaptargentry", "set tagdimension " + member("bcm_dimension", "Account") + " 0",
                "newrow isdimmapsrcentry", "op save");
        assertTrue(host.printed(), single.getMessages().contains("[error] 请选择源维度。"));
        host.run("set srcdimension " + id("bcm_isbaseentlist", "ds_account") + " 0", "op save");
        for (String dimension : "Process AuditTrail InternalCompany ChangeType DataSort MultiGAAP DataType".split(" ")) {
            host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dimension, "set name " + dimension, "newrow isdimmaptargentry",
                    "set tagdimension " + member("bcm_dimension", dimension) + " 0");
            pickDefault(null);
            host.run("op save");
        }
        host.run("use bcm_isdimmapview", "item toolbarap enable", "use bcm_isschemelist", "select 0", "item toolbarap btn_dimmemcom");
        AbstractFormView page = host.run("tab tabap tabpageap1");
        assertEquals(host.printed(), "true", String.valueOf(page.getVisibleStates().get("btn_formulasetting")));
        AbstractFormView setting = host.run("item toolbarap btn_formulasetting", "set number F01", "op save");
        assertEquals(host.printed(), "bcm_isformulasetting [[error] 名称 不能为空]", setting.getFormId() + " " + JobHost.errors(setting));
        long schemeId = id("bcm_isscheme", "IS02");
        AbstractFormView again = host.run("set name Formulas", "op save", "close", "use bcm_ismemmapsetting", "item toolbarap btn_formulasetting");
        assertEquals(host.printed(), "F01 " + schemeId, again.getModel().getValue("number") + " "
                + QueryServiceHelper.queryOne("bcm_isformulasetting", "scheme", new QFilter("number", "=", "F01").toArray()).getLong("scheme"));
    }

    /**
     * The scheme list's automatic mapping log (btn_autolog), which the list shows with the global setting isHwApp on (saved on
     * bcm_configsetting): hidden before; it opens the log list bcm_isdimmap_autolog as a tab of the main page, and clicked again
     * brings that tab forward instead of opening another.
     */
    @Test
    public void automaticMappingLogOpensOnceWithTheHwSettingOn() {
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_autolog");
        assertTrue(host.printed(), list.getMessages().contains("[error] item btn_autolog: the page hides it"));
        try {
            host.run("close", "open bcm_configsetting", "set number isHwApp", "set name HwApp", "set config \"1\"", "op save", "close");
            AbstractFormView log = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_autolog");
            assertEquals(host.printed(), "bcm_isdimmap_autolog", log.getFormId());
            host.run("use bcm_isschemelist", "item toolbarap btn_autolog");
            assertEquals(host.printed(), 1, kd.bos.mvc.SessionManager.getCurrent().getViews().stream().filter(view -> "bcm_isdimmap_autolog".equals(view.getFormId())).count());
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "isHwApp");
        }
    }

    /**
     * An older scheme (the list's btn_oldscheme, bcm_schemelist) assigned to two organisations on bcm_schemeassign (its btn_assign; none
     * picked refused), its assignment detail (btn_details, bcm_schemeassigndetail) listing them under the scheme's number.
     */
    @Test
    public void olderSchemeAssignedToTwoOrganisations() {
        long e1 = host.newOrg(modelId, "E01", "Org1");
        long e2 = host.newOrg(modelId, "E02", "Org2");
        host.run("use bcm_apphome", "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_oldscheme", "item toolbarap btn_addnew",
                "set number OS01", "set name Old", "op save", "close");
        long scheme = QueryServiceHelper.queryOne("bcm_schemeentity", "id", null).getLong("id");
        AbstractFormView assign = host.run("item toolbarap btn_assign", "node temcatalogtree " + scheme, "check temcatalogtree " + scheme, "item toolbarap btn_distribute");
        assertTrue(host.printed(), assign.getFormId().equals("bcm_schemeassign") && assign.getMessages().contains("[tip] 请选择要分配的组织。"));
        AbstractFormView detail = host.run("click btn_selectorg", "node membertreeap " + e1, "click addoneb", "node membertreeap " + e2, "click addoneb", "click btnok",
                "use bcm_schemeassign", "row dentity 0 1", "item toolbarap btn_distribute", "click btn_details");
        assertEquals(host.printed(), "bcm_schemeassigndetail [OS01 Org1, OS01 Org2]", detail.getFormId() + " " + detail.getModel().getEntryEntity("entryentity2").stream()
                .map(row -> row.getString("schemenumber2") + " " + row.getString("entity2")).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The member and combination import's result page bcm_memberimptips, opened as that import (bcm_dimmemberimportstart, its plug-in
     * not in the repo) would: its title shown, its buttonap opens the detail page bcm_memberimpdetail with the failed rows.
     */
    @Test
    public void memberImportResultShowsTheFailedRowsOnItsDetailPage() {
        host.run("open bcm_memberimptips title=导入成功1行 detail=第3行：目标成员9999不存在。第4行：源成员不能为空。", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[title] text=导入成功1行"));
        AbstractFormView detail = host.run("click buttonap");
        assertEquals("bcm_memberimpdetail 第3行：目标成员9999不存在。第4行：源成员不能为空。", detail.getFormId() + " " + detail.getModel().getValue("text"));
    }

    /**
     * An EAS ledger scheme (adapter 9) of the older list: its dimension mapping (btn_dimmapping, bcm_dimmappingwelkin) saved with the
     * model's dimensions against the source system's, its combination page (btn_dimcomb, bcm_dimcombwelkin) shows the combined
     * dimensions' columns and refuses a save without rows; its member mapping page lists the members not mapped yet.
     */
    @Test
    public void ledgerSchemeCombinationPageShowsTheCombinedDimensions() {
        AbstractFormView combination = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_oldscheme",
                "item toolbarap btn_addnew", "set number OS09", "set name Ledger", "set adapter 9", "op save", "close", "select 0",
                "item toolbarap btn_dimmapping", "op save", "close", "use bcm_schemelist", "select 0", "item toolbarap btn_dimcomb", "item toolbarap btn_save");
        assertTrue(host.printed(), combination.getFormId().equals("bcm_dimcombwelkin") && combination.getMessages().contains("[tip] 请录入维度映射成员分录。"));
        assertTrue(host.printed(), host.run("print").getFormId().equals("bcm_dimcombwelkin")
                && host.printed().contains("columns={srcdim1={header=科目}, srcdim2={header=往来组织}, tagdim1={header=报表项目}, tagdim2={header=数据元}}"));
        // the member mapping page's (btn_dimmember) unmapped members (btn_nomapping): the first mapped dimension's, then Period's
        AbstractFormView unmapped = host.run("close", "use bcm_schemelist", "select 0", "item toolbarap btn_dimmember", "item toolbarap btn_nomapping");
        assertEquals("bcm_nomappingwelkinview [Entity, RateEntity]", unmapped.getFormId() + " " + unmappedMembers(unmapped));
        host.run("f7 srcdim " + member("bcm_dimension", "Period"), "click btn_query");
        assertTrue(unmappedMembers(unmapped).toString(), unmappedMembers(unmapped).contains("M_YearTotal"));
    }

    /**
     * A custom dimension Product made in the dimension manager keeps its members in the entity of DataType's: the ledger scheme's
     * members not mapped yet of DataType (picked and queried) list DataType's own members and none of Product's.
     */
    @Test
    public void unmappedMembersOfADimensionLeaveOutAnotherDimensionsSharingItsEntity() {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set dimchoice 1", "click btnok",
                "use bcm_dimensionmanager", "confirm yes", "set number Product", "set shortnumber PR", "set name Product", "click bar_confirm", "op save",
                "click bar_confirm", "close", "use bcm_apphome");
        AbstractFormView unmapped = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_oldscheme",
                "item toolbarap btn_addnew", "set number OS09", "set name Ledger", "set adapter 9", "op save", "close", "select 0", "item toolbarap btn_dimmapping",
                "op save", "close", "use bcm_schemelist", "select 0", "item toolbarap btn_dimmember", "item toolbarap btn_nomapping",
                "f7 srcdim " + member("bcm_dimension", "DataType"), "click btn_query");
        assertTrue(unmappedMembers(unmapped).toString(), unmappedMembers(unmapped).contains("DataType") && !unmappedMembers(unmapped).contains("Product"));
    }

    /**
     * The ledger scheme's combination page imports a sheet (imgupload) whose row names a member P1 of the target system's general
     * assist type PRJ, mapped from DataSort: the row's PRJ column shows its name.
     */
    @Test
    public void combinationImportFillsAnAssistTypesTargetMember() throws java.io.IOException {
        host.run("open isc_srcsystype", "set number EAS", "set name EAS", "op save", "close");
        host.run("open isc_srcsys", "set number EAS02", "set name Ledger2", "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        long target = id("isc_srcsys", "EAS02");
        // the target system's general assist type and a member of it (its base data, which no form here makes)
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("ds_asstacttype");
        type.set("number", "PRJ");
        type.set("name", "Project");
        type.set("ssid", target);
        type.set("soid", "S-PRJ");
        type.set("entity", "T_BD_GeneralAsstActType");
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("ds_asstact");
        project.set("number", "P1");
        project.set("name", "Proj1");
        project.set("ssid", target);
        project.set("groupnumber", "PRJ");
        SaveServiceHelper.save(new DynamicObject[]{type, project});
        host.run("use bcm_apphome", "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_oldscheme", "item toolbarap btn_addnew",
                "set number OS09", "set name Ledger", "set adapter 9", "f7 targetdatasys " + target, "op save", "close", "select 0", "item toolbarap btn_dimmapping");
        host.run("set tagdim " + id("bcm_srcdimbasedata", "PRJ") + " 10", "op save", "close", "use bcm_schemelist", "select 0", "item toolbarap btn_dimcomb");
        String[] keys = "group plusminus relation srcdim1 srcdim1_name srcdim2 srcdim2_name srcdim3 srcdim3_name tagdim1 tagdim1_name tagdim2 tagdim2_name tagdim3 tagdim3_name isfloat floatitem textspread".split(" ");
        java.io.File sheet = JobHost.workbook(folder.newFile("comb.xlsx"), new String[]{"组合映射-导入模板"}, keys, keys,
                new String[]{"1", "+", "等于", "", "", "", "", "", "", "", "", "", "", "P1", "", "否", "", ""});
        AbstractFormView page = host.run("item toolbarap btn_datainport");
        // the file the upload dialog (showUpload) hands back to imgupload
        try (java.io.InputStream in = new java.io.FileInputStream(sheet)) {
            String url = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem("comb.xlsx", "upload/comb.xlsx", in));
            ((kd.bos.form.control.Image) page.getControl("imgupload")).upload(new Object[]{java.util.Collections.singletonMap("url", url)});
        }
        assertEquals(host.printed(), "Proj1", page.getModel().getValue("tagdim3", 0));
    }

    private static java.util.List<String> unmappedMembers(AbstractFormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("srcmembnumber")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Source dimensions added in a batch (the source dimension list's newbatch, bcm_isbaseentlist_batch): the ledger's assist types
     * are offered, ensure with none picked refused, both picked saved as the scheme's source dimensions.
     */
    @Test
    public void sourceDimensionsAddedInABatchFromTheAssistTypes() {
        // the ledger's assist types (the ledger app's base data, entered on their plain page)
        host.run("open bd_asstacttype", "set number PRJ", "set name Project", "op save", "close", "open bd_asstacttype", "set number CUS", "set name Customer", "op save", "close");
        AbstractFormView batch = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number IS01",
                "f7 issrc " + product("NGACC"), "op save", "close", "select 0", "item toolbarap basehan", "item toolbarap newbatch", "item toolbarap ensure");
        assertTrue(host.printed(), batch.getFormId().equals("bcm_isbaseentlist_batch") && batch.getMessages().contains("[error] 没有选择基础资料，请选择基础资料后重试。"));
        host.run("row entryentity 0 1", "item toolbarap ensure");
        assertEquals(host.printed(), "[CUS, PRJ]", QueryServiceHelper.query("bcm_isbaseentlist", "number", null, "number").stream()
                .map(row -> row.getString("number")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * A mapping's target dimension picked on the scheme's field picker bcm_exttargfieldsetting (the mapping page's field button):
     * a confirm with no row picked refused, then Period and Currency picked in turn, the last kept on the target row.
     */
    @Test
    public void mappingTargetPickedOnTheFieldPicker() {
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number IS01",
                "f7 issrc " + product("NGACC"), "op save", "close", "select 0", "item toolbarap btn_dimmapping", "item toolbarap addnew", "newrow isdimmaptargentry");
        AbstractFormView picker = host.run("click field", "click btn_confirm");
        assertTrue(host.printed(), picker.getFormId().equals("bcm_exttargfieldsetting") && picker.getMessages().contains("[tip] 请选中数据"));
        AbstractFormView mapping = null;
        for (String row : new String[]{"1", "3"}) {
            mapping = host.run("use bcm_isdimmap", "click field", "row entryentity " + row, "click btn_confirm", "use bcm_isdimmap");
        }
        DynamicObject target = (DynamicObject) mapping.getModel().getValue("tagdimension", 0);
        assertEquals(host.printed(), "Currency 币种", target.getString("number") + " " + mapping.getModel().getValue("field", 0));
    }

    /** IS01 with its Account mapping and every other dimension mapped (a default member picked), confirmed on its mapping page; its id. */
    private long confirmedScheme() {
        schemeWithAccountMapping();
        long schemeId = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "=", "IS01").toArray()).getLong("id");
        for (String dimension : "Process AuditTrail InternalCompany ChangeType DataSort MultiGAAP DataType".split(" ")) {
            host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + dimension, "set name " + dimension, "newrow isdimmaptargentry",
                    "set tagdimension " + member("bcm_dimension", dimension) + " 0");
            pickDefault(null);
            host.run("op save");
        }
        contextSources(host, schemeId);
        host.run("use bcm_isdimmapview", "item toolbarap enable");
        return schemeId;
    }

    /**
     * Catalogs added on bcm_schemecatalog from the list's btn_addgroup (one without a name refused) and schemes moved into them on
     * bcm_schememove (btn_move; none picked refused): IS01 to North, IS02 to South.
     */
    @Test
    public void schemesMovedToCatalogsAddedFromTheList() {
        AbstractFormView list = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number IS01",
                "f7 issrc " + product("NGACC"), "op save", "close", "item toolbarap btn_addnew", "set number IS02", "f7 issrc " + product("NGACC"), "op save", "close");
        AbstractFormView catalog = host.run("node templatecatalog 方案分类", "click btn_addgroup", "set number C01", "op save");
        assertEquals(host.printed(), "bcm_schemecatalog [[error] 名称 不能为空]", catalog.getFormId() + " " + JobHost.errors(catalog));
        host.run("set name North", "op save", "use bcm_isschemelist", "node templatecatalog 方案分类", "click btn_addgroup", "set number C02", "set name South", "op save",
                "use bcm_isschemelist", "node templatecatalog 方案分类", "item toolbarap btn_move");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请勾选一个方案再操作。"));
        for (String target : new String[]{"North", "South"}) {
            AbstractFormView move = host.run("node templatecatalog 方案分类", "select 0", "item toolbarap btn_move", "node schemecatalog " + target);
            assertEquals("bcm_schememove", move.getFormId());
            host.run("click bar_confirm", "use bcm_isschemelist");
        }
        assertEquals(host.printed(), "IS01 North IS02 South ", QueryServiceHelper.query("bcm_isscheme", "number,templatecatalog.name", null, "number").stream()
                .map(row -> row.getString("number") + " " + row.getString("templatecatalog.name") + " ").collect(java.util.stream.Collectors.joining()));
    }

    private long schemeWithAccountMapping() {
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number IS01", "f7 issrc " + product("NGACC"), "op save", "close", "select 0", "item toolbarap basehan");
        sourceDimension(host, "bd_accountview", "Account");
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

    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    private static long product(String number) {
        return QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /**
     * The page members of an Excel scheme's sheet mapping (bcm_isspagememberselect, ISSPageMemberSetPlugin), opened by the sheet
     * mapping page's pagedim (shown for a scheme of the EXCEL product): a template with Currency and AuditTrail (RptDS, TraDif) on its
     * page panel gives a row each, Currency fixed to DC and AuditTrail without a default, so the confirm is refused (必录项不能为空。);
     * the AuditTrail picker offers leaf members of the range of report entry (RptDS, given that data source on its member page), so
     * TraDif is refused; with RptDS picked both are kept (bcm_isspagedimselect) and their names go to the sheet's row.
     */
    @Test
    public void excelSheetPageMembersKeptOnTheirPage() throws java.io.IOException {
        long model = ReportPageJobTest.reportModel(host);
        long template = pagedTemplate(model);
        AbstractFormView manager = host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 审计线索(AT)");
        host.run("link number " + ReportPageJobTest.row(manager, "RptDS") + " treeentryentity", "set datasource 1", "op save", "close", "close");
        host.run("use bcm_apphome", "open bcm_isproduct", "set number EXCEL", "set name Excel", "op save", "close");
        java.io.File book = JobHost.workbook(folder.newFile("report.xlsx"), new String[]{"Account", "Amount"});
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + model + "\" appId=cm", "item toolbarap btn_addnew", "set number XL02",
                "f7 issrc " + product("EXCEL"), "upload " + book.getPath() + " attachmentpanelap", "op save",
                "use bcm_isschemelist", "select 0", "item toolbarap btn_disable", "select 0", "item toolbarap btn_sheetmapping", "item toolbarap btn_mapping");
        AbstractFormView page = host.run("f7 template " + template + " 0", "row sheetmapping 0", "click pagedim");
        assertEquals(host.printed(), "bcm_isspagememberselect", page.getFormId());
        host.run("click bar_confirm");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 必录项不能为空。"));
        // the lock of the fixed currency (its second member's default, too) falls on the currency's row only
        host.run("f7 member " + memberOf(model, "bcm_currencymembertree", "EC") + " 0");
        assertTrue(host.printed(), page.getMessages().contains("[error] f7 member: the page locked it in row 0"));
        long trail = memberOf(model, "bcm_audittrialmembertree", "TraDif");
        host.run("f7 member " + trail + " 1");
        assertTrue(host.printed(), page.getMessages().contains("[error] f7 member: " + trail + " is not in the list its pick shows"));
        AbstractFormView sheet = host.run("f7 member " + memberOf(model, "bcm_audittrialmembertree", "RptDS") + " 1", "click bar_confirm",
                "use bcm_issheetmappingedit");
        assertEquals(host.printed(), "记账币,RptDS", sheet.getModel().getValue("pagedim", 0));
        StringBuilder kept = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("bcm_isspagedimselect", "memnumber", new QFilter("template", "=", template).toArray())) {
            kept.append(row.getString("memnumber")).append(';');
        }
        assertEquals("DC;RptDS;", kept.toString());
    }

    /**
     * The float-area mapping of an Excel scheme's sheet (bcm_isfloatareamapping, ISSchemeFloatAreaMappingPlugin), opened by the sheet
     * row's link: BS03 given floats over Account on A3 and A5 on its float setting; a scheme with the workbook and an XML file of its
     * sheet's subtables (S1, S2) maps the sheet on BS03, which pairs the areas with the subtables in order; a subtable the XML lacks is
     * warned of, the two swapped go back to the row and are saved with the sheet mapping.
     */
    @Test
    public void excelSheetFloatAreasMappedOnTheXmlSubtables() throws java.io.IOException {
        floatAreasMappedOnTheXmlSubtables();
    }

    /**
     * Grouping a float area's fields on the file scheme XL03 (the cell mapping's btn_groupsetting, shown for its XML): the group setting
     * offers BS03's float areas, refuses a row without its group-by, and A3:A3 grouped by the float's dimension Account (picked on the
     * group-by picker) is kept with the cell mapping, read again when the setting reopens.
     */
    @Test
    public void floatAreaGroupedByItsDimensionIsKeptWithTheCellMapping() throws java.io.IOException {
        floatAreasMappedOnTheXmlSubtables();
        AbstractFormView setting = host.run("use bcm_issheetmappinglist", "select 0", "item toolbarap btn_cellmapping", "use bcm_iscellmapping",
                "item toolbarap btn_groupsetting", "set groupscope A3:A3 0", "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("field=groupscope, items=[A3:A3=A3:A3, A5:A5=A5:A5]")
                && setting.getMessages().contains("[tip] 分组依据为必填项，请检查。"));
        host.run("row entryentity 0 dblclick groupbyname", "row entryentity 0", "click btnok", "use bcm_isgroupsetting4export", "click btnok", "use bcm_iscellmapping",
                "close", "use bcm_issheetmappinglist", "select 0", "item toolbarap btn_cellmapping", "use bcm_iscellmapping");
        AbstractFormView again = host.run("item toolbarap btn_groupsetting");
        assertEquals(host.printed(), "bcm_isgroupsetting4export A3:A3 Account", again.getFormId() + " " + again.getModel().getValue("groupscope", 0) + " "
                + again.getModel().getValue("groupby", 0));
    }

    /** As excelSheetFloatAreasMappedOnTheXmlSubtables: XL03's sheet Assets mapped on BS03, its float areas paired with the XML's subtables. */
    private void floatAreasMappedOnTheXmlSubtables() throws java.io.IOException {
        long model = ReportPageJobTest.reportModel(host);
        long template = pagedTemplate(model);
        String sheet = "data={\"sheets\":{\"Paged\":{\"name\":\"Paged\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog " + TemplateJobTest.rootCatalog(model),
                "select 0", "dblclick 0", "tab tab_view tab_memb", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model " + sheet,
                "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting", "set area A1:C6", "item toolbarap btn_confirm",
                "op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=2,0", "item toolbarap btn_floatsetting");
        for (int row = 0; row < 2; row++) {
            host.run("item toolbarap bar-add", "set area A" + (3 + 2 * row) + ":A" + (3 + 2 * row), "item toolbarap bar-confirm", "row entryentity " + row,
                    "set isfloat true " + row, "click floatmemtext", "node membertreeap " + memberOf(model, "bcm_accountmembertree", "Account"),
                    "click addoneb", "click btnok", "use bcm_template_floatsetting");
        }
        host.run("click btn-confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model "
                + sheet, "item toolbarap btn_save", "spread template_spread invokePluginMethod invokemethod=actionSave " + sheet, "close", "close");
        host.run("use bcm_apphome", "open bcm_isproduct", "set number EXCEL", "set name Excel", "op save", "close");
        java.io.File book = JobHost.workbook(folder.newFile("report.xlsx"), new String[]{"Account", "Amount"});
        java.io.File xml = folder.newFile("report.xml");
        java.nio.file.Files.write(xml.toPath(), "<root><report code=\"data\"><subtable code=\"S1\"/><subtable code=\"S2\"/></report></root>".getBytes("UTF-8"));
        AbstractFormView mapping = host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + model + "\" appId=cm", "item toolbarap btn_addnew", "set number XL03",
                "f7 issrc " + product("EXCEL"), "upload " + book.getPath() + " attachmentpanelap",
                "upload " + xml.getPath() + " attachmentpanelap", "op save", "use bcm_isschemelist", "select 0", "item toolbarap btn_disable", "select 0",
                "item toolbarap btn_sheetmapping", "item toolbarap btn_mapping", "row sheetmapping 0", "f7 template " + template + " 0");
        assertEquals(host.printed(), "A3:A3：S1;A5:A5：S2", mapping.getModel().getValue("floatmapping", 0));
        AbstractFormView page = host.run("link floatmapping 0 sheetmapping", "set xmlsubcode S9 1");
        assertEquals(host.printed(), "bcm_isfloatareamapping 2", page.getFormId() + " " + page.getModel().getEntryEntity("entryentity").size());
        assertTrue(host.printed(), mapping.getMessages().contains("[tip] XML文件中对应的报表不包含这个子表，请检查填写是否正确。"));
        host.run("use bcm_isfloatareamapping", "set xmlsubcode S2 0", "set xmlsubcode S1 1", "click btnok", "use bcm_issheetmappingedit", "click btnok");
        assertEquals(host.printed(), "A3:A3：S2;A5:A5：S1", QueryServiceHelper.queryOne("bcm_issheetmapping", "floatmapping",
                new QFilter("template", "=", template).toArray()).getString("floatmapping"));
    }

    /**
     * The collect list's batch pick (bcm_batchintegrate, BatchConfirmPlugin), opened by its btn_collectasync under the global parameter
     * P002 for a FIN model (both set on the parameter page) on a middle-library scheme: MD01's source dimensions are fields of its middle
     * table, Scenario defaults to MRpt, the single maps of E02, FY2026 and M_M01 imported, the scheme assigned to E02; the model's batches
     * B1, B2, B1 entered on its parameter page bcm_hwparam. The page offers each batch of the model once, refuses a confirm with none picked, and hands the batch picked back to the list, whose collection goes on
     * to its acquisition mode page with the batch kept for the run.
     */
    @Test
    public void middleLibrarySchemeCollectsTheBatchPicked() throws java.io.IOException {
        host.run("open bcm_isproduct", "set number MIDLIB", "set name Middle", "op save", "close", "open isc_srcsystype", "set number EAS",
                "set name EAS", "op save", "close");
        host.run("open isc_srcsys", "set number EAS01", "set name EAS01", "f7 srcsystype " + id("isc_srcsystype", "EAS"), "op save", "close");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number MD01",
                "f7 issrc " + product("MIDLIB"), "f7 isscheme " + id("isc_srcsys", "EAS01"), "op save", "close", "select 0", "item toolbarap basehan");
        for (String field : "orgnumber yearnumber periodnumber".split(" ")) {
            host.run("use bcm_isbaseentlist", "open bcm_isbaseentedit", "set middlelibfield " + field, "op save", "close");
        }
        long schemeId = id("bcm_isscheme", "MD01");
        AbstractFormView view = host.run("use bcm_isschemelist", "select 0", "item toolbarap btn_dimmapping");
        for (String[] source : new String[][]{{"Entity", "orgnumber"}, {"Year", "yearnumber"}, {"Period", "periodnumber"}, {"Scenario", null}}) {
            long mapping = QueryServiceHelper.queryOne("bcm_isdimmap", "id", new QFilter[]{new QFilter("scheme", "=", schemeId),
                    new QFilter("number", "=", source[0])}).getLong("id");
            int row = 0;
            while (view.getModel().getEntryEntity("entryentity").get(row).getLong("dimmappingid") != mapping) {
                row++;
            }
            host.run("use bcm_isdimmapview", "row entryentity " + row + " dblclick");
            host.run(source[1] == null ? new String[]{"row isdimmaptargentry 0", "click tagdimdefvalue", "row entryentity 0", "click btn_confirm",
                    "use bcm_isdimmap", "op save"} : new String[]{"newrow isdimmapsrcentry", "set srcdimension " + id("bcm_isbaseentlist", source[1]) + " 0", "op save"});
        }
        long org = host.newOrg(modelId, "E02", "Org2");
        for (String[] single : new String[][]{{"Entity", "E02", "S-E02"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"}}) {
            java.io.File sheet = JobHost.workbook(folder.newFile(single[0] + ".xlsx"), new String[]{single[0] + " # bcm_issinglemap"},
                    new String[0], new String[0], new String[0], new String[]{single[1], "", single[2]});
            host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=IS title=Members", "upload " + sheet.getPath(), "click btnok");
        }
        host.run("use bcm_apphome", "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_assign",
                "click btn_selectorg", "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute");
        host.run("use bcm_apphome", "open bcm_configsetting", "set number P002", "set name Batch", "set config \"1\"", "op save", "close",
                "open bcm_configsetting", "set model " + modelId, "set number hwModelType", "set name ModelType", "set config FIN", "op save", "close");
        // the model's batches, entered on the parameter's plain page
        host.run("open bcm_hwparam", "set model " + modelId, "newrow batchentryentity", "set batchname B1 0", "newrow batchentryentity",
                "set batchname B2 1", "newrow batchentryentity", "set batchname B1 2", "op save", "close");
        try {
            AbstractFormView pick = host.run("use bcm_apphome", "open bcm_isschemecollectlist2", "f7 scenario " + member("bcm_scenemembertree", "MRpt"),
                    "f7 year " + member("bcm_fymembertree", "FY2026"), "f7 period " + member("bcm_periodmembertree", "M_M01"), "tab tabap tabscheme",
                    "node treeview_scheme " + schemeId, "row entryentity 0", "item toolbarap btn_collectasync", "print");
            assertTrue(host.printed(), "bcm_batchintegrate".equals(pick.getFormId()) && host.printed().contains("items=[B2=B2, B1=B1]"));
            host.run("click confirm");
            assertTrue(host.printed(), pick.getMessages().contains("[tip] 请选择批次信息"));
            AbstractFormView list = host.run("use bcm_isschemecollectlist2");
            AbstractFormView mode = host.run("use bcm_batchintegrate", "set batchname B2", "click confirm");
            assertEquals(host.printed(), "bcm_acquisitionmode [B2]", mode.getFormId() + " "
                    + kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(list.getPageCache().get("batchName")));
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "P002");
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(modelId, "hwModelType");
        }
    }

    /** A template BS03 of the model laid out with the context dimensions, Currency (EC, CNY) and AuditTrail (RptDS, TraDif) on its page panel; its id. */
    private long pagedTemplate(long model) {
        String sheet = "{\"sheets\":{\"Paged\":{\"name\":\"Paged\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog " + TemplateJobTest.rootCatalog(model),
                "item toolbarap btn_addcustomtemplate", "set number BS03", "set name Paged", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting",
                "custom pagepanel drop [\"pagepanel\",\"bcm_entitymembertree!entity!viewpanel\"]");
        String[][] pages = {{"bcm_scenemembertree!scenario", "ACT"}, {"bcm_fymembertree!year", "FY2026"}, {"bcm_periodmembertree!period", "M_M01"},
                {"bcm_currencymembertree!currency", "EC", "CNY"}, {"bcm_audittrialmembertree!audittrail", "RptDS", "TraDif"}};
        for (String[] dim : pages) { // dragged to the page panel, its members picked
            host.run("custom pagepanel drop [\"pagepanel\",\"" + dim[0] + "!viewpanel\"]", "click " + dim[0] + "!pagepanel");
            for (int i = 1; i < dim.length; i++) {
                host.run("node membertreeap " + memberOf(model, dim[0].split("!")[0], dim[i]), "click addoneb");
            }
            host.run("click btnok", "use bcm_template_dimsetting");
        }
        String[][] hidden = {{"process!process", "IRpt"}, {"ic!internalcompany", "ICNone"}, {"datasort!datasort", "Actual"},
                {"rule!multigaap", "PRCGAAP"}, {"userdefined!datatype", "DataType"}};
        for (String[] pick : hidden) { // each hidden dimension's member picked on its single-member picker (the intercompany one a list)
            AbstractFormView picker = host.run("f7 bcm_" + pick[0].replace("!", "membertree!") + "!viewpanel");
            if ("bcm_ltreerlist".equals(picker.getFormId())) {
                java.util.List<Object> ids = new java.util.ArrayList<>();
                ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(r -> ids.add(r.getPrimaryKeyValue()));
                host.run("select " + ids.indexOf(memberOf(model, "bcm_icmembertree", pick[1])), "click btnok", "use bcm_template_dimsetting");
                continue;
            }
            host.run("row treeentryentity " + ReportPageJobTest.row(picker, pick[1]), "click btnok", "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data="
                + sheet, "item toolbarap btn_save", "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close", "close");
        return memberOf(model, "bcm_templateentity", "BS03");
    }

    private static long memberOf(long model, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", model), new QFilter("number", "=", number)}).getLong("id");
    }
}
