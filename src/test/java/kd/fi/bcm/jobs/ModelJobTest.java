package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.ModelExistServerPlugin;

/**
 * Model (consolidation system) jobs: a model made through its form and listed, clearing a model's cache, and the
 * "does the model exist" web API.
 */
public class ModelJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * ModelList (bcm_modellist) opens ModelEdit (bcm_model) for a new model; its save creates the preset
     * dimensions with their root members and the creator as the model's administrator; the list shows the model,
     * and the check template list opens on it.
     */
    @Test
    public void aModelCreatedThroughItsFormIsListed() {
        BaseShowParameter source = new BaseShowParameter();
        source.setFormId("bcm_datasourceedit");
        host.current().showForm(source);
        host.run("use bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        host.run("open bcm_modellist", "item toolbarap tblnew");
        AbstractFormView edit = host.run("set shownumber M001", "set number M001", "set name Group", "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(edit).toString());
        AbstractFormView view = host.run("print");
        assertEquals(host.printed(), "bcm_modelview", view.getFormId());
        host.run("close", "print");
        long created = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        assertTrue(host.printed(), host.printed().contains("] " + created + " M001 Group"));

        QFilter ofModel = new QFilter("model", "=", created);
        assertEquals(13, QueryServiceHelper.query("bcm_dimension", "id", ofModel.toArray()).size());
        assertTrue(QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{ofModel, new QFilter("number", "=", "Entity")}));
        assertTrue(QueryServiceHelper.exists("bcm_modelperm", new QFilter[]{ofModel}));

        // a list that stopped at opening (no model permission answer) opens; the model picked there is kept
        // (the user's selection) and the list opens on it again
        AbstractFormView checkTemplates = host.run("open bcm_checktmpllist", "set model " + created, "close", "open bcm_checktmpllist");
        assertEquals(host.printed(), "[]", JobHost.errors(checkTemplates).toString());
        assertEquals(created, ((DynamicObject) checkTemplates.getModel().getValue("model")).getLong("id"));
    }

    /** RemoveModelCachePlugin (bcm_removemodelcache): a known model number clears, an unknown one is refused. */
    @Test
    public void removeModelCacheFindsTheModelByItsNumber() {
        host.newModel();
        AbstractFormView page = host.run("open bcm_removemodelcache", "set number NOPE", "click btn_ok");
        assertEquals("bcm_removemodelcache", page.getFormId());
        host.run("set number M001", "click btn_ok");
        assertEquals("[]", JobHost.errors(page).toString());
        List<String> messages = page.getMessages();
        assertEquals(host.printed(), 2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("[tip] "));
        assertTrue(messages.get(1), messages.get(1).startsWith("[success] "));
    }

    /** ModelExistServerPlugin: the web API answers with the id of the model of that number, name and type. */
    @Test
    public void modelExistApiReturnsTheModelId() {
        long modelId = host.newModel(); // the model form's report type is 1 by default
        Map<String, Object> params = new HashMap<>();
        params.put("number", "M001");
        params.put("name", "Group");
        params.put("reportType", "1");
        ApiResult found = new ModelExistServerPlugin().doCustomService(params);
        assertTrue(found.getSuccess());
        assertEquals("[{id=" + modelId + "}]", String.valueOf(found.getData()));

        params.put("reportType", "3");
        assertEquals("CM or RPT.", new ModelExistServerPlugin().doCustomService(params).getMessage());
    }
}
