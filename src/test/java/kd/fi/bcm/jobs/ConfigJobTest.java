package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.LocalLogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/** Configuration: editing a setting (bcm_configsetting, ConfigEditPlugin) and deleting one from the settings list (BgConfigListPlugin). */
public class ConfigJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The selected setting is deleted and the deletion is logged against its model. */
    @Test
    public void deletingASettingRemovesItAndLogsIt() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MC01");
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject keep = setting(model, "CM001", "Keep");
        DynamicObject drop = setting(model, "CM005", "Drop");
        int logged = ((LocalLogService) ServiceFactory.getService(ILogService.class)).getEntries().size();

        AbstractFormView list = host.run("list bcm_configsetting bcm_bgconfiglist", "select 1", "op delete");
        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());

        assertFalse(QueryServiceHelper.exists("bcm_configsetting", new QFilter[] { new QFilter("id", "=", drop.getPkValue()) }));
        assertTrue(QueryServiceHelper.exists("bcm_configsetting", new QFilter[] { new QFilter("id", "=", keep.getPkValue()) }));
        List<AppLogInfo> logs = ((LocalLogService) ServiceFactory.getService(ILogService.class)).getEntries();
        assertEquals(logged + 1, logs.size());
        assertTrue(logs.get(logs.size() - 1).getOpDescription(), logs.get(logs.size() - 1).getOpDescription().contains("CM005"));
    }

    /** A stored setting switched on and saved keeps the value; a new row of a number the model has is refused. */
    @Test
    public void editingASettingSavesItAndARepeatedNumberIsRefused() {
        long modelId = CslSchemeJobTest.newModel(host, "MC02");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        DynamicObject param = setting(model, "CM005", "Param");
        AbstractFormView edit = host.run("bill bcm_configsetting " + param.getPkValue(), "set config \"1\"", "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(edit).toString());
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config",
                new QFilter[] { new QFilter("id", "=", param.getPkValue()) }).getString("config"));
        assertTrue(ConfigServiceHelper.getBoolParam(modelId, "CM005"));

        AbstractFormView added = host.run("close", "open bcm_configsetting", "set model " + modelId, "set number CM005",
                "set config \"0\"", "op save");
        assertTrue(added.getMessages().toString(), added.getMessages().contains("[tip] 体系对应的参数编码已存在。"));
        assertEquals(1, QueryServiceHelper.query("bcm_configsetting", "id", new QFilter[] { new QFilter("number", "=", "CM005") }).size());
    }

    private static DynamicObject setting(DynamicObject model, String number, String name) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        s.set("model", model);
        s.set("number", number);
        s.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] { s });
        return s;
    }
}
