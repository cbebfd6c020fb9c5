package kd.fi.bcm.common.util;

import java.io.Serializable;

/** A rectangle of spread cells: first row r, first column c, rc rows and cc columns. */
public class CellColorRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int r;
    private final int c;
    private final int rc;
    private final int cc;

    public CellColorRange(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String toString() {
        return "(" + r + "," + c + " " + rc + "x" + cc + ")";
    }
}
