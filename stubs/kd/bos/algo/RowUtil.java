// Stand-in for the host platform: helpers for data-set rows.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public final class RowUtil {
    private RowUtil() {
    }

    public static Row persist(Row row) {
        return row instanceof AbstractRow ? ((AbstractRow) row).persist() : row;
    }
}
