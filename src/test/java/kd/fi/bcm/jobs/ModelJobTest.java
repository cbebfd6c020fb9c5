package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.AbstractFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.model.ModelExistServerPlugin;

/** Model (consolidation system) jobs: clearing a model's cache, and the "does the model exist" web API. */
public class ModelJobTest {
    private JobHost host;
    private Object modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MX01");
        model.set("shownumber", "MX01");
        model.set("name", "Group consolidation");
        model.set("reporttype", "1");
        SaveServiceHelper.save(new DynamicObject[] { model });
        modelId = model.getPkValue();
    }

    @After
    public void restore() {
        host.restore();
    }

    /** RemoveModelCachePlugin (bcm_removemodelcache): a known model number clears, an unknown one is refused. */
    @Test
    public void removeModelCacheFindsTheModelByItsNumber() {
        AbstractFormView page = host.run("open bcm_removemodelcache", "set number NOPE", "click btn_ok");
        assertEquals("bcm_removemodelcache", page.getFormId());
        host.run("set number MX01", "click btn_ok");
        assertEquals("[]", JobHost.errors(page).toString());
        List<String> messages = page.getMessages();
        assertEquals(host.printed(), 2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("[tip] "));
        assertTrue(messages.get(1), messages.get(1).startsWith("[success] "));
    }

    /** ModelExistServerPlugin: the web API answers with the id of the model of that number, name and type. */
    @Test
    public void modelExistApiReturnsTheModelId() {
        Map<String, Object> params = new HashMap<>();
        params.put("number", "MX01");
        params.put("name", "Group consolidation");
        params.put("reportType", "1");
        ApiResult found = new ModelExistServerPlugin().doCustomService(params);
        assertTrue(found.getSuccess());
        assertEquals("[{id=" + modelId + "}]", String.valueOf(found.getData()));

        params.put("reportType", "3");
        assertEquals("CM or RPT.", new ModelExistServerPlugin().doCustomService(params).getMessage());
    }
}
