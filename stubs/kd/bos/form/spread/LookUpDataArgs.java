// Stand-in for the host platform: what a spreadsheet cell's pick list asks for: the cell, the text typed and the rows wanted.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private int r;
    private int c;
    private String value;
    private String left = "%";
    private String right = "%";
    private int countStart = 1;
    private int countEnd;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    /** The text typed into the cell. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** What goes before the text in a like pattern. */
    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /** What goes after the text in a like pattern. */
    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    /** First row wanted, counted from 1. */
    public int getCountStart() {
        return countStart;
    }

    public void setCountStart(int countStart) {
        this.countStart = countStart;
    }

    /** Number of rows wanted; 0 for the default. */
    public int getCountEnd() {
        return countEnd;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }
}
