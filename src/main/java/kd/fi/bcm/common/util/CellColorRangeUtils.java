package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Groups locked spread cells by colour and merges each group into few rectangles. */
public class CellColorRangeUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Adds the cell (row, col), as "row,col", to the list of its colour; returns the map. */
    public static Map<String, List<String>> addColorLockCell(Map<String, List<String>> colorToCells, Object color, int row, int col) {
        colorToCells.computeIfAbsent(String.valueOf(color), k -> new ArrayList<>(16)).add(row + "," + col);
        return colorToCells;
    }

    /**
     * Merges cells given as "row,col" into rectangles: each row's cells become runs of adjacent
     * columns, and a run continues the rectangle above it when that rectangle ends on the row before
     * and spans exactly the same columns. Every cell lies in exactly one rectangle.
     */
    public static List<CellColorRange> mergeCell(List<String> cells) {
        TreeMap<Integer, TreeSet<Integer>> rowToCols = new TreeMap<>();
        for (String cell : cells) {
            if (cell == null) {
                continue;
            }
            String[] rc = cell.split(",");
            if (rc.length < 2) {
                continue;
            }
            rowToCols.computeIfAbsent(Integer.parseInt(rc[0].trim()), k -> new TreeSet<>()).add(Integer.parseInt(rc[1].trim()));
        }
        List<CellColorRange> done = new ArrayList<>(16);
        // open rectangles as {row, col, rowCount, colCount}, ending on the previous row
        List<int[]> open = new ArrayList<>(16);
        for (Map.Entry<Integer, TreeSet<Integer>> e : rowToCols.entrySet()) {
            int row = e.getKey();
            List<int[]> runs = new ArrayList<>(8);
            int start = -1;
            int prev = -2;
            for (int col : e.getValue()) {
                if (col != prev + 1) {
                    if (start >= 0) {
                        runs.add(new int[]{start, prev - start + 1});
                    }
                    start = col;
                }
                prev = col;
            }
            if (start >= 0) {
                runs.add(new int[]{start, prev - start + 1});
            }
            List<int[]> nextOpen = new ArrayList<>(runs.size());
            for (int[] run : runs) {
                int[] extended = null;
                for (Iterator<int[]> it = open.iterator(); it.hasNext(); ) {
                    int[] rect = it.next();
                    if (rect[0] + rect[2] == row && rect[1] == run[0] && rect[3] == run[1]) {
                        rect[2]++;
                        extended = rect;
                        it.remove();
                        break;
                    }
                }
                nextOpen.add(extended != null ? extended : new int[]{row, run[0], 1, run[1]});
            }
            for (int[] rect : open) {
                done.add(new CellColorRange(rect[0], rect[1], rect[2], rect[3]));
            }
            open = nextOpen;
        }
        for (int[] rect : open) {
            done.add(new CellColorRange(rect[0], rect[1], rect[2], rect[3]));
        }
        return done;
    }
}
