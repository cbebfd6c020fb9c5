package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** Investment: importing equity changes of an investee (InvChangeAcctImportPlugin, as the import page runs it row by row). */
public class InvestJobTest {
    final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A checked row becomes a change entry with its converted amount; the same row again as "new" is refused. The model
     * made on its form, the investee C1 and the equity account EQ01 (an offset account) in the dimension manager, USD
     * brought in by its currency import; the row imported from the shareholding list's btn_importinvchange (the host's
     * import page over bcm_invchangeentry running InvChangeAcctImportPlugin).
     */
    @Test
    public void importedChangeRowIsStoredOnce() throws java.io.IOException {
        long modelId = host.newModel();
        long company = host.newOrg(modelId, "C1", "Company");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp", "select 1", "click btnok",
                "close", "close");
        String row = changeImport(modelId, "C1", "2026-03-31", "1000", "USD", "1.5");
        // from its opener: the shareholding list's btn_importinvchange opens the host's import page over bcm_invchangeentry
        String[] fromList = { "use bcm_apphome", "open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_importinvchange",
                "upload " + row.substring(row.lastIndexOf(' ') + 1), "click btnok" };
        host.run(fromList);
        assertTrue(host.printed(), host.printed().contains("1 read, 0 failed"));
        List<DynamicObject> entries = QueryServiceHelper.query("bcm_invchangeentry",
                "investeecompany,account,changeamount,cvt1currenyid,change1amount", new QFilter[0]);
        assertEquals(1, entries.size());
        assertEquals(company, entries.get(0).getLong("investeecompany"));
        assertEquals(member(modelId, "bcm_accountmembertree", "EQ01"), entries.get(0).getLong("account"));
        assertEquals(0, new BigDecimal("1500.0000").compareTo(entries.get(0).getBigDecimal("change1amount")));

        host.run(fromList);
        assertTrue(host.printed(), host.printed().contains("1 read, 1 failed: {1=[本条数据已存在，无法新增]}"));
        assertEquals(1, QueryServiceHelper.query("bcm_invchangeentry", "id", new QFilter[0]).size());
    }

    /** A row whose converted currency the model does not have is refused, not stored without its conversion. */
    @Test
    public void changeRowWithAnUnknownConvertedCurrencyIsRefused() throws java.io.IOException {
        long modelId = host.newModel();
        host.newOrg(modelId, "C1", "Company");
        String row = changeImport(modelId, "C1", "2026-03-31", "1000", "XYZ", "1.5");
        host.run("use bcm_apphome", "open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_importinvchange",
                "upload " + row.substring(row.lastIndexOf(' ') + 1), "click btnok");
        assertTrue(host.printed(), host.printed().contains("1 read, 1 failed: {1=[请核对折算币1信息是否正确]}"));
        assertEquals(0, QueryServiceHelper.query("bcm_invchangeentry", "id", new QFilter[0]).size());
    }

    /**
     * A change date given with a two-digit year ("26-03-31") is read in the current century: the change entry imported from
     * the shareholding list's btn_importinvchange is stored on 2026-03-31, not in the year 26.
     */
    @Test
    public void changeDateWithATwoDigitYearIsStoredInThisCentury() throws java.io.IOException {
        long modelId = host.newModel();
        host.newOrg(modelId, "C1", "Company");
        String row = changeImport(modelId, "C1", "26-03-31", "1000");
        host.run("use bcm_apphome", "open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_importinvchange",
                "upload " + row.substring(row.lastIndexOf(' ') + 1), "click btnok");
        assertTrue(host.printed(), host.printed().contains("1 read, 0 failed"));
        java.util.Date stored = QueryServiceHelper.queryOne("bcm_invchangeentry", "changedate", new QFilter[0]).getDate("changedate");
        assertEquals("2026-03-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(stored));
    }

    /** Change types: one made on the page opened from the list is saved for the model and listed; a preset number is refused. */
    @Test
    public void changeTypeIsSavedAndListedAndPresetNumberRefused() {
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber IV01", "set number IV01", "set name Inv", "set reporttype 1", "op save", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "IV01").toArray()).getLong("id");
        String open = "open bcm_invchangetypelist model=\"" + modelId + "\"";
        host.run(open, "item toolbarap tblnew new", "set number ZZ01", "set name Buyin", "item tbmain bar_save save", "close", "close");
        host.run(open, "item toolbarap tblnew new", "set number CON", "set name Control", "item tbmain bar_save save");
        assertTrue(String.valueOf(host.messages()), host.messages().toString().contains("CON"));
        host.run("close", "close", open, "print");
        assertTrue(host.printed(), host.printed().contains("1 rows shown of 1, selected []\n    [0] " + QueryServiceHelper.queryOne("bcm_invchangetype", "id", new QFilter("number", "=", "ZZ01").toArray()).getLong("id") + " ZZ01 Buyin\n"));
        assertEquals(modelId, QueryServiceHelper.queryOne("bcm_invchangetype", "model", new QFilter("number", "=", "ZZ01").toArray()).getLong("model"));
    }

    /** The part's lists open on a new model with what their openers pass: the relation search and type pick
     *  list, case handling, the change-case settings before any scenario is picked, elimination sheets,
     *  inner-trade reports and the relation search settings (InvRelationSearchPlugin,
     *  InvrelationSearchSetPlugin, InvRelationTypeF7formPlugin, InvCaseHandleListPlugin,
     *  InvChangeDataCaseSettingListPlugin, InvelimSheetListPlugin, IntrReportListPlugin); the invested-company template
     *  list takes a catalog and a scenario (InvLimListPlugin), its import opening the host's import page with its import
     *  plug-in; the change account picked on the shareholding list's setting page is listed on its entity's list. */
    @Test
    public void listsOpenOnTheModelWithTheirOpenersParameters() {
        long modelId = host.newModel();
        for (String open : new String[] { "bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "bcm_invrelationtypef7", "bcm_invchangehandle", "bcm_invchangesetting", "bcm_invlimsheetlist", "bcm_intrreportlist" }) {
            host.run("use bcm_apphome", "open " + open);
            assertEquals(open, "[]", JobHost.errors(host.current()).toString());
        }
        host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "node templatecatalog 模板分类",
                "set scenario " + member(modelId, "bcm_scenemembertree", "Scenario"));
        assertTrue(host.printed(), !host.printed().contains("failed:") && JobHost.errors(host.current()).isEmpty());
        // its import opens the host's import page over the templates, which runs the plug-in of bcm_invelimtemplateimport
        AbstractFormView start = host.run("item toolbarap btn_import");
        assertEquals("bos_importstart bcm_invelimtemplate " + kd.bos.form.FormMetadataCache.getFormConfig("bcm_invelimtemplateimport").getPlugins(), start.getFormId() + " "
                + start.getFormShowParameter().getCustomParam("BillFormId") + " [" + ((java.util.Map<?, ?>) ((List<?>) start.getFormShowParameter().getCustomParam("plugins")).get(0)).get("ClassName") + "]");
        // the change accounts picked on the setting page (btn_conf), listed as an app menu lists their entity bcm_invchangeacct
        long account = equityAccount(modelId);
        AbstractFormView accounts = host.run("open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_conf", "f7 invchangeacct " + account, "close", "list bcm_invchangeacct");
        assertEquals("bcm_invchangeacct [" + account + "]", accounts.getFormId() + " " + QueryServiceHelper.query("bcm_invchangeacct", "account", new QFilter("id", "in",
                ((kd.bos.list.BillList) accounts.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues()).toArray()).stream().map(row -> row.getLong("account")).collect(java.util.stream.Collectors.toList()));
        // the relation search settings, opened from the relation search (InvrelationSearchSetPlugin)
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap set_invrelation");
        assertEquals("bcm_invrelation_set", host.current().getFormShowParameter().getFormId());
        assertEquals("[]", JobHost.errors(host.current()).toString());
    }

    /** The relation search settings' save (InvrelationSearchSetPlugin, btn_save) keeps the model's disabled change types:
     *  ZZ01 made on the change type list (InvChangeTypeListPlugin), enabled and disabled there, is still stored after it. */
    @Test
    public void relationSearchSettingsSaveKeepsDisabledChangeTypes() {
        long modelId = host.newModel();
        String open = "open bcm_invchangetypelist model=\"" + modelId + "\"";
        host.run(open, "item toolbarap tblnew new", "set number ZZ01", "set name Buyin", "item tbmain bar_save save", "close", "close",
                open, "select 0", "op enable", "op disable", "close", "use bcm_apphome");
        QFilter zz01 = new QFilter("number", "=", "ZZ01");
        assertEquals("0", QueryServiceHelper.queryOne("bcm_invchangetype", "enable", zz01.toArray()).getString("enable"));
        host.run("open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap set_invrelation", "item toolbarap btn_save");
        assertTrue(String.valueOf(host.messages()), host.messages().toString().contains("保存成功"));
        assertEquals(1, QueryServiceHelper.query("bcm_invchangetype", "id", zz01.and("model", "=", modelId).toArray()).size());
    }

    /** The relation search's btn_mergemethod opens the model's merge methods (bcm_methodsetting): two added there, a
     *  number with '-' refused, the second renamed (InvestMergeMethodTreePlugin, InvestMergeMethodPlugin). */
    @Test
    public void mergeMethodsAddedFromTheRelationSearch() {
        long modelId = host.newModel();
        host.run("open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap btn_mergemethod",
                "item toolbarap btn_addmtehod", "set number PC1", "set name Full", "click confirm", "use bcm_methodsetting",
                "item toolbarap btn_addmtehod", "set number PC-2", "set name Equity", "click confirm");
        assertTrue(host.messages().toString(), host.messages().contains("[tip] 编码只能输入字母跟数字。"));
        host.run("set number PC2", "click confirm", "use bcm_methodsetting", "row entryentity 1", "item toolbarap btn_editmtehod",
                "set name Equity2", "click confirm", "use bcm_methodsetting", "print");
        assertTrue(host.printed(), host.printed().contains("[0] {seq=1, number=PC1, name=Full, remark=null}\n    [1] {seq=2, number=PC2, name=Equity2,"));
        assertEquals(2, QueryServiceHelper.query("bcm_mergemethod", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /** The change-case settings list opens on the scenario its user picked last (none picked: it cannot filter its
     *  cases), and its new case page (bcm_invchangecase, as the list opens it) on that scenario. A mapping row entered in
     *  the page's sheet (target DC / EIRpt / Sca, relation 加, source DC / IRpt / EntityInput; the audit trail Sca made in
     *  the dimension manager; the source currency picked on the member picker its cell opens, the others typed) is saved
     *  when the client hands its sheet in (without its relation: refused); the case is enabled, listed and opened again
     *  from the list with its row read back; the audit trail it names cannot be deleted (InvChangeDataCaseSettingListPlugin,
     *  InvChangeDataCaseSettingPlugin, InvChangeDataCaseSettingValidator). */
    @Test
    public void changeCaseSavesItsMappingRows() {
        long modelId = newModelWithMonths();
        host.run("open bcm_dimensionmanager", "node treeviewap 审计线索(AT)", "row treeentryentity 5", "item toolbarap baritemaddsub",
                "set number Sca", "set name Sca", "set datasource 3", "op save", "close", "close");
        host.run("use bcm_apphome", "open bcm_invchangesetting", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "close", "use bcm_apphome", "open bcm_invchangesetting");
        assertEquals("[]", JobHost.errors(host.current()).toString());
        host.run("node templatecatalog 变动案例目录", "item toolbarap btn_add");
        assertEquals("bcm_invchangecase", host.current().getFormShowParameter().getFormId());
        assertEquals("MRpt 月报", host.current().getModel().getValue("scenarioset"));
        // the case's process EIRpt (the page proposes the first preset entry process)
        host.run("set number CASE01", "set name Case", "set changetypeset 1", "set processcb 4", "item toolbarap btn_save");
        assertTrue(host.printed(), host.printed().contains("请至少填写一条维度映射记录。"));
        String[] row = { "DC", "EIRpt", "Sca", "加", "DC", "IRpt", "EntityInput" };
        for (int c : new int[] { 0, 1, 2, 4, 5, 6, 3 }) {
            if (c == 3) { // the row without its relation is refused
                host.run("item toolbarap btn_save");
                assertTrue(host.printed(), host.printed().contains("请选择第3行计算关系。"));
            }
            if (c == 4) { // the source currency picked on the member picker its cell's button opens
                host.run("spread commemspread selectedSpread sel=2,4", "spread commemspread f7Click r=2 c=4", "row treeentryentity 0", "click btnok",
                        "use bcm_invchangecase");
            } else {
                host.run("spread commemspread updateCellValue cell=2," + c + "," + row[c]);
            }
        }
        host.run("item toolbarap btn_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}", "item toolbarap btn_enable");
        assertTrue(String.valueOf(host.messages()), host.messages().toString().contains("启用成功"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_invchangecaseentity", "id,model,status", new QFilter("number", "=", "CASE01").toArray());
        assertEquals(modelId, saved.getLong("model"));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_invchangecaseentry", "id",
                new QFilter("invchangecase", "=", saved.getLong("id")).toArray()).get("id"), "bcm_invchangecaseentry");
        assertEquals("1", entry.getString("computetype"));
        StringBuilder members = new StringBuilder();
        for (DynamicObject dim : entry.getDynamicObjectCollection("issinglemapentry")) {
            members.append(dim.getBoolean("issrc") ? "<" : ">").append(dim.getString("memnumber"));
        }
        assertEquals(">DC<DC>EIRpt<IRpt>Sca<EntityInput", members.toString());
        host.run("close", "link number 0");
        assertEquals("bcm_invchangecase", host.current().getFormShowParameter().getFormId());
        assertEquals("DC", ((kd.fi.bcm.formplugin.invest.changecase.InvChangeDataCaseSettingPlugin) ((AbstractFormView) host.current()).getPlugins().get(0)).getSpreadModel().getBook().getSheet(0).getCell(2, 0).getValue());
        // the audit trail a mapping row names is kept: the dimension manager refuses to delete it
        host.run("close", "close", "use bcm_apphome", "open bcm_dimensionmanager", "node treeviewap 审计线索(AT)", "row treeentryentity 8", "item toolbarap baritemdel");
        assertTrue(String.valueOf(host.messages()), host.messages().toString().contains("被组织变动数据处理模板引用"));
    }

    /** Shareholding list on two organisations made through the dimension manager: with the model's default case made
     *  on the case page it opens (none: refused; the case without a number: refused), adding on the investee's node opens
     *  the shareholding page of that investee. */
    @Test
    public void shareholdingListAddsOnTheInvesteeNode() {
        long modelId = host.newModel();
        host.newOrg(modelId, "P01", "Parent");
        long child = host.newOrg(modelId, "C01", "Child");
        host.run("open bcm_invsharerelalist model=" + modelId, "node tree_org Child", "item toolbarap btn_addnew");
        assertTrue(String.valueOf(host.messages()), host.messages().toString().contains("当前方案异常"));
        // a case is base data: its save without a number is refused
        host.run("item toolbarap btn_case", "item toolbarap tblnew new", "set name Default", "op save");
        assertTrue(String.valueOf(host.messages()), host.messages().contains("[error] 编码 不能为空"));
        host.run("set number defaultInvest", "op save", "close", "close", "node tree_org Child", "item toolbarap btn_addnew");
        assertEquals("bcm_invsharechange", host.current().getFormShowParameter().getFormId());
        assertEquals(child, ((DynamicObject) host.current().getModel().getValue("invorg")).getLong("id"));
    }

    /**
     * A shareholding added on the investee's page: the platform currency CNY brought into the model by the dimension
     * manager's system import, the organisations made in the manager with it as their currency; the page shows the
     * investee's currency member, a row of the shareholder (its intercompany member, as the organisation import makes
     * it) with share, change type, date and currency is saved as the investee's shareholding; a row without a change
     * type is refused (InvShareChangePlugin).
     */
    @Test
    public void shareholdingIsAddedOnTheInvesteesPage() {
        long modelId = addShareholding();
        assertTrue(host.printed(), host.printed().contains("[error] InvShareChangePlugin: KDBizException: 变更类型不可为空。"));
        assertTrue(String.valueOf(host.messages()), host.messages().get(host.messages().size() - 1).contains("保存成功"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_invsharerela", "investeecompany,shareholder.number,sharescale", new QFilter[0]);
        assertEquals(member(modelId, "bcm_entitymembertree", "C01"), saved.getLong("investeecompany"));
        assertEquals(0, new BigDecimal("60").compareTo(saved.getBigDecimal("sharescale")));
        assertEquals("P01", saved.getString("shareholder.number"));
    }

    /**
     * A holder row deleted on the investee's page (deleteentry, the holders' grid's delete, which InvShareChangePlugin's
     * beforeDoOperation checks before it runs): P01's second row (from July, 10) saved beside its first; reopened, with no
     * holder row chosen the page refuses (请选择行。); the second row clicked, the delete takes it and the save keeps the first.
     */
    @Test
    public void holderRowIsDeletedOnTheInvesteesPage() {
        long modelId = addShareholding();
        long changeType = QueryServiceHelper.queryOne("bcm_invchangetype", "id", new QFilter("number", "=", "ZZ01").toArray()).getLong("id");
        String[] reopen = { "close", "node tree_org Child", "item toolbarap btn_addnew" };
        host.run("newrow orgentryentity", "f7 shareholderid " + member(modelId, "bcm_icmembertree", "P01") + " 1", "set sharescale 10 1",
                "set investamount 100 1", "set investdate 2026-07-01T00:00:00 1", "f7 invchangetype1 " + changeType + " 1", "item tbmain bar_save");
        host.run(reopen);
        AbstractFormView page = host.run("op deleteentry");
        assertTrue(host.printed(), host.printed().contains("deleteentry: cancelled") && page.getMessages().contains("[tip] 请选择行。"));
        assertEquals(2, page.getModel().getEntryRowCount("orgentryentity"));
        host.run("row orgentryentity 1", "op deleteentry", "item tbmain bar_save");
        host.run(reopen);
        assertEquals(host.printed(), 1, host.current().getModel().getEntryRowCount("orgentryentity"));
        assertEquals(0, new BigDecimal("60").compareTo(host.current().getModel().getEntryEntity("orgentryentity").get(0).getBigDecimal("sharescale")));
    }

    /**
     * The shareholding page's org view (cslscheme, a header field of the project's list pages: AbstractBaseListPlugin shows and
     * reads it) set with a row index, on the page's second holder row, is set in the header.
     */
    @Test
    public void orgViewSetWithARowIndexIsTheHeaders() {
        long modelId = addShareholding();
        long view = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("model", "=", modelId).toArray()).getLong("id");
        AbstractFormView page = host.run("newrow orgentryentity", "set cslscheme " + view + " 1");
        assertEquals(host.printed(), view, ((DynamicObject) page.getModel().getDataEntity().get("cslscheme")).getLong("id"));
    }

    /**
     * Equity changes typed on a fresh model's shareholding page (InvShareChangePlugin, no import before) are stored with
     * their account, date, type and amount and reopen on their tabs: EQ01 and EQ02 picked on the change account setting
     * page (btn_conf), rows typed on both tabs of C01's page saved; opened again, a row added on EQ01 alone (its amount typed
     * 0 refused, then a whole number 360, kept as a decimal, its shareholder P01 picked in its list and kept) and saved keeps
     * EQ02's row, whose tab was not opened; the shareholding row keeps its own fields beside the change rows.
     */
    @Test
    public void changesTypedOnTheShareholdingPageAreKeptPerTab() {
        long modelId = addShareholding();
        host.run("close", "close");
        long[] accounts = { equityAccount(modelId), 0 };
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number EQ02", "set name Reserve", "set isaccountoffset true", "op save", "close", "close", "use bcm_apphome");
        accounts[1] = member(modelId, "bcm_accountmembertree", "EQ02");
        String type = " " + member(modelId, "bcm_changetypemembertree", "FYIncrease"); // a leaf: the row's change type picker offers the leaves
        host.run("open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_conf", "f7 invchangeacct " + accounts[0] + "," + accounts[1], "close",
                "node tree_org Child", "item toolbarap btn_addnew", "tab accounttabap tab_eq01", "newrow changeentryentity",
                "set changedate 2026-06-30T00:00:00 0", "f7 changetype" + type + " 0", "set changeamount 640.00 0", "tab accounttabap tab_eq02",
                "newrow changeentryentity", "set changedate 2026-06-30T00:00:00 0", "f7 changetype" + type + " 0", "set changeamount 95.50 0",
                "item tbmain bar_save", "close", "close");
        List<DynamicObject> stored = QueryServiceHelper.query("bcm_invchangeentry", "account,changedate,changetype,changeamount", new QFilter[0], "account");
        assertEquals(2, stored.size());
        assertEquals(accounts[0], stored.get(0).getLong("account"));
        assertEquals(type.trim(), String.valueOf(stored.get(0).getLong("changetype")));
        assertEquals(0, new BigDecimal("95.50").compareTo(stored.get(1).getBigDecimal("changeamount")));
        String reopen = "node tree_org Child";
        host.run("open bcm_invsharerelalist model=" + modelId, reopen, "item toolbarap btn_addnew", "tab accounttabap tab_eq01", "newrow changeentryentity",
                "set changedate 2026-07-31T00:00:00 1", "set changetype" + type + " 1", "set changeamount 0 1", "item tbmain bar_save");
        assertTrue(host.printed(), host.printed().contains("KDBizException: 权益变动情况[Equity]：变动金额不能为空！"));
        long holder = member(modelId, "bcm_icmembertree", "P01");
        host.run("f7 shareholder " + holder + " 1");
        host.run("set changeamount 360 1", "item tbmain bar_save", "close");
        AbstractFormView page = host.run(reopen, "item toolbarap btn_addnew", "tab accounttabap tab_eq01");
        assertEquals(2, page.getModel().getEntryRowCount("changeentryentity"));
        assertEquals(holder, page.getModel().getEntryEntity("changeentryentity").get(1).getLong("shareholder.id"));
        assertEquals(0, new BigDecimal("360").compareTo(page.getModel().getEntryEntity("changeentryentity").get(1).getBigDecimal("changeamount")));
        host.run("tab accounttabap tab_eq02");
        assertEquals(0, new BigDecimal("95.50").compareTo(page.getModel().getEntryEntity("changeentryentity").get(0).getBigDecimal("changeamount")));
        // back on EQ01, its rows made again from what the page keeps: the investee's currency is set in the header, in no row
        host.run("tab accounttabap tab_eq01");
        assertTrue(host.printed(), !page.getModel().getEntryEntity("changeentryentity").get(0).getValueMap().containsKey("invcompanycurrency"));
        DynamicObject holding = page.getModel().getEntryEntity("orgentryentity").get(0);
        assertEquals(member(modelId, "bcm_icmembertree", "P01"), holding.getLong("shareholderid.id"));
        assertTrue(String.valueOf(holding), holding.get("invchangetype1") != null && holding.getDynamicObjectType().getProperty("changedate") == null);
    }

    /**
     * The investment formulas of an elimination sheet's relation slot (P01 holding C01) are calculated from the
     * shareholding saved on its page, the investee's equity changes and the cube: Getinvper, Inv, Esp (direct and the
     * group's added scale), Desp (the year's change by ZZ01), Getinvact, V (also at its fetch position: the investee's
     * parent_child member under its direct parent), P, cells and arithmetic; a formula of no
     * investment function is refused (InvestSpreadFormulaHandler.calculateSpreadManagerFormulas). C01's change is
     * entered on its shareholding page's EQ01 tab, EQ01 picked on the change account setting page (the list's btn_conf);
     * a row without its change type is refused; the cells written by a script rule; the sheet is the handler's input, as
     * a generated sheet hands it on.
     */
    @Test
    public void sheetFormulasReadTheShareholdingsAndChanges() {
        long modelId = addShareholding();
        host.run("close", "close");
        long account = equityAccount(modelId);
        host.run("open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_conf", "f7 invchangeacct " + account, "close",
                "node tree_org Child", "item toolbarap btn_addnew", "tab accounttabap tab_eq01", "newrow changeentryentity",
                "set changedate 2026-01-31T00:00:00 0", "set changeamount 500.00 0", "item tbmain bar_save");
        assertTrue(host.printed(), host.printed().contains("[error] InvShareChangePlugin: KDBizException: 权益变动情况[Equity]：变动类型不能为空！"));
        host.run("f7 changetype " + member(modelId, "bcm_changetypemembertree", "FYIncrease") + " 0", "item tbmain bar_save", "close", "close");
        // P01's cells written by a script rule run from its page: EQ01 with P01 as intercompany, and at C01's parent_child member under P01
        MergeControlJobTest.runRule(host, modelId, "P01", "save('A@EQ01,IC@P01', 70); save('A@EQ01,E@P01_C01', 30);");
        SpreadManager sheet = new SpreadManager("T01", null);
        Sheet page = sheet.getBook().getSheet(0);
        page.putUserObject("startRow", 0);
        page.putUserObject("startCol", 0);
        page.putUserObject("inv_relation_count", 1);
        page.getCell(0, 1).setUserObject("number", "P01");
        page.getCell(1, 1).setUserObject("number", "C01");
        page.getCell(3, 0).setUserObject("id", 101L);
        page.getCell(4, 0).setUserObject("id", 102L);
        page.getCell(5, 0).setUserObject("id", 103L);
        page.getCell(3, 1).setUserObject("investformula", "Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")*1000");
        page.getCell(4, 1).setUserObject("investformula", "Inv(\"\",\"EQ01\",\"\",\"\",\"1\",\"\",\"\")");
        page.getCell(5, 1).setFormula("=B4+B5/2");
        String[] functions = { "P(Esp(\"1\",\"1\",\"\",\"\",\"\",\"\",\"\")+Esp(\"1\",\"3\",\"\",\"\",\"\",\"\",\"\"))",
                "Desp(\"ZZ01\",\"ShareScale\",\"\",\"\",\"\",\"\",\"\")", "Getinvact(\"\",\"\",\"InvestAmount\",\"\",\"\",\"\",\"\",\"\")",
                "V(\"A.EQ01\",\"IC.$HolderOrg\")", "V(\"A.EQ01\",\"E.InvestOrg\",\"FS.DirectSuper\")" };
        for (int i = 0; i < functions.length; i++) {
            page.getCell(6 + i, 0).setUserObject("id", 104L + i);
            page.getCell(6 + i, 1).setUserObject("investformula", functions[i]);
        }
        InvestFormulaContext context = new InvestFormulaContext(modelId, member(modelId, "bcm_scenemembertree", "MRpt"),
                member(modelId, "bcm_fymembertree", "FY2026"), member(modelId, "bcm_periodmembertree", "M_M01"));
        new InvestSpreadFormulaHandler(context).calculateSpreadManagerFormulas(member(modelId, "bcm_entitymembertree", "P01"), sheet);
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) page.getCell(3, 1).getValue()));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) page.getCell(4, 1).getValue()));
        assertEquals(0, new BigDecimal("850").compareTo((BigDecimal) page.getCell(5, 1).getValue()));
        String[] values = { "1.2", "0.6", "1000", "70", "30" };
        for (int i = 0; i < values.length; i++) {
            assertEquals(functions[i], 0, new BigDecimal(values[i]).compareTo((BigDecimal) page.getCell(6 + i, 1).getValue()));
        }
        page.getCell(5, 1).setFormula("=Esp(\"1\")");
        try {
            new InvestSpreadFormulaHandler(context).calculateSpreadManagerFormulas(0L, sheet);
            org.junit.Assert.fail("Esp is calculated");
        } catch (kd.bos.exception.KDBizException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Esp"));
        }
    }

    /**
     * Elimination sheets generated from the sheet list (InvelimSheetListPlugin, bcm_generatesheetset, the job
     * InvPaperGenerateJobHandler): for P01 in December with the elimination template T01 (laid out and saved from its
     * editor, InvestTemplateJobTest.laidOutTemplate), a sheet of T01 whose relation slot is the shareholding P01 -> C01
     * saved on its page, its unit P01; without a template chosen the settings page asks for one.
     */
    @Test
    public void eliminationSheetIsGeneratedForTheShareholdings() {
        long modelId = addShareholding();
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        host.run("close", "close", "use bcm_apphome");
        generateSheet(modelId, "click btn_ok");
        assertTrue(host.printed(), host.printed().contains("请选择模板"));
        host.run("use bcm_generatesheetset", "f7 invsheettemplate " + template, "click btn_ok");
        assertTrue(host.printed(), host.printed().contains("P01:生成1个底稿，1个投资关系。"));
        DynamicObject sheet = QueryServiceHelper.queryOne("bcm_invlimsheetentity", "entity,template,data", new QFilter[0]);
        assertEquals(member(modelId, "bcm_entitymembertree", "P01"), sheet.getLong("entity"));
        assertEquals(template, sheet.getLong("template"));
        Sheet page = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(sheet.getString("data")).getBook().getSheet(0);
        assertEquals(Integer.valueOf(1), page.getUserObject("inv_relation_count"));
        assertEquals("C01 P01", page.getCell(1, 1).getUserObject("number") + " " + page.getCell(3, 1).getUserObject("number"));
    }

    /**
     * Elimination entries generated from a sheet of the sheet list (InvelimSheetListPlugin's btn_generate, the job
     * InvElimSpreadGenerateJobHandler, InvElimSpreadGenerateService.generate): T01 laid out on its editor over the field LTI
     * of the equity extended model (InvestTemplateJobTest.laidOutTemplate), in the same editor the first relation's
     * cell of LTI (B5) given Getinvper()*1000 on the formula picker the sheet's f(x) opens and saved again; its entry
     * setting made on the page the editor's btn_entryset opens (InvsheetEntrySetPlugin: two balancing rows refused; LTI
     * debited on 1500, 1501 balancing, both made as offset accounts and picked in the rows' account list, each row's description typed on bcm_largertextedit). The sheet generated for P01's shareholding in C01 opens from the list with its value
     * (600), its formula view (bcm_sheetformula_view) shows the cell's formula, and it needs no upgrade; it makes one entry of P01 in the
     * template's process EJE (the template page's default) with the two rows, each value row linked to the sheet value; without a sheet picked the list
     * asks for one.
     */
    @Test
    public void eliminationEntryIsGeneratedFromTheSheet() {
        long modelId = addShareholding();
        long[] accounts = new long[2];
        for (int i = 0; i < 2; i++) {
            host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                    "item toolbarap baritemaddsub", "set number 150" + i, "set name Acc" + i, "set isaccountoffset true", "op save", "close", "close");
            accounts[i] = member(modelId, "bcm_accountmembertree", "150" + i);
        }
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        long lti = QueryServiceHelper.queryOne("bcm_structofextend", "id", new QFilter("number", "=", "LTI").toArray()).getLong("id");
        host.run("spread template_spread selectedSpread sel=4,1",
                "spread template_spread showFormulaPanel r=4 c=1", "set txtadvance_tag Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")*1000",
                "click btnconfirm", "use bcm_invsheettemplateedit", "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_entryset",
                "set name Equity", "newrow invelimtplentry", "row invelimtplentry 0", "f7 account", "select 0", "click btnok", "use bcm_invsheetttplentrys",
                "set ruleexpr bn 0", "newrow invelimtplentry", "row invelimtplentry 1", "f7 account", "select 1", "click btnok", "use bcm_invsheetttplentrys",
                "set ruleexprdept bn 1", "item toolbarap btn_save save");
        assertTrue(host.printed(), host.printed().contains("[error] 分录行设置平衡数多于1行。"));
        // each row's description typed on the long-text page (bcm_largertextedit) its description button opens
        host.run("row invelimtplentry 0", "set ruleexpr \"" + lti + "\" 0", "click description", "set textareafield Share", "click btnok",
                "use bcm_invsheetttplentrys", "row invelimtplentry 1", "click description", "set textareafield Balance", "click btnok", "use bcm_invsheetttplentrys",
                "item toolbarap btn_save save", "close", "close", "close", "use bcm_apphome");
        long setting = QueryServiceHelper.queryOne("bcm_invsheetttplentrys", "id", new QFilter("sheettemplate", "=", template).toArray()).getLong("id");
        assertEquals("[Share " + accounts[0] + ", Balance " + accounts[1] + "]", QueryServiceHelper.query("bcm_invsheetttplentrys",
                "invelimtplentry.description,invelimtplentry.account", new QFilter("id", "=", setting).toArray()).stream()
                .map(row -> row.getString("invelimtplentry.description") + " " + row.getLong("invelimtplentry.account")).collect(java.util.stream.Collectors.toList()).toString());
        // the entry picker by template (bcm_invsheetaccountlist, opened as its outside caller does, with the templates) lists T01's setting
        AbstractFormView entries = host.run("open bcm_invsheetaccountlist sheettemplate=[{\"id\":\"" + template + "\",\"number\":\"T01\",\"name\":\"Elim\"}]");
        assertEquals(host.printed(), "bcm_invsheetaccountlist [" + setting + "]", entries.getFormId() + " "
                + java.util.Arrays.toString(((kd.bos.list.BillList) entries.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues()));
        host.run("close", "use bcm_apphome");
        generateSheet(modelId, "f7 invsheettemplate " + template, "click btn_ok", "use bcm_invlimsheetlist", "item toolbarap btn_generate");
        assertTrue(host.printed(), host.printed().contains("请选择底稿记录。"));
        // the generated sheet opens with its calculated value and needs no upgrade
        AbstractFormView page = host.run("dblclick 0", "tab reporttab");
        assertTrue(host.printed(), ((kd.bos.mvc.form.ClientViewProxy) page.getService(kd.bos.form.IClientViewProxy.class)).getActions().toString()
                .contains("{r=4, v=600.00, c=1}"));
        // its formula view (bar_formulaview, the client handing the sheet back) shows the relation's cell with its formula
        AbstractFormView view = host.run("item toolbarap bar_formulaview", "spread report invokePluginMethod invokemethod=showFormulaView data={\"sheets\":{\"S\":{}}}",
                "spread template_spread selectedSpread sel=4,1");
        assertEquals("bcm_sheetformula_view", view.getFormId());
        assertTrue(host.printed(), String.valueOf(view.getControl("template_spread")).contains("{r=4, c=1, v==Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")*1000="));
        host.run("close", "use " + page.getPageId(), "item toolbarap btn_upgrade");
        assertTrue(host.printed(), host.printed().contains("底稿保存拓展维模型数据已升级，无需再升级。") && !host.printed().contains("底稿未升级"));
        host.run("close", "use bcm_invlimsheetlist", "select 0", "item toolbarap btn_generate");
        assertTrue(host.printed(), host.printed().contains("生成1个抵销分录，请进入调整抵销分录界面查看。"));
        DynamicObject entry = QueryServiceHelper.queryOne("bcm_rptadjust", "id,entity,process,checkrecord,sourcetype,balancetype", new QFilter[0]);
        assertEquals(member(modelId, "bcm_entitymembertree", "P01"), entry.getLong("entity"));
        assertEquals("EJE", entry.getString("process"));
        assertEquals(setting, entry.getLong("checkrecord"));
        List<DynamicObject> data = QueryServiceHelper.query("bcm_rptadjustdata", "account,entity,debit,credit",
                new QFilter[] { new QFilter("adjust", "=", entry.getLong("id")) }, "seq");
        assertEquals(2, data.size());
        assertEquals(accounts[0], data.get(0).getLong("account"));
        assertEquals(0, new BigDecimal("600").compareTo(data.get(0).getBigDecimal("debit")));
        assertEquals(0, new BigDecimal("600").compareTo(data.get(1).getBigDecimal("credit")));
        assertEquals(member(modelId, "bcm_entitymembertree", "P01"), data.get(1).getLong("entity"));
        assertEquals(1, QueryServiceHelper.query("bcm_linkadjust_mapping", "id", new QFilter("elim", "=", entry.getLong("id")).toArray()).size());
        // generated again, the entry is replaced; the sheet deleted from the list, with it
        host.run("select 0", "item toolbarap btn_generate", "select 0", "item toolbarap btn_delete", "confirm yes");
        assertTrue(host.printed(), host.printed().contains("成功删除1个抵销底稿，1个抵销分录。"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[0]).size());
    }

    /**
     * Sheets copied from another period (the sheet list's btn_copyfrom -> bcm_invlimsheetcopyfrom, InvLimSheetCopyFromPlugin,
     * InvLimSheetCopyFromService): P01's sheet of T01 generated in December, its LTI typed (250) and saved, the template's
     * entry setting made on its editor's btn_entryset (LTI debited on 1500, 1501 balancing). From the list on November the
     * copy page embeds the list (the opener's form) on October; its period emptied, the copy is refused; December picked and
     * T01 selected, November gets T01 with its kept value. With November's entry generated, the copy again asks first and
     * replaces November's T01, its entry deleted.
     */
    @Test
    public void sheetIsCopiedFromAnotherPeriodWithItsValues() {
        long modelId = addShareholding();
        for (int i = 0; i < 2; i++) {
            host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                    "item toolbarap baritemaddsub", "set number 150" + i, "set name Acc" + i, "set isaccountoffset true", "op save", "close", "close");
        }
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        long lti = QueryServiceHelper.queryOne("bcm_structofextend", "id", new QFilter("number", "=", "LTI").toArray()).getLong("id");
        host.run("item toolbarap btn_entryset", "set name Equity", "newrow invelimtplentry", "f7 account " + member(modelId, "bcm_accountmembertree", "1500")
                + " 0", "set ruleexpr \"" + lti + "\" 0", "newrow invelimtplentry", "row invelimtplentry 1", "f7 account "
                + member(modelId, "bcm_accountmembertree", "1501") + " 1", "set ruleexprdept bn 1", "item toolbarap btn_save save", "close", "close", "close", "use bcm_apphome");
        generateSheet(modelId, "f7 invsheettemplate " + template, "click btn_ok", "use bcm_invlimsheetlist", "dblclick 0", "spread report selectedSpread sel=4,1",
                "spread report updateCellValue cell=4,1,250", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}", "close", "close");
        long november = member(modelId, "bcm_periodmembertree", "M_M11");
        String[] copyFromDecember = { "use bcm_invlimsheetlist", "set period " + member(modelId, "bcm_periodmembertree", "M_M12"), "select 0",
                "use bcm_invlimsheetcopyfrom", "click btn_copy" };
        host.run("use bcm_apphome", "open bcm_invlimsheetlist", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + november, "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VP01").toArray()).getLong("id"),
                "node treeview_entity " + member(modelId, "bcm_entitymembertree", "P01"), "item toolbarap btn_copyfrom", "use bcm_invlimsheetlist",
                "set period null", "use bcm_invlimsheetcopyfrom", "click btn_copy");
        assertTrue(host.printed(), host.printed().contains("请填写必填项。"));
        host.run(copyFromDecember);
        assertTrue(host.printed(), host.printed().contains("成功复制1个底稿。"));
        QFilter inNovember = new QFilter("period", "=", november);
        assertEquals(template, QueryServiceHelper.queryOne("bcm_invlimsheetentity", "template", inNovember.toArray()).getLong("template"));
        Table<String, String, Object> kept = new InvElimSpreadGenerateService(modelId, member(modelId, "bcm_scenemembertree", "MRpt"),
                member(modelId, "bcm_fymembertree", "FY2026"), november, member(modelId, "bcm_entitymembertree", "P01")).getTemp2CalValueTable("EQ01");
        assertEquals(String.valueOf(kept), "250", String.valueOf(kept.get(String.valueOf(lti), InvElimSpreadGenerateService.packRelaKey("P01", "P01", "C01", "CON", "1"))));
        host.run("use bcm_invlimsheetlist", "select 0", "item toolbarap btn_generate");
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", inNovember.toArray()).size());
        host.run("item toolbarap btn_copyfrom");
        host.run(copyFromDecember);
        assertTrue(host.printed(), host.printed().contains("复制底稿【T01】，将删除目标期间底稿【T01】及对应的分录，是否继续？"));
        host.run("confirm Yes");
        assertEquals(1, QueryServiceHelper.query("bcm_invlimsheetentity", "id", inNovember.toArray()).size());
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", inNovember.toArray()).size());
    }

    /** The sheet list on P01 in December 2026, its sheet generation page opened on the chosen templates; then the given lines. */
    private void generateSheet(long modelId, String... then) {
        host.enableOrgView(modelId, member(modelId, "bcm_cslscheme", "VP01")); // the view pickers offer enabled views
        host.run("open bcm_invlimsheetlist", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M12"),
                "f7 cslscheme " + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VP01").toArray()).getLong("id"),
                "node treeview_entity " + member(modelId, "bcm_entitymembertree", "P01"), "item toolbarap btn_generatepaper", "set generateradio \"2\"");
        host.run(then);
    }

    /** P01 (Parent) and C01 (Child) below it, independent and inner organisations; as rows of the organisation import. */
    static final String[][] HOLDING = { { "Entity", "P01", "Parent", "true", "true", "" }, { "P01", "C01", "Child", "true", "true", "" } };

    /**
     * A shareholding saved on the investee's page: the platform currency CNY brought into the model by the dimension
     * manager's system import, the organisations P01 and C01 below it imported with it as their currency (P01's intercompany
     * member made by the import), the change type ZZ01 and the default share case made on their pages; on C01's page a row
     * of P01 holding 60 % from 2026-01-01 is saved, first without its change type; its holder currency is the one the page
     * fills from the shareholder picked (P01's CNY).
     */
    long addShareholding() {
        return addShareholding(HOLDING);
    }

    /** The shareholding of P01 in C01, the organisations imported as the rows give them (see importOrgs). */
    long addShareholding(String[]... orgs) {
        long modelId = newModelWithMonths();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 0", "click btnok", "close", "close");
        long cny = member(modelId, "bcm_currencymembertree", "CNY");
        importOrgs(modelId, orgs);
        host.run("open bcm_invchangetypelist model=\"" + modelId + "\"", "item toolbarap tblnew new", "set number ZZ01", "set name Buyin",
                "item tbmain bar_save save", "close", "close", "open bcm_invchangetypelist model=\"" + modelId + "\"", "select 0", "op enable", "close", "use bcm_apphome");
        long changeType = QueryServiceHelper.queryOne("bcm_invchangetype", "id", new QFilter("number", "=", "ZZ01").toArray()).getLong("id");
        host.run("open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_case", "item toolbarap tblnew new", "set number defaultInvest",
                "set name Default", "op save", "close", "close", "node tree_org Child", "item toolbarap btn_addnew");
        assertEquals(cny, ((DynamicObject) host.current().getModel().getValue("invcompanycurrency")).getLong("id"));
        // the shareholder picked on its member picker (LTreeRListEdit opens bcm_ltreerlist as a form), which sets the row's field
        AbstractFormView picker = host.run("row orgentryentity 0", "f7 shareholderid");
        List<String> offered = new ArrayList<>();
        ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> offered.add(row.getNumber()));
        host.run("select " + offered.indexOf("P01"), "click btnok", "use bcm_invsharechange");
        assertEquals(host.printed(), member(modelId, "bcm_icmembertree", "P01"), host.current().getModel().getEntryEntity("orgentryentity").get(0)
                .getDynamicObject("shareholderid").getLong("id"));
        assertEquals(cny, host.current().getModel().getEntryEntity("orgentryentity").get(0).getDynamicObject("holderec").getLong("id"));
        host.run("set sharescale 60 0",
                "set investamount 1000 0", "set investdate 2026-01-01T00:00:00 0", "item tbmain bar_save",
                "f7 invchangetype1 " + changeType + " 0", "item tbmain bar_save");
        return modelId;
    }

    /**
     * Organisations imported under the legal org view VP01 (made on its form) through the dimension manager's import
     * (OrgDimensionBatchImport), with the platform currency CNY; each row: parent, number, name, independent, inner, holding
     * company. An inner organisation gets its intercompany member.
     */
    void importOrgs(long modelId, String[]... orgs) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] { "x # bcm_entitymemberimp # bcm" });
        rows.add(new String[] { "" });
        rows.add(new String[] { "dimension.number", "cslscheme.number", "currency.number", "storagetype", "parent.number", "number", "name", "isindependentorg", "isinnerorg", "ctrlorg.number" });
        rows.add(new String[] { "Dimension", "View", "Currency", "Storage type", "Parent", "Number", "Name", "Independent", "Inner", "Holding company" });
        for (String[] org : orgs) {
            String[] row = { "Entity", "VP01", "CNY", "2", "", "", "", "", "", "" };
            System.arraycopy(org, 0, row, 4, org.length);
            rows.add(row);
        }
        try {
            java.io.File sheet = JobHost.workbook(java.io.File.createTempFile("orgs", ".xlsx"), rows.toArray(new String[0][]));
            host.run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VP01", "set name VP01",
                    "set islegalorgview true", "op save", "close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"",
                    "node treeviewap 组织(E)", "node cslschemetree VP01", "row treeentryentity 0", "item toolbarap barimportcc", "upload " + sheet,
                    "click btnok", "close", "close", "close", "use bcm_apphome");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The data period of a model's organisations opened for a period on the period setting page (PeriodSettingPlugin, the model
     * parameter CM012 on): the organisation and those directly below it in the page's tree, each row opened.
     */
    void openPeriod(long modelId, String period, String org) {
        openPeriod(modelId, "MRpt", period, org);
    }

    /** As openPeriod, for the scenario numbered so (a leaf, as the pages' scenario lists offer). */
    void openPeriod(long modelId, String scenario, String period, String org) {
        if (!kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            periodsManaged(modelId);
        }
        periodPage(modelId, scenario, period, org);
        for (int row = 0; row < host.current().getModel().getEntryRowCount("treeentryentity"); row++) {
            if ("bcm_rangeconfirm".equals(host.run("row treeentryentity " + row, "item toolbarap opendataperiod").getFormId())) {
                host.run("set radiogroup 1", "click btn_ok", "use bcm_periodmanageentity"); // a group organisation's row: it alone
            }
        }
        host.run("close", "use bcm_apphome");
    }

    /** Periods managed: the model parameter CM012 on (bcm_configsetting); without it every period is open. */
    void periodsManaged(long modelId) {
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM012", "set name Period", "set config \"1\"",
                "op save", "close");
    }

    /** The period setting page opened on the model's MRpt (a leaf, as its scenario picker offers), FY2026, the period and the
     *  organisation, in its tree view. */
    void periodPage(long modelId, String period, String org) {
        periodPage(modelId, "MRpt", period, org);
    }

    void periodPage(long modelId, String scenario, String period, String org) {
        host.run("use bcm_apphome", "open bcm_periodmanageentity", "f7 scenario " + member(modelId, "bcm_scenemembertree", scenario),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", period),
                "set entity " + member(modelId, "bcm_entitymembertree", org));
    }

    /**
     * C01 (Child) made in the dimension manager under a legal org view of its own, its business change record on the member
     * page (EntityMemberEdit) saying it was added by merger on 2026-03-15 (the change type mergerNewlyAdded made and enabled
     * on its list first, so that the record's combo lists it); its id.
     */
    long mergedOrg(long modelId) {
        host.run("use bcm_apphome", "open bcm_invchangetypelist model=\"" + modelId + "\"", "item toolbarap tblnew new", "set number mergerNewlyAdded",
                "set name Merger", "item tbmain bar_save save", "close", "close", "open bcm_invchangetypelist model=\"" + modelId + "\"", "select 0",
                "op enable", "close");
        host.run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VC01", "set name VC01", "set islegalorgview true",
                "op save", "close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)",
                "node cslschemetree VC01", "item toolbarap baritemaddsub", "set number C01", "set name Child", "tab changetab bizchangerdstab",
                "set changetype mergerNewlyAdded 0", "set bizeffdate 2026-03-15T00:00:00 0", "op save", "close", "close", "use bcm_apphome");
        host.enableOrgView(modelId, member(modelId, "bcm_cslscheme", "VC01")); // the view pickers offer enabled views
        return member(modelId, "bcm_entitymembertree", "C01");
    }

    /**
     * Change-case handling (a model with months): the case CASE01 made on its page and distributed, on the settings list's
     * distribution page, to the org view of an organisation whose business change record (made on its member page) says it
     * was added by merger in March; the organisation is loaded, from the handling list's load page, as a record of the case
     * for that period (once: a second load adds nothing); without a case chosen and not all cases, the load is refused
     * (InvCaseDistributePlugin, InvCaseHandleListPlugin, InvCasePageDimLoadOrgService).
     */
    @Test
    public void changedOrganisationIsLoadedIntoItsChangeCase() {
        long modelId = newModelWithMonths();
        long scheme = distributedCase(modelId);
        String[] select = { "set model " + modelId, "set scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 cslscheme " + scheme };
        host.run("open bcm_invchangehandle");
        host.run(select);
        host.run("item toolbarap btn_loadorg", "set isallcase \"0\"", "click btn_ok");
        assertTrue(host.printed(), host.printed().contains("[confirm OK] 请选择变动方案。"));
        host.run("use bcm_invchangehandle", "item toolbarap btn_loadorg", "set isallcase \"1\"", "click btn_ok", "use bcm_invchangehandle",
                "item toolbarap btn_loadorg", "set isallcase \"1\"", "click btn_ok");
        assertTrue(host.printed(), host.printed().contains("[confirm OK] 加载变动组织记录1条。\n") && host.printed().contains("[confirm OK] 无变动记录"));
        List<DynamicObject> loaded = QueryServiceHelper.query("bcm_invcasepagedim", "org,case,tarperiod", new QFilter[0]);
        assertEquals(1, loaded.size());
        assertEquals(member(modelId, "bcm_entitymembertree", "C01"), loaded.get(0).getLong("org"));
        assertEquals(QueryServiceHelper.queryOne("bcm_invchangecaseentity", "id", new QFilter[0]).getLong("id"), loaded.get(0).getLong("case"));
        assertEquals(member(modelId, "bcm_periodmembertree", "M_M03"), loaded.get(0).getLong("tarperiod"));
    }

    /**
     * The enabled change case CASE01 of new investments on MRpt, made on the settings list's case page with one mapping row
     * (target DC / EIRpt / Sca, 加, source DC / IRpt / EntityInput; the audit trail Sca made in the dimension manager), and
     * distributed on the list's distribution page (btn_distribute, the view's node, the case picked on the case list that
     * selectelement opens) to the org view VC01 of C01 (mergedOrg); the view's id.
     */
    long distributedCase(long modelId) {
        host.run("open bcm_dimensionmanager", "node treeviewap 审计线索(AT)", "row treeentryentity 5", "item toolbarap baritemaddsub",
                "set number Sca", "set name Sca", "set datasource 3", "op save", "close", "close");
        long org = mergedOrg(modelId);
        host.run("open bcm_invchangesetting", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "node templatecatalog 变动案例目录",
                "item toolbarap btn_add", "set number CASE01", "set name Case", "set changetypeset 1", "set processcb 4");
        String[] row = { "DC", "EIRpt", "Sca", "加", "DC", "IRpt", "EntityInput" };
        for (int c = 0; c < row.length; c++) {
            host.run("spread commemspread updateCellValue cell=2," + c + "," + row[c]);
        }
        host.run("item toolbarap btn_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}", "item toolbarap btn_enable", "close",
                "item toolbarap btn_distribute", "node temcatalogtree VC01", "click selectelement", "select 0", "click btnok", "close", "close", "use bcm_apphome");
        return BusinessDataServiceHelper.loadSingle(org, "bcm_entitymembertree").getLong("cslscheme.id");
    }

    /**
     * The equity account EQ01 made in the dimension manager as an offset account; the launcher line importing a change of
     * the investee's EQ01 (date, amount, converted currency and rate) through the change import (InvChangeAcctImportPlugin,
     * which the shareholding list's btn_importinvchange names).
     */
    String changeImport(long modelId, String investee, String... change) throws java.io.IOException {
        equityAccount(modelId);
        String[] row = { "M001", investee, "EQ01", "ChangeType", "", "", "", "" };
        System.arraycopy(change, 0, row, 4, change.length);
        return "import kd.fi.bcm.formplugin.invest.InvChangeAcctImportPlugin bcm_invchangeentry " + JobHost.workbook(java.io.File.createTempFile("change", ".xlsx"),
                new String[] { "model.shownumber", "investeecompany.number", "account.number", "changetype.number", "changedate", "changeamount",
                        "cvt1currenyid.number", "rate1id" }, row);
    }

    /** A saved change case whose sheet is refused on a later save (made a charge-against case, its source process IRpt
     *  not allowed) keeps its stored mapping row (InvChangeDataCaseSettingPlugin checks the sheet before it replaces the rows). */
    @Test
    public void refusedChangeCaseSaveKeepsItsStoredRow() {
        long modelId = newModelWithMonths();
        host.run("open bcm_dimensionmanager", "node treeviewap 审计线索(AT)", "row treeentryentity 5", "item toolbarap baritemaddsub",
                "set number Sca", "set name Sca", "set datasource 3", "op save", "close", "close");
        host.run("use bcm_apphome", "open bcm_invchangesetting", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "close",
                "use bcm_apphome", "open bcm_invchangesetting", "node templatecatalog 变动案例目录", "item toolbarap btn_add", "set number CASE01",
                "set name Case", "set changetypeset 1", "set processcb 4");
        String[] row = { "DC", "EIRpt", "Sca", "加", "DC", "IRpt", "EntityInput" };
        for (int c = 0; c < row.length; c++) {
            host.run("spread commemspread updateCellValue cell=2," + c + "," + row[c]);
        }
        String save = "spread commemspread invokePluginMethod invokemethod=actionSave data={}";
        host.run("item toolbarap btn_save", save);
        long caseId = QueryServiceHelper.queryOne("bcm_invchangecaseentity", "id", new QFilter("number", "=", "CASE01").toArray()).getLong("id");
        host.run("set chargeagainst 1", "item toolbarap btn_save", save);
        assertTrue(host.printed(), host.printed().contains("分录行源过程只能选择Rpt以下过程"));
        assertEquals(1, QueryServiceHelper.query("bcm_invchangecaseentry", "id", new QFilter("invchangecase", "=", caseId).toArray()).size());
    }

    /** The equity account EQ01 made in the dimension manager as an offset account; its id. */
    long equityAccount(long modelId) {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number EQ01", "set name Equity", "set isaccountoffset true", "op save", "close", "close", "use bcm_apphome");
        return member(modelId, "bcm_accountmembertree", "EQ01");
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }

    /** The data source and a model M001 with months made through their forms. */
    long newModelWithMonths() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
    }

    /**
     * The rules allotted to an elimination sheet's template run from the sheet page (InvLimSheetPlugin.execRule) on the
     * sheet's organisation and period: those allotted to run on opening when the sheet is shown, those run by hand on its
     * 执行规则 (btn_execrule), refused while a typed value is unsaved. T01 laid out and saved from its editor, enabled on its
     * list; the equity-only rules R01 (writes 7 to 1500) and R02 (9 to 1501) made on the rule page under the list's 仅权益
     * node (IRpt their process) and allotted to T01 on the allocation page (no template picked: refused); P01's sheet of T01
     * generated and opened from the sheet list.
     */
    @Test
    public void sheetTemplateRulesRunByTheirWayOfRunning() {
        long modelId = addShareholding();
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        host.run("close", "use bcm_papertemplatelist", "node templatecatalog 投资抵消模板", "select 0", "item toolbarap btn_enable", "close",
                "use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 仅权益");
        long irpt = QueryServiceHelper.queryOne("bcm_processmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "IRpt").toArray()).getLong("id");
        long[] rules = new long[2];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = (Long) host.run("item toolbarap bar_add", "set number R0" + (i + 1), "set name Rule", "click alloprocessname", "node membertreeap " + irpt,
                    "click addoneb", "click btnok", "use bcm_bizruleentity", "item toolbarap bar_commit", "custom debugcontent return_script_data_commit "
                            + java.util.Base64.getEncoder().encodeToString(("save(\"A.150" + i + "\", " + (7 + 2 * i) + ");").getBytes()), "confirm Yes").getModel().getValue("id");
            host.run("close");
        }
        host.run("item toolbarap bar_allocate", "set templatetype \"2\"", "node treeviewap " + rules[0], "item toolbarap bar_allocate");
        assertTrue(host.printed(), host.printed().contains("请选择需要分配的模板。"));
        host.run("node temcatalogtree " + template, "set execwhenopen true", "item toolbarap bar_allocate", "set execwhenopen false",
                "node treeviewap " + rules[1], "item toolbarap bar_allocate", "close", "close", "use bcm_apphome");
        generateSheet(modelId, "f7 invsheettemplate " + template, "click btn_ok", "use bcm_invlimsheetlist", "dblclick 0", "tab reporttab");
        assertEquals(host.printed(), "7", String.valueOf(ruleCell("1500")));
        host.run("spread report updateCellValue cell=4,1,250", "item toolbarap btn_execrule");
        assertTrue(host.printed(), host.printed().contains("有未保存的数据，请先保存！") && ruleCell("1501") == null);
        host.run("spread report selectedSpread sel=4,1", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_execrule");
        assertTrue(host.printed(), host.printed().contains("执行规则成功。"));
        assertEquals("9", String.valueOf(ruleCell("1501")));
    }

    /** The cube value of P01's account in M001's process EJE (the sheet template's process), where the sheet's rules write. */
    private static Object ruleCell(String account) {
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addFilter("Entity", new String[] { "P01" });
        select.addFilter("Process", new String[] { "EJE" });
        select.addFilter("Account", new String[] { account });
        select.addMeasures("FMONEY");
        return kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, "M001").get("");
    }

    /**
     * The values of an elimination sheet are kept by account and relation in the template's extended data and read
     * back so (InvLimSheetPlugin's save, saveExtData, getTemp2CalValueTable): T01 laid out on its editor over LTI of the
     * equity extended model EQ01 (InvestTemplateJobTest.laidOutTemplate), P01's sheet generated with a relation slot for
     * each of its shareholdings in C01 and C02 (saved on their pages), opened from the sheet list and its LTI cells typed
     * (250, 300) and saved; the relation P01 -> C02 whose column the user removed goes with the sheet's next save, the
     * template's own first relation column cannot be removed.
     */
    @Test
    public void sheetValuesKeptByAccountAndRelation() {
        long modelId = addShareholding(HOLDING[0], HOLDING[1], new String[] { "P01", "C02", "Grandchild", "true", "true", "" });
        host.run("open bcm_invsharerelalist model=" + modelId, "node tree_org Grandchild", "item toolbarap btn_addnew", "row orgentryentity 0",
                "set shareholderid " + member(modelId, "bcm_icmembertree", "P01") + " 0", "set sharescale 30 0", "set investamount 300 0",
                "set investdate 2026-01-01T00:00:00 0",
                "f7 invchangetype1 " + QueryServiceHelper.queryOne("bcm_invchangetype", "id", new QFilter[0]).getLong("id") + " 0",
                "item tbmain bar_save", "close", "close", "use bcm_apphome");
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        host.run("close", "close", "use bcm_apphome");
        String save = "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}";
        generateSheet(modelId, "f7 invsheettemplate " + template, "click btn_ok", "use bcm_invlimsheetlist", "dblclick 0",
                "spread report selectedSpread sel=4,1", "spread report updateCellValue cell=4,1,250", "spread report updateCellValue cell=4,2,300",
                "item toolbarap btn_save", save);
        long lti = QueryServiceHelper.queryOne("bcm_structofextend", "id", new QFilter("number", "=", "LTI").toArray()).getLong("id");
        InvElimSpreadGenerateService values = new InvElimSpreadGenerateService(modelId, member(modelId, "bcm_scenemembertree", "MRpt"),
                member(modelId, "bcm_fymembertree", "FY2026"), member(modelId, "bcm_periodmembertree", "M_M12"), member(modelId, "bcm_entitymembertree", "P01"));
        Table<String, String, Object> kept = values.getTemp2CalValueTable("EQ01");
        assertEquals(String.valueOf(kept), "250", String.valueOf(kept.get(String.valueOf(lti), InvElimSpreadGenerateService.packRelaKey("P01", "P01", "C01", "CON", "1"))));
        assertEquals("300", String.valueOf(kept.get(String.valueOf(lti), InvElimSpreadGenerateService.packRelaKey("P01", "P01", "C02", "CON", "1"))));
        host.run("spread report askExecute method=deleteCol data=[1]");
        assertTrue(host.printed(), host.printed().contains("默认模板列，不可删除!"));
        host.run("spread report selectedSpread sel=4,2", "spread report askExecute method=deleteCol data=[2]", "item toolbarap btn_save", save);
        kept = values.getTemp2CalValueTable("EQ01");
        assertTrue(String.valueOf(kept), !kept.containsColumn(InvElimSpreadGenerateService.packRelaKey("P01", "P01", "C02", "CON", "1")));
        assertEquals("250", String.valueOf(kept.get(String.valueOf(lti), InvElimSpreadGenerateService.packRelaKey("P01", "P01", "C01", "CON", "1"))));
    }

    /**
     * A relation added to the elimination sheet (its btn_addinvrel -> bcm_invsheetrelationadd, InvSheetRelationAddPlugin):
     * nothing picked is refused, a shareholder over itself too; C01 -> C02 gets the sheet's next column.
     */
    @Test
    public void relationAddedToTheSheetGetsItsColumn() {
        long modelId = addShareholding(HOLDING[0], HOLDING[1], new String[] { "P01", "C02", "Grandchild", "true", "true", "" });
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        long relation = QueryServiceHelper.queryOne("bcm_invrelatype", "id", new QFilter("number", "=", "CON").toArray()).getLong("id");
        host.run("close", "close", "use bcm_apphome");
        generateSheet(modelId, "f7 invsheettemplate " + template, "click btn_ok", "use bcm_invlimsheetlist", "dblclick 0", "tab reporttab",
                "item toolbarap btn_addinvrel", "click btn_ok");
        assertEquals("bcm_invsheetrelationadd", host.current().getFormId());
        assertTrue(host.printed(), host.printed().contains("数据已过期，请重新选择！"));
        host.run("f7 sharecompany " + member(modelId, "bcm_icmembertree", "P01"), "f7 investcompany " + member(modelId, "bcm_entitymembertree", "P01"),
                "f7 relationtype " + relation, "click btn_ok");
        assertTrue(host.printed(), host.printed().contains("投资单位和被投资单位不能为同一单位，请重新选择！"));
        AbstractFormView sheet = host.run("use bcm_invlimsheet", "item toolbarap btn_addinvrel", "f7 sharecompany " + member(modelId, "bcm_icmembertree", "C01"),
                "f7 investcompany " + member(modelId, "bcm_entitymembertree", "C02"), "f7 relationtype " + relation, "click btn_ok", "use bcm_invlimsheet");
        String spread = sheet.getControl("report").toString();
        assertTrue(spread, spread.contains("{r=0, c=2, v=C01}, {r=1, c=2, v=C02}, {r=2, c=2, v=Control}"));
    }

    /** On the sheet the F7 of a relation's shareholder cell (row 0) opens the intercompany picker, and that of its investee cell (row 1) the entity picker. */
    @Test
    public void sheetHeadCellsOpenTheirOwnPickers() {
        long modelId = addShareholding(HOLDING[0], HOLDING[1], new String[] { "P01", "C02", "Grandchild", "true", "true", "" });
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        long template = QueryServiceHelper.queryOne("bcm_papertemplate", "id", new QFilter("number", "=", "T01").toArray()).getLong("id");
        host.run("close", "close", "use bcm_apphome");
        generateSheet(modelId, "f7 invsheettemplate " + template, "click btn_ok", "use bcm_invlimsheetlist", "dblclick 0", "tab reporttab");
        String shareholder = host.run("spread report selectedSpread sel=0,1", "spread report f7Click r=0 c=1").getFormId();
        String investee = host.run("close", "use bcm_invlimsheet", "spread report selectedSpread sel=1,1", "spread report f7Click r=1 c=1").getFormId();
        assertEquals(host.printed(), "bcm_ltreerlist bcm_singlemember_rate", shareholder + " " + investee);
    }

    /** The first relation's formulas float to the relations after it; a cell with a formula of its own keeps it (floatSheetFormula). */
    @Test
    public void firstRelationFormulasFloatToTheOthers() {
        SpreadManager sheet = new SpreadManager("T01", null);
        Sheet page = sheet.getBook().getSheet(0);
        page.putUserObject("startRow", 0);
        page.putUserObject("startCol", 0);
        page.getCell(3, 0).setUserObject("id", 101L);
        page.getCell(3, 1).setFormula("=1+1");
        page.getCell(3, 3).setFormula("=5");
        new InvestSpreadFormulaHandler(new InvestFormulaContext(1L, 2L, 3L, 4L)).floatSheetFormula(sheet, 5L, "1", 3);
        assertEquals("=1+1", page.getCell(3, 2).getFormula());
        assertEquals("=5", page.getCell(3, 3).getFormula());
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }
}
