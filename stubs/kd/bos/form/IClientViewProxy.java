// Stand-in for the host platform: what a page sends to the client (actions, control method calls).
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Object params);

    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    Map<String, Object> getControlMetaState(String key);

    Object getViewState(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
