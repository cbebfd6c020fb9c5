// Stand-in for the host platform: inline style of a form or control.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> values = new LinkedHashMap<>();

    public String getWidth() {
        return values.get("width");
    }

    public void setWidth(String width) {
        values.put("width", width);
    }

    public String getHeight() {
        return values.get("height");
    }

    public void setHeight(String height) {
        values.put("height", height);
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
