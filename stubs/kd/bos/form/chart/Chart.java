// Stand-in for the host platform: a chart control holding its axes, series, title, legend, tooltip and margins until it is drawn.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final Map<String, Object> legend = new LinkedHashMap<>();
    private final Map<String, Object> title = new LinkedHashMap<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private boolean merge;
    private boolean showTooltip;
    private boolean showLegend;
    private boolean showTitle;
    private boolean legendVertical;
    private int refreshCount;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    public PieSeries createPieSeries(String name) {
        return add(new PieSeries(name));
    }

    protected <S extends Series> S add(S s) {
        series.add(s);
        return s;
    }

    /** Drops the axes and series, to draw anew. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    /** Draws the chart with what it holds; the stand-in counts the drawings. */
    public void refresh() {
        refreshCount++;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public void addProperty(String prop, Object value) {
        properties.put(prop, value);
    }

    public void addTooltip(String prop, Object value) {
        tooltip.put(prop, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendPropValue(String prop, Object value) {
        legend.put(prop, value);
    }

    public void setLegendVertical(boolean legendVertical) {
        this.legendVertical = legendVertical;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        legend.put("x", x);
        legend.put("y", y);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTitlePropValue(String prop, Object value) {
        title.put(prop, value);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        title.put("x", x);
        title.put("y", y);
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    /** Marks a property path of the chart whose text is a script function. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    @Override
    protected String state() {
        StringBuilder sb = new StringBuilder("drawn=").append(refreshCount);
        sb.append(", xAxes=").append(xAxes).append(", yAxes=").append(yAxes);
        for (Series s : series) {
            sb.append("\n  ").append(s);
        }
        if (showTitle) {
            sb.append("\n  title=").append(title);
        }
        if (showLegend) {
            sb.append("\n  legend=").append(legend).append(legendVertical ? " vertical" : "");
        }
        if (showTooltip) {
            sb.append("\n  tooltip=").append(tooltip);
        }
        if (!properties.isEmpty()) {
            sb.append("\n  properties=").append(properties);
        }
        if (!margins.isEmpty()) {
            sb.append("\n  margins=").append(margins);
        }
        if (merge) {
            sb.append("\n  merge");
        }
        return sb.toString();
    }
}
