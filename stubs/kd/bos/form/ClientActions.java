// Stand-in for the host platform: builders of actions sent to the client (row styles of a grid).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientActions {
    private ClientActions() {
    }

    public static RowStyleBuilder createRowStyleBuilder() {
        return new RowStyleBuilder();
    }

    /** Colours of some rows of a grid. */
    public static class RowStyleBuilder {
        private int[] rows = new int[0];
        private final Map<String, Object> style = new LinkedHashMap<>();

        public RowStyleBuilder setRows(int[] rows) {
            this.rows = rows == null ? new int[0] : rows.clone();
            return this;
        }

        public RowStyleBuilder setForeColor(String color) {
            style.put("fc", color);
            return this;
        }

        public RowStyleBuilder setBackColor(String color) {
            style.put("bc", color);
            return this;
        }

        public RowStyleBuilder buildStyle() {
            return this;
        }

        public ClientAction build() {
            Map<String, Object> params = new LinkedHashMap<>(style);
            params.put("rows", rows);
            return new ClientAction("setRowStyle", params);
        }
    }

    /** An action for a control: a method name and its parameters. */
    public static class ClientAction {
        private final String method;
        private final Map<String, Object> params;

        public ClientAction(String method, Map<String, Object> params) {
            this.method = method;
            this.params = params;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            if (proxy != null && (rowsOf() > 0)) {
                proxy.invokeControlMethod(key, method, params);
            }
        }

        private int rowsOf() {
            Object rows = params.get("rows");
            return rows instanceof int[] ? ((int[]) rows).length : 0;
        }
    }
}
