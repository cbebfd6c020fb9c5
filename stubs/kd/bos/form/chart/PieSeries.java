// Stand-in for the host platform: a pie series of a chart, with its radius, centre and label.
package kd.bos.form.chart;

public class PieSeries extends Series {
    private String[] radius;
    private String[] center;
    private Label label;

    public PieSeries(String name) {
        super(name);
    }

    public void setRadius(String radius) {
        this.radius = new String[] {radius};
    }

    public void setRadius(String inner, String outer) {
        this.radius = new String[] {inner, outer};
    }

    public void setCenter(String x, String y) {
        this.center = new String[] {x, y};
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return super.toString() + (radius == null ? "" : " radius=" + String.join("/", radius))
                + (center == null ? "" : " center=" + String.join("/", center)) + (label == null ? "" : " " + label);
    }
}
