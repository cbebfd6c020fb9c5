// Stand-in for the host platform: a pie chart control.
package kd.bos.form.chart;

public class PieChart extends Chart {
}
