package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class SpreadAreaUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.common.util.RangeModel getRangModel(String p0) {
        return null;
    }

    public static boolean isInArea(String p0, String p1) {
        return false;
    }

    public static boolean isInArea(String p0, java.util.List<String> p1) {
        return false;
    }

    public static boolean isColInArea(int p0, String p1) {
        return false;
    }

    public static boolean isRowInArea(int p0, String p1) {
        return false;
    }

    public static boolean Area_Contains(String p0, java.util.List<String> p1) {
        return false;
    }

    public static int calcAreaRowAmount(String p0) {
        return 0;
    }

    public static java.util.List<String> getRow(String p0) {
        return null;
    }

    public static java.util.List<String> getCol(String p0) {
        return null;
    }

    public static String getRowGreen(String p0) {
        return null;
    }

    public static String getColGreen(String p0) {
        return null;
    }

    public static int[] getGreenIndex(String p0) {
        return null;
    }

    public static Object matchColsInArea(java.util.List<Integer> p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1) {
        return null;
    }

    public static Object matchRowsInArea(java.util.List<Integer> p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1) {
        return null;
    }

    public static kd.fi.bcm.common.enums.SpreadSelectTypeEnum selectedInCanFloatArea(String p0, String p1, String p2) {
        return null;
    }

    public static boolean Area_contains_xy(String p0, java.util.List<String> p1, kd.fi.bcm.common.enums.SpreadSelectTypeEnum p2) {
        return false;
    }
}
