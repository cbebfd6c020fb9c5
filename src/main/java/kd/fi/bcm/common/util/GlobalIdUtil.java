package kd.fi.bcm.common.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * New primary keys: longs that grow with time (milliseconds since 2020 shifted left 22 bits plus a
 * counter), and random string ids.
 */
public class GlobalIdUtil {

    private static final long EPOCH = 1577836800000L;
    private static final AtomicLong LAST = new AtomicLong();

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        long candidate = (System.currentTimeMillis() - EPOCH) << 22;
        while (true) {
            long last = LAST.get();
            long next = candidate > last ? candidate : last + 1;
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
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
