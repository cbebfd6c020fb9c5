package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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

    /**
     * The model list (bcm_modelpermlist): a model deleted there (tbldel, confirmed: modeldel) is gone with its dimensions and
     * its row; a model removed there is listed on the removal list (bcm_modelremoval_list), restored from it (marked, then
     * confirmed on its second list) back to the model list, and removed again, deleted from it.
     */
    @Test
    public void modelsDeletedFromTheListAndRestoredOrDeletedFromTheRemovalList() {
        long kept = host.newModel();
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Second", "op save", "close",
                "item toolbarap tblnew", "set shownumber M003", "set number M003", "set name Third", "op save", "close", "close");
        long deleted = modelId("M002");
        long removed = modelId("M003");
        AbstractFormView list = host.run("open bcm_modelpermlist", "select 1", "item toolbarap tbldel", "confirm yes");
        assertTrue(host.printed(), list.getMessages().contains("[success] 删除成功。"));
        assertEquals(null, QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("id", "=", deleted).toArray()));
        assertEquals(0, QueryServiceHelper.query("bcm_dimension", "id", new QFilter("model", "=", deleted).toArray()).size());
        assertEquals(2, listed(list).size());

        host.run("select 1", "item toolbarap modelremoval");
        assertEquals(java.util.Collections.singletonList(kept), listedModels(list));
        AbstractFormView removal = host.run("item toolbarap predelmodel", "select 0", "click restore", "click btnnext", "select billlistap2 0", "click btnok");
        assertTrue(host.printed(), removal.getMessages().contains("[success] 操作完成。"));
        host.run("use bcm_modelpermlist", "item toolbarap refresh");
        assertEquals(Arrays.asList(kept, removed), listedModels(list));

        host.run("select 1", "item toolbarap modelremoval", "item toolbarap predelmodel", "select 0", "click delete", "click btnnext",
                "select billlistap2 0", "click btnok");
        assertEquals(null, QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("id", "=", removed).toArray()));
        assertEquals(0, QueryServiceHelper.query("bcm_dimension", "id", new QFilter("model", "=", removed).toArray()).size());
        host.run("use bcm_modelpermlist", "item toolbarap refresh");
        assertEquals(java.util.Collections.singletonList(kept), listedModels(list));
    }

    /**
     * A model the delete refuses (a report saved on the report page is recorded for it) keeps its upgrade history: the status rows
     * of its upgrade run (bcm_upgradelog from bcm_upgrademanage) and its upgrade content entry (CM006 switched on); once its
     * report records are cleared (bcm_dataclear) the delete goes through and takes them with the model.
     */
    @Test
    public void aRefusedModelDeleteKeepsTheModelsUpgradeRows() {
        long modelId = ReportPageJobTest.reportModel(host);
        long templateId = ReportPageJobTest.laidOutTemplate(host, modelId, "BS01", "Balance", "", ReportPageJobTest.HEADERS, "EC");
        ReportPageJobTest.open(host, modelId, templateId, ReportProcessJobTest.id("bcm_scenemembertree", modelId, "ACT"),
                ReportProcessJobTest.id("bcm_periodmembertree", modelId, "M_M01"));
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,300", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use bcm_cslreportprocess",
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{}}}", "close");
        // an upgrade content as a release delivers it (no form of the application makes one)
        DynamicObject content = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_upgradecontent");
        content.set("delevertime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { content });
        host.run("use bcm_apphome", "open bcm_upgrademanage KEY_MODEL_ID=" + modelId, "item toolbarap bar_upgrade", "set enableyear FY2026", "click btn_start",
                "close", "close", "use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM006", "set name Dynamic",
                "set config \"1\"", "op save", "close");
        QFilter ofModel = new QFilter("model", "=", modelId);
        QFilter ofEntry = new QFilter("entryentity.model", "=", modelId);
        int statusRows = QueryServiceHelper.query("bcm_upgradestatus", "id", ofModel.toArray()).size();
        assertTrue(host.printed(), statusRows > 0 && QueryServiceHelper.exists("bcm_upgradecontent", ofEntry.toArray()));

        AbstractFormView list = host.run("use bcm_apphome", "open bcm_modelpermlist", "select 0", "item toolbarap tbldel", "confirm yes");
        assertTrue(host.printed(), list.getMessages().contains("[tip] “Group”已经存在报表记录，删除失败。"));
        assertEquals(statusRows, QueryServiceHelper.query("bcm_upgradestatus", "id", ofModel.toArray()).size());
        assertTrue(QueryServiceHelper.exists("bcm_upgradecontent", ofEntry.toArray()));

        host.run("use bcm_apphome", "open bcm_dataclear", "set model " + modelId, "click btn_confirm", "confirm yes", "close",
                "use bcm_modelpermlist", "select 0", "item toolbarap tbldel", "confirm yes");
        assertTrue(host.printed(), list.getMessages().contains("[success] 删除成功。"));
        assertEquals(0, QueryServiceHelper.query("bcm_upgradestatus", "id", ofModel.toArray()).size());
        assertTrue(!QueryServiceHelper.exists("bcm_upgradecontent", ofEntry.toArray()));
    }

    private static long modelId(String number) {
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", number).toArray()).getLong("id");
    }

    private static kd.bos.entity.datamodel.ListSelectedRowCollection listed(AbstractFormView list) {
        return ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection();
    }

    /** The models of the model list's rows (model permission rows), in their order. */
    private static List<Long> listedModels(AbstractFormView list) {
        List<Long> models = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : listed(list)) {
            models.add(QueryServiceHelper.queryOne("bcm_modelperm", "model.id", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray()).getLong("model.id"));
        }
        return models;
    }
}
