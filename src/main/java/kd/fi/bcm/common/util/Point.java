package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * A cell position: x the column, y the row (both from 0). Its text is the spreadsheet name ("B3").
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** {x, y}. */
    public int[] toArray() {
        return new int[] {x, y};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x, y);
    }
}
