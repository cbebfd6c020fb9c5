package kd.fi.bcm.common.util;

/**
 * Conversions between spreadsheet cell names ("B3", "B3:D8") and 0-based column (x) / row (y) numbers,
 * and comparisons of ranges.
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /** Column letters of a 0-based column: 0 is "A", 25 "Z", 26 "AA". */
    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        int c = col + 1;
        while (c > 0) {
            int rem = (c - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            c = (c - 1) / 26;
        }
        return sb.toString();
    }

    /** The cell name of column x and row y (numbers or number texts), e.g. (1, 2) is "B3". */
    public static String xy2Pos(Object x, Object y) {
        return int2pos(toInt(x)) + (toInt(y) + 1);
    }

    private static int toInt(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    /** {x, y} of a cell name such as "B3" ("$B$3" too). */
    public static int[] pos2XY(String pos) {
        String p = pos.trim().replace("$", "").toUpperCase(java.util.Locale.ENGLISH);
        int i = 0;
        int col = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            col = col * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        int row = i < p.length() ? Integer.parseInt(p.substring(i)) : 1;
        return new int[] {col - 1, row - 1};
    }

    public static int pos2X(String pos) {
        return pos2XY(pos)[0];
    }

    public static int pos2Y(String pos) {
        return pos2XY(pos)[1];
    }

    public static Point pos2Point(String pos) {
        int[] xy = pos2XY(pos);
        return new Point(xy[0], xy[1]);
    }

    /** Whether two ranges ("A1:C3" or "B2") share a cell. */
    public static boolean isOverlap(String range1, String range2) {
        if (range1 == null || range2 == null) {
            return false;
        }
        RangeModel a = new RangeModel(range1);
        RangeModel b = new RangeModel(range2);
        return a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end() && a.getY_start() <= b.getY_end()
                && b.getY_start() <= a.getY_end();
    }

    /** Whether the cell or range {@code pos} lies wholly inside {@code range}. */
    public static boolean isWithInScope(String range, String pos) {
        if (range == null || pos == null) {
            return false;
        }
        return new RangeModel(pos).checkIsInArea(new RangeModel(range));
    }

    /** Whether the range ends in a row above the cell or range {@code pos}. */
    public static boolean isRowBeforeRange(String range, String pos) {
        return new RangeModel(range).getY_end() < new RangeModel(pos).getY_start();
    }

    /** Whether the range ends in a column left of the cell or range {@code pos}. */
    public static boolean isColBeforeRange(String range, String pos) {
        return new RangeModel(range).getX_end() < new RangeModel(pos).getX_start();
    }

    /** Whether the first range starts before the second (upper first, then left). */
    public static boolean isBeforeRange(String range1, String range2) {
        RangeModel a = new RangeModel(range1);
        RangeModel b = new RangeModel(range2);
        return a.getY_start() < b.getY_start() || a.getY_start() == b.getY_start() && a.getX_start() < b.getX_start();
    }

    /** The cell name moved by the given number of columns. */
    public static String offsetAxisByCol(String pos, int offset) {
        int[] xy = pos2XY(pos);
        return xy2Pos(xy[0] + offset, xy[1]);
    }

    /** The column letters of the range's columns, left to right. */
    public static String[] calColAxisSerial(String range) {
        RangeModel r = new RangeModel(range);
        String[] result = new String[r.getColSize()];
        for (int i = 0; i < result.length; i++) {
            result[i] = int2pos(r.getX_start() + i);
        }
        return result;
    }

    /** The row numbers (from 1) of the range's rows, top to bottom. */
    public static String[] calRowAxisSerial(String range) {
        RangeModel r = new RangeModel(range);
        String[] result = new String[r.getRowSize()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(r.getY_start() + i + 1);
        }
        return result;
    }
}
