package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InnerTradeJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * An inner-trade template made through the paper template list: its base page, its data model page (the field
     * area laid out from the data model's fields at the selected cell) and its save, with the seller and buyer headers
     * named on the style tab.
     */
    @Test
    public void templateSavedThroughItsForms() {
        long modelId = host.newModel();
        long dataModel = tradeDataModel(modelId);
        newTemplate(modelId, dataModel);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "number,usage,mergenode,data,status",
                new QFilter("model", "=", modelId).toArray());
        assertEquals("T01 1 " + dataModel + " 1", template.getString("number") + " " + template.getString("usage") + " "
                + template.getLong("mergenode") + " " + template.getString("status"));
        assertTrue(template.getString("data") != null);
    }

    /** Lays out and saves the inner-trade template T01 (usage 1, one data model) through the template forms. */
    private void newTemplate(long modelId, long dataModel) {
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "Scenario"), "node templatecatalog 内部交易模板",
                "item toolbarap btn_addtemplate", "set number T01", "set name Intr", "set usage 1", "op confirm", "close",
                "spread internaltransaction selectedSpread sel=1,0", "item toolbarap btn_filed_area", "f7 mergenode " + dataModel,
                "click btn_save", "use bcm_papertemplateedit", "click tabview tab_style",
                "spread internaltransaction updateCellValue cell=1,0,本方组织", "spread internaltransaction updateCellValue cell=1,1,往来组织",
                "item toolbarap btn_save", "spread internaltransaction invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        assertTrue(host.printed(), host.messages().contains("[success] 保存成功。"));
    }

    /**
     * (No form here makes an extension dimension on a new model, nor lists its fields for a data model: they are
     * saved as the dimension manager and the data model page save them.)
     * An extended dimension of the model with a transaction group, its business type and amount fields, and a data
     * model of the group over them with the organisation and its counterparty as its dimensions.
     */
    private static long tradeDataModel(long modelId) {
        DynamicObject dim = save("bcm_dimension_ext", modelId, "ExtendDim", "拓展维");
        DynamicObject group = save("bcm_structofextend", modelId, "IG", "内部交易");
        group.set("level", 2);
        group.set("grouptype", "1");
        group.set("dimension", dim.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] { group });
        DynamicObject type = field(modelId, group, "INTR_001", "业务类型", "3", "textext1");
        DynamicObject amount = field(modelId, group, "INTR_AMT", "金额", "1", "numext1");
        DynamicObject extModel = save("bcm_extendsmodel", modelId, "DM01", "交易数据");
        extModel.set("extendsgroup", group.getLong("id"));
        extModel.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { extModel });
        int seq = 1;
        for (String dimension : new String[] { "Entity", "InternalCompany" }) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
            row.set("extmodelid", extModel.getLong("id"));
            row.set("dimension", QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] { new QFilter("model", "=", modelId),
                    new QFilter("number", "=", dimension) }).getLong("id"));
            row.set("sequence", seq++);
            row.set("uniquecheck", true);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        for (DynamicObject field : new DynamicObject[] { type, amount }) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
            row.set("extmodelid", extModel.getLong("id"));
            row.set("extfield", field.getLong("id"));
            row.set("sequence", seq++);
            row.set("uniquecheck", field == type);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        return extModel.getLong("id");
    }

    private static DynamicObject field(long modelId, DynamicObject group, String number, String name, String dataType, String mapped) {
        DynamicObject field = save("bcm_structofextend", modelId, number, name);
        field.set("level", 3);
        field.set("parent", group.getLong("id"));
        field.set("datatype", dataType);
        field.set("mapped", mapped);
        SaveServiceHelper.save(new DynamicObject[] { field });
        return field;
    }

    private static DynamicObject save(String entity, long modelId, String number, String name) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("model", modelId);
        o.set("number", number);
        o.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", number) }).getLong("id");
    }
}
