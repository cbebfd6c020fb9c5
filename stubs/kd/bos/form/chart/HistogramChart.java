// Stand-in for the host platform: a bar chart control over a list of categories.
package kd.bos.form.chart;

import java.util.List;

public class HistogramChart extends Chart {

    /** An x axis of the categories given. */
    public Axis createXAxis(String name, List<String> categorys) {
        Axis axis = createXAxis(name, AxisType.category);
        axis.setCategorys(categorys);
        return axis;
    }

    /** A value y axis. */
    public Axis createYAxis(String name) {
        return createYAxis(name, AxisType.value);
    }

    public BarSeries createSeries(String name) {
        return createBarSeries(name);
    }
}
