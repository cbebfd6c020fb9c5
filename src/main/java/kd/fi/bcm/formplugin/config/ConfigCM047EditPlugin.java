/*
 * Keeps one numeric value, config_num, inside the record's json field, and every step runs only if
 * the entity has a config_num property. On load it is read from json, or defaults to -1 on form
 * bcm_configsetting_cm052 and 1000 elsewhere. Before any operation, and in getjsonDATA, json is
 * rewritten as a map holding only config_num. After a successful save, the record's number, name
 * and the value are logged.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class ConfigCM047EditPlugin extends ConfigEditPlugin {
    private static final String JSON = "json";
    private static final String CONFIG_NUM = "config_num";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Forms sharing this plugin without a config_num property skip loading, so it is neither
        // read nor defaulted.
        if (getModel().getDataEntityType().getProperties().containsKey(CONFIG_NUM)) {
            if (this.getModel().getValue(JSON) != null && StringUtils.isNotEmpty((String) this.getModel().getValue(JSON))) {
                Map<String, Object> jsonMap =  SerializationUtils.fromJsonString((String)this.getModel().getValue(JSON), Map.class);
                // beginInit and endInit set the value without raising change events, and
                // updateView then pushes it to the control.
                this.getModel().beginInit();
                this.getModel().setValue(CONFIG_NUM, jsonMap.get(CONFIG_NUM));
                this.getModel().endInit();
            }else{
                this.getModel().beginInit();
                //按表单设置默认值
                if("bcm_configsetting_cm052".equals(getView().getEntityId())){
                    this.getModel().setValue(CONFIG_NUM, -1);
                }else{
                    this.getModel().setValue(CONFIG_NUM, 1000);
                }
                this.getModel().endInit();
            }
            this.getView().updateView(CONFIG_NUM);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (getModel().getDataEntityType().getProperties().containsKey(CONFIG_NUM)) {
            // Runs before every operation, not only save, and replaces json with a map holding
            // just config_num, dropping any other keys.
            Map<String, Object> json = new HashMap<>(16);
            json.put(CONFIG_NUM, this.getModel().getValue(CONFIG_NUM));
            this.getModel().setValue(JSON, SerializationUtils.toJsonString(json));
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // The log uses the number and name of the first saved key and the value currently shown in
        // the form.
        if (isSuccess && "save".equals(e.getOperateKey()) && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder("id", "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,model,number,name", qfBuilder.toArray());
            String number = dy.getString("number");
            String name = dy.getString("name");
            Object value = this.getModel().getValue(CONFIG_NUM);
            writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s修改参数值为%2$s成功", "ConfigCM047EditPlugin_1", "fi-bcm-formplugin", new Object[0]),number+" "+name+",", value));
        }

    }

    @Override
    protected Map<String, Object> getjsonDATA(String configNumber) {
        Map<String, Object> json = new HashMap<>(16);
        if (getModel().getDataEntityType().getProperties().containsKey(CONFIG_NUM)) {
            json.put(CONFIG_NUM, this.getModel().getValue(CONFIG_NUM));
            this.getModel().setValue(JSON, SerializationUtils.toJsonString(json));
        }
        return json;
    }
}
