package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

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

    /** CM005 opens on its business-type page from the settings list: a save with no type chosen is refused, one with a type kept. */
    @Test
    public void adjustmentBusinessTypesSaveWithOneChosen() {
        long modelId = CslSchemeJobTest.newModel(host, "MC04");
        setting(modelId, "CM005", "Types");
        AbstractFormView page = host.run("open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter",
                "link number 0", "op save");
        assertEquals("bcm_adjustbiztypeconfig", page.getFormId());
        assertTrue(page.getMessages().toString(), page.getMessages().toString().contains("请至少选中一项。"));
        host.run("set isshow true 0", "op save");
        assertTrue(BusinessDataServiceHelper.loadSingle("bcm_adjustbiztypeconfig", "entryentity.isshow",
                new QFilter("model", "=", modelId).and("number", "=", "CM005").toArray()).getDynamicObjectCollection("entryentity").get(0).getBoolean("isshow"));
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

    /** The setting (number, name) of the model, off, saved on its page. */
    private void setting(long modelId, String number, String name) {
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number " + number, "set name " + name,
                "set config \"0\"", "op save", "close");
    }
}
