package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.LocalLogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.log.DebugServiceHelper;

/** Configuration: editing a setting (bcm_configsetting, ConfigEditPlugin), on its own page from the settings list (ConfigListPlugin), and deleting one from the settings list (BgConfigListPlugin). */
public class ConfigJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The selected setting is deleted, the deletion is logged against its model and the list shows the other one alone. */
    @Test
    public void deletingASettingRemovesItAndLogsIt() {
        long modelId = CslSchemeJobTest.newModel(host, "MC01");
        setting(modelId, "CM001", "Keep");
        setting(modelId, "CM005", "Drop");
        int logged = ((LocalLogService) ServiceFactory.getService(ILogService.class)).getEntries().size();

        AbstractFormView list = host.run("list bcm_configsetting bcm_bgconfiglist", "select 1", "op delete");
        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());

        assertFalse(QueryServiceHelper.exists("bcm_configsetting", new QFilter[] { new QFilter("number", "=", "CM005") }));
        assertEquals("[CM001]", ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(row -> row.getNumber()).collect(java.util.stream.Collectors.toList()).toString());
        List<AppLogInfo> logs = ((LocalLogService) ServiceFactory.getService(ILogService.class)).getEntries();
        assertEquals(logged + 1, logs.size());
        assertTrue(logs.get(logs.size() - 1).getOpDescription(), logs.get(logs.size() - 1).getOpDescription().contains("CM005"));
    }

    /** A setting opened from the list by a double click, switched on and saved, keeps the value; a new row of a number the model has is refused. */
    @Test
    public void editingASettingSavesItAndARepeatedNumberIsRefused() {
        long modelId = CslSchemeJobTest.newModel(host, "MC02");
        setting(modelId, "CM015", "Param");
        AbstractFormView edit = host.run("list bcm_configsetting bcm_bgconfiglist", "dblclick 0", "set config \"1\"", "op save");
        assertEquals(host.printed(), "bcm_configsetting []", edit.getFormId() + " " + JobHost.errors(edit));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config",
                new QFilter[] { new QFilter("number", "=", "CM015") }).getString("config"));
        assertTrue(ConfigServiceHelper.getBoolParam(modelId, "CM015"));

        AbstractFormView added = host.run("close", "open bcm_configsetting", "set model " + modelId, "set number CM015",
                "set config \"0\"", "op save");
        assertTrue(added.getMessages().toString(), added.getMessages().contains("[tip] 体系对应的参数编码已存在。"));
        assertEquals(1, QueryServiceHelper.query("bcm_configsetting", "id", new QFilter[] { new QFilter("number", "=", "CM015") }).size());
    }

    /**
     * Each setting with a page of its own opens on it from its row of the settings list (bcm_configsettinglist) and
     * saves what the page keeps in the setting's json; CM044's row without a scenario is refused and nothing saved.
     */
    @Test
    public void settingsOpenOnTheirOwnPagesFromTheListAndSave() {
        long modelId = CslSchemeJobTest.newModel(host, "MC03");
        for (String number : new String[] { "CM030", "CM044", "CM045", "CM052", "isSupportNewMytemplate" }) {
            setting(modelId, number, "Param");
        }
        host.run("open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter");
        String[][] pages = { { "0", "bcm_configsetting_cm030", "set shownoleafnode true", "1" }, { "3", "bcm_configsetting_cm052",
                "set config_num 3", "{\"config_num\":3}" }, { "2", "bcm_childconfig", "set isshow false 0", null },
                { "4", "bcm_configsetting_mytemplate", "set self true", "{\"self\":true}" } };
        for (String[] page : pages) { // the list as first shown: CM030, CM044, CM045, CM052, isSupportNewMytemplate
            AbstractFormView edit = host.run("use bcm_configsettinglist", "link number " + page[0], page[2], "op save");
            assertEquals(host.printed(), page[1] + " []", edit.getFormId() + " " + JobHost.errors(edit));
            assertEquals(page[3], edit.getModel().getValue("json"));
        }
        assertFalse(ConfigServiceHelper.getBoolChildParam(modelId, "CM045", "bottomrefresh"));
        AbstractFormView cm044 = host.run("use bcm_configsettinglist", "link number 1", "click addrow", "op save");
        assertTrue(cm044.getMessages().toString(), cm044.getMessages().toString().contains("第 1 行情景不能为空。"));
        assertTrue(BusinessDataServiceHelper.loadSingle("bcm_configsetting", "entryentity", new QFilter[] { new QFilter("number", "=", "CM044") })
                .getDynamicObjectCollection("entryentity").isEmpty());
    }

    /**
     * CM005 opens on its business-type page from the settings list: a save with no type chosen is refused; rows 3 and 5 ticked and
     * renamed are saved, and the page reopened from the list lists every type with them.
     */
    @Test
    public void adjustmentBusinessTypesSaveWithOneChosen() {
        long modelId = CslSchemeJobTest.newModel(host, "MC04");
        setting(modelId, "CM005", "Types");
        AbstractFormView page = host.run("open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter",
                "link number 0", "op save");
        assertEquals("bcm_adjustbiztypeconfig", page.getFormId());
        assertTrue(page.getMessages().toString(), page.getMessages().toString().contains("请至少选中一项。"));
        page = host.run("set isshow true 2", "set showname Contribution 2", "set isshow true 4", "set showname EICA-Offset 4", "op save",
                "close", "link number 0");
        StringBuilder shown = new StringBuilder();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            shown.append(row.getBoolean("isshow") ? row.getString("showname") + ";" : "");
        }
        assertEquals(host.printed(), "8 Contribution;EICA-Offset;", page.getModel().getEntryRowCount("entryentity") + " " + shown);
    }

    /** CM003 opens from its row of the settings list on the page of its items; investment auto-creation switched off is kept on reopen. */
    @Test
    public void investmentAutoCreationSwitchedOffOnCm003sPage() {
        long modelId = CslSchemeJobTest.newModel(host, "MC06");
        setting(modelId, "CM003", "Param");
        AbstractFormView page = host.run("open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter",
                "link number 0", "set isshow false 4", "op save", "close", "link number 0");
        DynamicObject item = page.getModel().getEntryEntity("entryentity").get(4);
        assertEquals(host.printed(), "bcm_childconfig invautocreate false", page.getFormId() + " " + item.getString("businesstypevalue") + " " + item.getBoolean("isshow"));
    }

    /**
     * The pages reopened from the settings list show what was saved: CM041 with one colour picked (the others left empty), CM044's
     * and CM056's rows (kept in the setting's json) once each, and these save again unchanged.
     */
    @Test
    public void pagesReopenedShowWhatWasSaved() {
        // a model detailing to quarters: ACT reports on the year total and Q_Q4, which CM056's exchange period picker offers
        host.run("open bcm_datasourceedit", "set number DSMC07", "set name Cube", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber MC07", "set number MC07", "set name Group", "set reporttype 1",
                "set isdetailtoqrt true", "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "MC07").toArray()).getLong("id");
        String total = member(modelId, "bcm_periodmembertree", "M_YearTotal");
        String quarter = member(modelId, "bcm_periodmembertree", "Q_Q4");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "f7 sceneperiod " + total + "," + quarter, "op save", "close", "close");
        String act = member(modelId, "bcm_scenemembertree", "ACT");
        for (String number : new String[] { "CM041", "CM044", "CM056" }) {
            setting(modelId, number, "Param");
        }
        AbstractFormView colours = host.run("open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter",
                "link number 0", "custom colorpick1 colorchange {\"color\":\"#ff0000\"}", "op save", "close", "link number 1");
        assertEquals(host.printed(), "[] #ff0000 ", JobHost.errors(colours) + " " + colours.getModel().getValue("color1") + " " + colours.getModel().getValue("color2"));
        host.run("close", "link number 2", "click addrow", "f7 scene " + act + " 0", "op save", "close", "link number 3", "set config \"1\"",
                "item advcontoolbarap add", "f7 applyscenario " + act + " 0", "f7 currentperiod " + total + " 0",
                "f7 exchangeperiod " + quarter + " 0", "op save", "close");
        for (String row : new String[] { "2", "3" }) { // the list now shows CM018 first, which opening a setting's own page adds
            AbstractFormView page = host.run("use bcm_configsettinglist", "link number " + row, "op save");
            assertEquals(host.printed(), "1 []", page.getModel().getEntryRowCount("entryentity") + " " + page.getMessages());
            host.run("close");
        }
    }

    /** The debug switches open from a template's sheet (its F10 key): a cache clear without a cache type is refused; the log switch is saved. */
    @Test
    public void debugSwitchesSavedFromTheTemplateSheet() {
        long modelId = CslSchemeJobTest.newModel(host, "MC05");
        TemplateJobTest.newTemplateSheet(host, modelId, "T01", "Sheet");
        AbstractFormView page = host.run("spread template_spread invokePluginMethod invokemethod=showDebugSwitcher", "click btn_localcache");
        assertEquals("bcm_debugsetting", page.getFormId());
        assertTrue(page.getMessages().toString(), page.getMessages().toString().contains("缓存类型不能为空"));
        try {
            host.run("set log_switcher true", "item toolbarap confirm");
            assertTrue(DebugServiceHelper.getDebugSwitcher().isDebug_Log());
        } finally {
            DebugServiceHelper.saveDebugSwitcher(null);
        }
    }

    /**
     * The formula debug page (F11 of a template's sheet) has a typed formula calculated by the app's calculation service on
     * its model, year and period from the stored cells: G51's accounts that a rule wrote in M_M01, none in M_M02.
     */
    @Test
    public void formulaDebugCalculatesFromTheStoredCells() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001', 50); save('A@1002', 20);");
        host.run("use bcm_apphome");
        TemplateJobTest.newTemplateSheet(host, modelId, "T01", "Sheet");
        AbstractFormView page = host.run("spread template_spread invokePluginMethod invokemethod=showCalcFormulaDebug", "set model " + modelId,
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "set formulas V(\"E.G51\",\"A.1001\")*2-V(\"A.1002\")", "click btn_calc");
        assertEquals(host.printed(), "80", page.getModel().getValue("txt_result"));
        host.run("set period " + member(modelId, "bcm_periodmembertree", "M_M02"), "click btn_calc");
        assertEquals(host.printed(), "0", page.getModel().getValue("txt_result"));
    }

    /** The id of the model's member of that number. */
    private static String member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getString("id");
    }

    /** The setting (number, name) of the model, off, saved on its page. */
    private void setting(long modelId, String number, String name) {
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number " + number, "set name " + name,
                "set config \"0\"", "op save", "close");
    }
}
