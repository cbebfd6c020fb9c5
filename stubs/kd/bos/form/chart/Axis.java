// Stand-in for the host platform: an axis of a chart: its name, kind, categories and display properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private String name;
    private final AxisType type;
    private List<String> categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = Arrays.asList(categorys);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        return name + "(" + type + ")" + (categorys == null ? "" : categorys) + (props.isEmpty() ? "" : props);
    }
}
