/*
 * Edits two AI mapping options, distance and algorithms, each stored as a bcm_aimappingsetting row
 * keyed by scheme, model and option id. When the form opens, it shows the scheme's number and name
 * and fills each field from its stored row. The save button writes both options back, updating
 * rows that exist and creating the missing ones, then writes a log entry and closes the form. Both
 * steps read the custom parameters schemeId and KEY_MODEL_ID from the caller.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;

public class ISSchemeAiMappingPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object schemeId = parameter.getCustomParam("schemeId");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "name,number");
        this.getModel().setValue("schemenumber", scheme.getString("number"));
        this.getModel().setValue("schemename", scheme.getString("name"));
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        Object modelId = parameter.getCustomParam("KEY_MODEL_ID");
        // KEY_MODEL_ID is parsed through toString, so it may arrive either as a number or as its
        // decimal text.
        QFilter modelFilter = new QFilter("model", "=", Long.parseLong(modelId.toString()));
        DynamicObjectCollection aiSettings = QueryServiceHelper.query("bcm_aimappingsetting", "optionid,value", new
                QFilter[]{schemeFilter, modelFilter});
        // Settings are read for this scheme and model, then matched to fields by option id.
        if (aiSettings.size() > 0) {
            // An option with no stored row leaves its field at the form's default value.
            for (DynamicObject aiSetting : aiSettings) {
                if (SchemeDimHelper.getMappingOptionId("bcm_distance") == aiSetting.getLong("optionid")) {
                    this.getModel().setValue("distance", aiSetting.getString("value"));
                }
                if (SchemeDimHelper.getMappingOptionId("bcm_algorithms") == aiSetting.getLong("optionid")) {
                    this.getModel().setValue("algorithms", aiSetting.getString("value"));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only btn_save is handled; other clicks go to the base class alone.
        switch (key) {
            case "btn_save":
                saveAction();
                break;
        }
    }

    /**
     * Both options go through the same steps. The code looks up the row for scheme, model and
     * option id. If the row exists and its value differs, it sets the new value, modifier and
     * time. If the row is absent, it builds a new one with creator, modifier, scheme and model.
     * Only changed or new rows are collected, so one save covers zero, one or two records.
     */
    private void saveAction() {
        String distance = (String) this.getModel().getValue("distance");
        String algorithms = (String) this.getModel().getValue("algorithms");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object schemeId = parameter.getCustomParam("schemeId");
        Object modelId = parameter.getCustomParam("KEY_MODEL_ID");
        QFilter schemeQFilter = new QFilter("scheme", "=", Long.parseLong(schemeId.toString()));
        QFilter modelQFilter = new QFilter("model", "=", Long.parseLong(modelId.toString()));

        QFilter OptionQFilter = new QFilter("optionid", "=", SchemeDimHelper.getMappingOptionId("bcm_distance"));

        // Sized 2 because at most one row per option is added.
        List<DynamicObject> aiMappingList=new ArrayList<DynamicObject>(2);
        if (QueryServiceHelper.exists("bcm_aimappingsetting", new QFilter[]{schemeQFilter, modelQFilter,
                OptionQFilter})) {
            // The select list is every field name of bcm_aimappingsetting joined with commas, so
            // the loaded object holds all of its fields when it is saved.
            DynamicObject aiMapping = BusinessDataServiceHelper.loadSingle("bcm_aimappingsetting", String.join(",",
                            EntityMetadataCache.getDataEntityType("bcm_aimappingsetting").getAllFields().keySet())
                    , new QFilter[]{schemeQFilter, modelQFilter, OptionQFilter});
            String value = aiMapping.getString("value");
            // An unchanged value adds nothing, so the modifier and modify time keep their old
            // values.
            if (!value.equals(distance)) {
                aiMapping.set("value", distance);
                String userId = RequestContext.get().getUserId();
                Date currentTime = new Date();
                aiMapping.set("modifierid", Long.parseLong(userId));
                aiMapping.set("modifytime", currentTime);
                aiMappingList.add(aiMapping);
            }
        } else {
            // A new row gets the same user and time as both creator and modifier.
            DynamicObject aiMapping = BusinessDataServiceHelper.newDynamicObject("bcm_aimappingsetting");
            aiMapping.set("optionid", SchemeDimHelper.getMappingOptionId("bcm_distance"));
            aiMapping.set("value", distance);
            String userId = RequestContext.get().getUserId();
            Date currentTime = new Date();
            aiMapping.set("createrid", Long.parseLong(userId));
            aiMapping.set("createtime", currentTime);
            aiMapping.set("modifierid", Long.parseLong(userId));
            aiMapping.set("modifytime", currentTime);
            aiMapping.set("scheme", schemeId);
            aiMapping.set("model", modelId);
            aiMappingList.add(aiMapping);
        }

        // This is the same lookup as for distance, using the algorithms option id instead.
        QFilter AlgorithmsQFilter = new QFilter("optionid", "=", SchemeDimHelper.getMappingOptionId
                ("bcm_algorithms"));
        if (QueryServiceHelper.exists("bcm_aimappingsetting", new QFilter[]{schemeQFilter, modelQFilter,
                AlgorithmsQFilter})) {
            DynamicObject aiMapping = BusinessDataServiceHelper.loadSingle("bcm_aimappingsetting", String.join(",",
                            EntityMetadataCache.getDataEntityType("bcm_aimappingsetting").getAllFields().keySet())
                    , new QFilter[]{schemeQFilter, modelQFilter, AlgorithmsQFilter});
            String value = aiMapping.getString("value");
            if (!value.equals(algorithms)) {
                aiMapping.set("value", algorithms);
                String userId = RequestContext.get().getUserId();
                Date currentTime = new Date();
                aiMapping.set("modifierid", Long.parseLong(userId));
                aiMapping.set("modifytime", currentTime);
                aiMappingList.add(aiMapping);
            }
        } else {
            DynamicObject aiMapping = BusinessDataServiceHelper.newDynamicObject("bcm_aimappingsetting");
            aiMapping.set("optionid", SchemeDimHelper.getMappingOptionId("bcm_algorithms"));
            aiMapping.set("value", algorithms);
            String userId = RequestContext.get().getUserId();
            Date currentTime = new Date();
            aiMapping.set("createrid", Long.parseLong(userId));
            aiMapping.set("createtime", currentTime);
            aiMapping.set("modifierid", Long.parseLong(userId));
            aiMapping.set("modifytime", currentTime);
            aiMapping.set("scheme", schemeId);
            aiMapping.set("model", modelId);
            aiMappingList.add(aiMapping);
        }
        // A single save call writes all collected rows; when neither option changed, the array is
        // empty.
        SaveServiceHelper.save(aiMappingList.toArray(new DynamicObject[0]));

        String opName = ResManager.loadKDString("调整智能映射配置", "ISSchemeAiMappingPlugin_0", "fi-bcm-formplugin",
                new Object[0]);
        String opDescription = ResManager.loadKDString("成功", "ISSchemeAiMappingPlugin_1", "fi-bcm-formplugin",
                new Object[0]);
        // The log entry and the close run after the save whether or not anything changed.
        this.writeLog(opName, opDescription);
        this.getView().close();
    }
}
