// Stand-in for the host platform: a bar series of a chart.
package kd.bos.form.chart;

public class BarSeries extends Series {

    public BarSeries(String name) {
        super(name);
    }
}
