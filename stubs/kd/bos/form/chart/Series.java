// Stand-in for the host platform: a series of a chart: its name, values and display properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private String name;
    private List<Object> data = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final Map<String, Object> itemNormalStyle = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addData(Object value) {
        data.add(value);
    }

    /** The values, which callers may change in place. */
    public List<Object> getData() {
        return data;
    }

    public void setData(Object[] values) {
        data = new ArrayList<>(Arrays.asList(values));
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    /** The normal item style, which callers fill in place. */
    public Map<String, Object> getItemNormalStyle() {
        return itemNormalStyle;
    }

    /** Marks a property path of the series whose text is a script function. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name + "=" + data + (props.isEmpty() ? "" : " " + props);
    }
}
