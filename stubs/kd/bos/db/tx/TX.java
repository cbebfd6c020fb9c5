// Stand-in for the host platform: transactions over the entity store and the H2 database. A transaction keeps a
// snapshot of the store (and a savepoint of the database) at its start; a rollback puts them back. "required"
// joins the running transaction; "requiresNew" starts one of its own inside it.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.orm.EntityStore;

public final class TX {
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    /** One transaction: its snapshot, savepoint, rollback mark and the handles that joined it. */
    static final class Frame {
        final Object snapshot = EntityStore.snapshot();
        final Object savepoint = DB.savepoint();
        boolean rollback;
        int handles;
    }

    private TX() {
    }

    private static TXHandle begin(String name, boolean requiresNew) {
        Deque<Frame> frames = FRAMES.get();
        Frame frame = frames.peek();
        boolean owner = requiresNew || frame == null;
        if (owner) {
            frame = new Frame();
            frames.push(frame);
        }
        frame.handles++;
        return new TXHandle(name, owner);
    }

    public static TXHandle required() {
        return begin("required", false);
    }

    public static TXHandle required(String name) {
        return begin(name, false);
    }

    public static TXHandle beginRequired() {
        return begin("required", false);
    }

    public static TXHandle requiresNew() {
        return begin("requiresNew", true);
    }

    public static TXHandle requiresNew(String name) {
        return begin(name, true);
    }

    static void markRollback() {
        Frame f = FRAMES.get().peek();
        if (f != null) {
            f.rollback = true;
        }
    }

    static void end(TXHandle handle, boolean owner) {
        Deque<Frame> frames = FRAMES.get();
        Frame f = frames.peek();
        if (f == null) {
            return;
        }
        f.handles--;
        if (!owner) {
            return;
        }
        frames.pop();
        if (f.rollback) {
            EntityStore.restore(f.snapshot);
            DB.rollback(f.savepoint);
        } else {
            DB.release(f.savepoint);
        }
    }
}
