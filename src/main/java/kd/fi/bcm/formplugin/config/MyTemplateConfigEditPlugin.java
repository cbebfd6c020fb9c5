/*
 * Extends the generic config edit form to handle one boolean option, self, stored as JSON for the
 * config isSupportNewMytemplate. On load it reads the stored JSON and shows both its self value
 * and the JSON text. Editing self rewrites the json field so it holds only that key. The
 * overridden hooks hand the base class a map holding self and apply a map back to the self field.
 */
package kd.fi.bcm.formplugin.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;

public class MyTemplateConfigEditPlugin extends ConfigEditPlugin {

    private static final String SELF = "self";
    private static final String PARAM_JSON = "json";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Nothing is loaded when no config row exists or its json is empty.
        DynamicObject configInfo = SpecialCalLogic.getConfigInfo(getModelId(), "isSupportNewMytemplate");
        if (configInfo != null) {
            String json = configInfo.getString(PARAM_JSON);
            if (StringUtils.isNotEmpty(json)) {
                JSONObject extParam = JSONObjectUtil.parseObjectOrder(json);
                // If the JSON has no self key, the field is set to null.
                getModel().setValue(SELF, extParam.get(SELF));
                getModel().setValue(PARAM_JSON, JSON.toJSONString(extParam));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equalsIgnoreCase(SELF)) {
            // Takes the first change-set entry and assumes its new value is a Boolean.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            Map<String, Boolean> extParam = Maps.newHashMapWithExpectedSize(1);
            extParam.put(SELF, newValue);
            // The json field is replaced outright, so any key other than self that was loaded
            // earlier is dropped from it.
            getModel().setValue(PARAM_JSON, JSON.toJSONString(extParam));
        }
    }

    @Override
    protected Map<String, Object> getjsonDATA(String configNumber) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
        Object value = getModel().getValue(SELF);
        if (value != null) {
            data.put(SELF, value);
        }
        return data;
    }

    @Override
    protected void setControlValue(Map<String, Object> additionfieldMap) {
        // An absent key leaves the field untouched, while a present null value clears it.
        if (additionfieldMap.containsKey(SELF)) {
            getModel().setValue(SELF, additionfieldMap.get(SELF));
        }
    }
}
