// Stand-in for the host platform: a side of a chart, for its margins.
package kd.bos.form.chart;

public enum Position {
    top, bottom, left, right, insideRight
}
