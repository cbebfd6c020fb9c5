/*
 * Groups a list of row indexes into runs whose neighbouring entries differ by 0 or 1, and maps
 * each run's first value to its entry count, in run order; for example, [3,4,4,7] gives {3=3,
 * 7=1}, and an empty list gives an empty map.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExcutorAdjustHelper {

    public static Map<Integer, Integer> getContinuousRow2Sum(List<Integer> data) {
        Map<Integer, Integer> delIndex2Sums = new LinkedHashMap<>(16);
        if(!data.isEmpty()) {
            int cursorIndex = data.get(0);
            int cursorIndexSum = 1;
            for (int i = 0; i < data.size() - 1; i++) {
                // A repeated index still counts toward the current run, so duplicates raise the
                // count; a drop or a gap over 1 closes the run.
                if (data.get(i + 1) - data.get(i) == 1 || data.get(i + 1) - data.get(i) == 0) {
                    cursorIndexSum++;
                } else {
                    delIndex2Sums.put(cursorIndex, cursorIndexSum);
                    cursorIndex = data.get(i + 1);
                    cursorIndexSum = 1;
                }
            }
            delIndex2Sums.put(cursorIndex,cursorIndexSum);
        }
        return delIndex2Sums;
    }
}
