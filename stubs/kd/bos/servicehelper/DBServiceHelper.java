// Stand-in for the host platform: id generation.
package kd.bos.servicehelper;

import kd.bos.orm.EntityStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return EntityStore.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return EntityStore.genLongIds(count);
    }
}
