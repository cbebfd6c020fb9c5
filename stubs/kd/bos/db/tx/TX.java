// Stand-in for the host platform: transactions over the entity store and the H2 database.
// The outermost scope keeps a snapshot of the store; a rollback puts it back.
package kd.bos.db.tx;

import kd.bos.db.DB;
import kd.bos.orm.EntityStore;

public final class TX {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> ROLLBACK = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Object> SNAPSHOT = new ThreadLocal<>();

    private TX() {
    }

    private static TXHandle begin(String name) {
        int depth = DEPTH.get();
        if (depth == 0) {
            ROLLBACK.set(Boolean.FALSE);
            SNAPSHOT.set(EntityStore.snapshot());
            DB.begin();
        }
        DEPTH.set(depth + 1);
        return new TXHandle(name, depth == 0);
    }

    public static TXHandle required() {
        return begin("required");
    }

    public static TXHandle required(String name) {
        return begin(name);
    }

    public static TXHandle beginRequired() {
        return begin("required");
    }

    public static TXHandle requiresNew() {
        return begin("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return begin(name);
    }

    static void markRollback() {
        ROLLBACK.set(Boolean.TRUE);
    }

    static void end(TXHandle handle, boolean outermost) {
        int depth = DEPTH.get() - 1;
        DEPTH.set(Math.max(0, depth));
        if (outermost) {
            if (ROLLBACK.get()) {
                EntityStore.restore(SNAPSHOT.get());
                DB.end(false);
            } else {
                DB.end(true);
            }
            SNAPSHOT.remove();
            ROLLBACK.set(Boolean.FALSE);
        }
    }
}
