/*
 * Each batch method fills its array by calling the single-id method once per slot, so a batch
 * costs one generator call per id.
 */
package kd.fi.bcm.common.util;

import java.util.UUID;

import kd.bos.db.DB;

/**
 * New primary keys: longs from the host's id generator (DB.genGlobalLongId), and random string ids.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /**
     * A count of zero gives an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
        // A UUID's 36 characters minus its four dashes leave 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
