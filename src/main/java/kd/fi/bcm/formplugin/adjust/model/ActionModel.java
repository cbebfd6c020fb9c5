package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One queued call of a client spread method: the method name (action sign) and its parameters.
 * {@link #createInstruction()} gives what is sent to the client.
 */
abstract class ActionModel {

    private String actionSign;
    private Map<String, Object> properties = new LinkedHashMap<>();

    protected ActionModel(String actionSign) {
        this.actionSign = actionSign;
    }

    public String getActionSign() {
        return actionSign;
    }

    public void setActionSign(String actionSign) {
        this.actionSign = actionSign;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public ActionModel setProperties(Map<String, Object> properties) {
        this.properties = properties == null ? new LinkedHashMap<>() : properties;
        return this;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** The parameters sent with the call. */
    public Object createInstruction() {
        return properties;
    }
}
