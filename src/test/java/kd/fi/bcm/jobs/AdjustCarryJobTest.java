package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * Begin-year carry: the confirm page (bcm_carryconfirm_multi, NewBeginYearCarryConfirmPlugin) that the
 * carry list (bcm_carrylist) opens for a chosen organisation and year copies the organisation's
 * balances of last year's last month into the first month.
 */
public class AdjustCarryJobTest {
    private static final String[] DIMS = {"Entity", "Account", "Period", "Year", "Scenario", "Currency"};
    private final JobHost host = new JobHost().signIn();
    private long modelId;
    private long orgId;

    @Before
    public void modelWithMonths() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group",
                "set isdetailtomonth true", "set presetyear 2", "op save", "close", "close");
        modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "node treeviewap 币种(C)",
                "item toolbarap baritemsysimp", "select 0", "click btnok", "close", "close");
        host.run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01", "set name VE01", "set islegalorgview true",
                "op save", "close");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "item toolbarap baritemaddsub", "set number E01", "set name Org1", "f7 currency 1", "op save", "close", "close");
        orgId = member("bcm_entitymembertree", "E01").getLong("id");
    }

    @After
    public void restore() {
        host.restore();
    }

    private DynamicObject member(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id, number", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /**
     * A script rule saved on the rule list's IRpt catalog and run from its page (bcm_bizruleexecuteform) on the organisation
     * in the scenario, year and period given: what its script saves is written to the cube.
     */
    static void runRule(JobHost host, String number, String script, long org, long scenario, long year, long period) {
        host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add", "set config_type \"1\"",
                "click btn_ok", "set number " + number, "set name " + number, "item toolbarap bar_save", "custom debugcontent return_script_data_save "
                + java.util.Base64.getEncoder().encodeToString(script.getBytes(java.nio.charset.StandardCharsets.UTF_8)), "item toolbarap bar_excute",
                "f7 entity " + org, "f7 scenario " + scenario, "f7 year " + year, "f7 period " + period, "click bar_ok", "close", "close", "close");
    }

    /**
     * The carry list (bcm_carrylist) on FY2027's first month and the organisation: its carry without an organisation's row
     * picked is refused; with the row picked its confirm page (bcm_carryconfirm_multi) copies the balance a business rule
     * wrote into December 2026 into January 2027, and the list shows the organisation carried.
     */
    @Test
    public void carryListCarriesTheBalanceARuleWroteIntoTheNextYear() {
        long scenario = member("bcm_scenemembertree", "MRpt").getLong("id");
        long year = member("bcm_fymembertree", "FY2026").getLong("id");
        long december = member("bcm_periodmembertree", "M_M12").getLong("id");
        // an IRpt rule in the organisation's own currency is refused by the run page; on EIRpt in EC it writes under CNY
        long ec = member("bcm_currencymembertree", "EC").getLong("id");
        java.util.List<String> tips = new java.util.ArrayList<>();
        for (String catalog : new String[] {"个别报表(IRpt)", "默认币报表(EIRpt)"}) {
            IFormView run = host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog " + catalog, "item toolbarap bar_add",
                    "set config_type \"1\"", "click btn_ok", "set number R" + catalog.length(), "set name R" + catalog.length(), "item toolbarap bar_save",
                    "custom debugcontent return_script_data_save " + java.util.Base64.getEncoder().encodeToString(
                            "save(\"A@1001\", 120);".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                    "item toolbarap bar_excute", "f7 entity " + orgId, "f7 scenario " + scenario, "f7 year " + year, "f7 period " + december,
                    "f7 currency " + ec, "click bar_ok");
            tips.add(String.valueOf(((kd.bos.form.AbstractFormView) run).getMessages()));
            host.run("close", "close", "close");
        }
        // the IRpt rule in the organisation's own currency is refused by the run page; the EIRpt one writes under CNY
        assertEquals(host.printed(), "[[tip] 折算币过程不允许在本位币币别上执行规则，请重新选择。], []", String.join(", ", tips));
        IFormView list = host.run("use bcm_apphome", "open bcm_carrylist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + scenario,
                "f7 year " + member("bcm_fymembertree", "FY2027").getLong("id"), "f7 period " + member("bcm_periodmembertree", "M_M01").getLong("id"),
                "node treeviewap " + orgId, "item toolbarap btn_carry");
        assertEquals(host.printed(), "[[error] BeginYearCarryListPlugin: KDBizException: 请选择需要年结的组织行。]", JobHost.errors(list).toString());
        host.run("row entryentity 0", "item toolbarap btn_carry", "row entryentity 0", "click btn_ok");
        // no further error: the list's close callback reads the carry record's organisation as a reference
        assertEquals(host.printed(), "[[error] BeginYearCarryListPlugin: KDBizException: 请选择需要年结的组织行。]", JobHost.errors(list).toString());
        assertEquals(host.printed(), "E01 1", list.getModel().getValue("orgnumber", 0) + " " + list.getModel().getValue("carrystatus", 0));

        // the rule's cell and the carried one, read by the model OLAP query API in the organisation's currency
        for (String slice : new String[] {"\"FY2026\"],\"Period\":[\"M_M12", "\"FY2027\"],\"Period\":[\"M_M01"}) {
            host.run("api kd.fi.bcm.formplugin.model.ModelOlapDataQueryPlugin {\"modelShowNumber\":\"M001\",\"modelName\":\"Group\",\"filter\":{\"Entity\":[\"E01\"],"
                    + "\"Scenario\":[\"MRpt\"],\"Year\":[" + slice + "\"],\"Currency\":[\"CNY\"],\"Account\":[\"*\"]}}");
        }
        String printed = host.printed();
        assertEquals(printed, true, printed.contains("\"data\":[\"E01|1001|M_M12|FY2026|MRpt|CNY|EIRpt|"));
        assertEquals(printed, true, printed.contains("\"data\":[\"E01|1001|M_M01|FY2027|MRpt|CNY|EIRpt|"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(DIMS);
        select.addMeasures("FMONEY");
        select.addFilter("Year", new String[] {"FY2027"});
        assertEquals(printed, "{E01|1001|M_M01|FY2027|MRpt|CNY=120}", OlapServiceHelper.queryData(select, "M001").toString());
    }

    /** The list's period continuation (AdjustOperTaskSchedulePlan, behind the licensed list) continues January's period-continued adjustment into February once, with its history. */
    @Test
    public void periodContinuationCarriesTheAdjustmentIntoTheNextMonthOnce() {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("model", modelId);
        adjust.set("scenario", member("bcm_scenemembertree", "MRpt").getLong("id"));
        adjust.set("year", member("bcm_fymembertree", "FY2026").getLong("id"));
        adjust.set("period", member("bcm_periodmembertree", "M_M01").getLong("id"));
        adjust.set("entity", orgId);
        adjust.set("number", "ADJ-001");
        adjust.set("journaltype", "1");
        adjust.set("status", "D");
        SaveServiceHelper.save(new DynamicObject[] {adjust});
        kd.fi.bcm.business.adjust.operation.AdjustOperationContext february = new kd.fi.bcm.business.adjust.operation.AdjustOperationContext(modelId,
                member("bcm_scenemembertree", "MRpt").getLong("id"), member("bcm_fymembertree", "FY2026").getLong("id"), member("bcm_periodmembertree", "M_M02").getLong("id"));
        for (int i = 0; i < 2; i++) {
            kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(february,
                    kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new java.util.HashSet<>(Collections.singleton(orgId)), new HashMap<>());
            kd.bos.threads.ThreadPool.awaitAll();
        }
        DynamicObject continued = QueryServiceHelper.queryOne("bcm_rptadjust", "id, status, extendfrom", new QFilter("period", "=", february.getPeriodId()).toArray());
        assertEquals(adjust.getLong("id"), continued.getLong("extendfrom"));
        assertEquals("B", continued.getString("status"));
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("model", "=", modelId).toArray()).size());
        assertEquals(adjust.getLong("id"), QueryServiceHelper.queryOne("bcm_adjustcontinuehis", "sourceadjust", new QFilter("adjust", "=", continued.getLong("id")).toArray()).getLong("sourceadjust"));
        // the list's continuation history (bcm_adjustcontinuehislist), opened as the list opens it on the selected adjustment, shows its source
        kd.bos.list.ListShowParameter history = new kd.bos.list.ListShowParameter();
        history.setFormId("bcm_adjustcontinuehislist");
        history.setCustomParam("asjustIds", Collections.singletonList(continued.getLong("id")));
        history.setCustomParam("KEY_MODEL_ID", modelId + "");
        host.current().showForm(history);
        kd.bos.list.BillList rows = (kd.bos.list.BillList) host.run("use bcm_adjustcontinuehislist").getControl("billlistap");
        assertEquals(host.printed(), 1, rows.getCurrentListAllRowCollection().size());
    }

    /** The carry setting (the list's btn_param opens bcm_carrymap): a month without last year's period is refused; two months carried from November are saved and read back. */
    @Test
    public void carrySettingSavesTheMonthsCarriedFrom() {
        long november = member("bcm_periodmembertree", "M_M11").getLong("id");
        IFormView setting = host.run("use bcm_apphome", "open bcm_carrylist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member("bcm_scenemembertree", "MRpt").getLong("id"),
                "f7 year " + member("bcm_fymembertree", "FY2027").getLong("id"), "item toolbarap btn_param", "use bcm_carrymap", "set lastperiod null 1", "item toolbarap baritesave save");
        assertEquals(host.printed(), "bcm_carrymap [[tip] 第2行上年期间不能为空。]", setting.getFormId() + " " + ((kd.bos.form.AbstractFormView) setting).getMessages());
        host.run("set lastperiod " + november + " 0", "set lastperiod " + november + " 1", "item toolbarap baritesave save");
        kd.bos.dataentity.entity.DynamicObjectCollection rows = QueryServiceHelper.query("bcm_carrymap", "entryentity.lastperiod lastperiod",
                new QFilter("model", "=", modelId).toArray(), "entryentity.seq");
        assertEquals(host.printed(), november + " " + november + " " + member("bcm_periodmembertree", "M_M12").getLong("id"),
                rows.get(0).getLong("lastperiod") + " " + rows.get(1).getLong("lastperiod") + " " + rows.get(2).getLong("lastperiod"));
        // a special row's dimension (bcm_carrydimsetting): neither organisation nor account is refused; the account 1001 picked comes back as its scope
        IFormView dims = host.run("newrow specialentry", "row specialentry 0", "click dimension", "use bcm_carrydimsetting", "click button_ok");
        assertEquals(host.printed(), "[[error] CarryDimSettingPlugin: KDBizException: 组织和科目不能同时为空。]", JobHost.errors(dims).toString());
        host.run("click account", "use bcm_mulmemberf7base_tem", "node membertreeap " + member("bcm_accountmembertree", "1001").getLong("id"), "click addoneb", "click btnok",
                "use bcm_carrydimsetting", "click button_ok", "use bcm_carrymap", "f7 beforeperiod " + member("bcm_periodmembertree", "M_M01").getLong("id") + " 0",
                "f7 sourceperiod " + member("bcm_periodmembertree", "M_M12").getLong("id") + " 0", "item toolbarap baritesave save");
        assertEquals(host.printed(), "科目:1001 Cash; ", QueryServiceHelper.queryOne("bcm_carrymap", "specialentry.dimension dimension", new QFilter("model", "=", modelId).toArray()).getString("dimension"));
    }

    /**
     * The report page's begin-year carry (btn_ybcarried) on a FY2027 task, reached from My tasks, opens its confirm page
     * (bcm_carryconfirm, BeginYearCarryConfirmPlugin): without last year's period it is refused; with December it copies the
     * balances of the accounts its template pairs with the change type BFLY (1001, 1002) into the task's March.
     */
    @Test
    public void reportCarryConfirmCarriesTheTemplatesBflyAccounts() {
        long scenario = member("bcm_scenemembertree", "MRpt").getLong("id");
        long fy2027 = member("bcm_fymembertree", "FY2027").getLong("id");
        long december = member("bcm_periodmembertree", "M_M12").getLong("id");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "close");
        host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 默认币报表(EIRpt)", "item toolbarap bar_add", "set config_type \"1\"",
                "click btn_ok", "set number R1", "set name R1", "item toolbarap bar_save", "custom debugcontent return_script_data_save "
                + java.util.Base64.getEncoder().encodeToString("save(\"A@1001\", 120); save(\"A@1002\", 58);".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                "item toolbarap bar_excute", "f7 entity " + orgId, "f7 scenario " + scenario, "f7 year " + member("bcm_fymembertree", "FY2026").getLong("id"),
                "f7 period " + december, "f7 currency " + member("bcm_currencymembertree", "EC").getLong("id"), "click bar_ok", "close", "close", "close");
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        // the template BS01: MRpt, M_M03 and FY2027 on its hidden panel, rows 1001 and 1002, the column BFLY
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "click btn_addnew", "set number C01",
                "set name Balance", "op save", "use bcm_templatelist", "node templatecatalog Balance", "item toolbarap btn_addcustomtemplate", "set number BS01",
                "set name BalanceSheet", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close",
                "use bcm_templatelist", "node templatecatalog Balance", "select 0", "dblclick 0", "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting", "op confirm",
                "custom pagepanel drop [\"pagepanel\",\"bcm_entitymembertree!entity!viewpanel\"]", "f7 bcm_icmembertree!internalcompany!viewpanel", "select 2",
                "click btnok");
        String[][] hidden = {{"scene", "scenario", "1"}, {"period", "period", "2"}, {"fy", "year", "3"}, {"currency", "currency", "1"}, {"process", "process", "2"},
                {"audittrial", "audittrail", "2"}, {"datasort", "datasort", "1"}, {"rule", "multigaap", "1"}, {"userdefined", "datatype", "0"}};
        for (String[] pick : hidden) {
            host.run("use bcm_template_dimsetting", "f7 bcm_" + pick[0] + "membertree!" + pick[1] + "!viewpanel", "row treeentryentity " + pick[2], "click btnok");
        }
        host.run("use bcm_template_dimsetting", "op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1",
                "item toolbarap btn_areasetting", "set area A1:B3", "item toolbarap btn_confirm", "op confirm");
        for (String cell : new String[] {"r=1 c=0", "r=2 c=0", "r=0 c=1"}) {
            // the picker's rows 2 and 3: 1001 and 1002 (below the preset ExchangeRate); row 13: the preset BFLY
            host.run("use bcm_multiviewtemplate", "spread template_spread f7Click " + cell,
                    "row treeentryentity " + (cell.startsWith("r=2") ? 3 : cell.startsWith("r=1") ? 2 : 13), "click btnok");
        }
        host.run("use bcm_multiviewtemplate", "tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet,
                "item toolbarap btn_save", "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close", "close");
        long templateId = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        // a task list on MRpt, FY2027 and M_M03 with a report task holding BS01, the template distributed to E01, the list to user 1
        host.run("use bcm_apphome", "open bcm_tasklist KEY_MODEL_ID=\"" + modelId + "\"", "click btn_addnew", "set scenario " + scenario, "set year " + fy2027,
                "set period " + member("bcm_periodmembertree", "M_M03").getLong("id"), "click confirm", "use bcm_tasklist", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number T01", "set name Balance", "set tasktype \"3\"", "f7 reporttemplates " + templateId, "op save", "close",
                "item toolbarap btn_temdistribute", "click selectorg", "node membertreeap " + orgId, "click addoneb", "click btnok", "use bcm_template_distribution",
                "row dentity 0", "node temcatalogtree " + templateId, "item toolbarap btn_distribute", "close");
        host.run("item toolbarap btn_userdistribute", "set taskcatalog "
                + QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("model", "=", modelId).toArray()).getLong("id"), "newrow userdisentry",
                "set etype bos_user 0", "set eusers 1 0", "op save", "close");
        IFormView confirm = host.run("open bcm_card_mytask", "click pendingnum", "tab reporttab", "item toolbarap btn_ybcarried");
        assertEquals(host.printed(), "bcm_carryconfirm", confirm.getFormId());
        host.run("set lastperiod null 0", "click btn_ok");
        assertEquals(host.printed(), "[[error] BeginYearCarryConfirmPlugin: KDBizException: 请先填写上年期间。]", JobHost.errors(confirm).toString());
        host.run("set lastperiod " + december + " 0", "set radiogroupfield \"1\"", "click btn_ok");
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(DIMS);
        select.addMeasures("FMONEY");
        select.addFilter("Year", new String[] {"FY2027"});
        assertEquals(host.printed(), "{E01|1001|M_M03|FY2027|MRpt|CNY=120, E01|1002|M_M03|FY2027|MRpt|CNY=58}",
                new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "M001")).toString());
    }
}
