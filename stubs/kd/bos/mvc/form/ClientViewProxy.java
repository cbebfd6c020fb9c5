// Stand-in for the host platform: records what a page would send to the client, in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();
    private final Map<String, Object> metaStates = new LinkedHashMap<>();
    private final Map<String, Object> viewStates = new LinkedHashMap<>();
    private java.util.function.BiConsumer<String, Object> client;

    @Override
    public void addAction(String action, Object params) {
        actions.add(new Object[] {action, params});
        if (client != null) {
            client.accept(action, params);
        }
    }

    /** What the client does on an action the page sends (the page's view acts as the client). */
    public void setClient(java.util.function.BiConsumer<String, Object> client) {
        this.client = client;
    }

    public void removeAction(String action) {
        actions.removeIf(a -> action.equals(a[0]));
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        actions.add(new Object[] {"invokeControlMethod", key + "." + method + Arrays.deepToString(args)});
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        actions.add(new Object[] {"setFieldProperty", key + "." + property + "=" + value});
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getControlMetaState(String key) {
        // a control whose metadata no plug-in changed has a state without entries
        return (Map<String, Object>) metaStates.getOrDefault(key, new LinkedHashMap<>());
    }

    @Override
    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    public void setViewState(String key, Object value) {
        viewStates.put(key, value);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metaStates.put(key, metadata);
        actions.add(new Object[] {"updateControlMetadata", key + "=" + metadata});
    }

    public void insertRow(String key, int row, java.util.List<Object> values) {
        actions.add(new Object[] {"insertRow", key + "[" + row + "]=" + values});
    }

    /** The actions sent so far, as "name: params" lines. */
    public List<String> getActions() {
        List<String> lines = new ArrayList<>();
        for (Object[] a : actions) {
            lines.add(a[0] + ": " + a[1]);
        }
        return lines;
    }
}
