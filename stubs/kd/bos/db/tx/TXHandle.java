// Stand-in for the host platform: one transaction scope; closing the outermost commits or rolls back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final boolean outermost;
    private boolean rollback;

    TXHandle(String name, boolean outermost) {
        this.name = name;
        this.outermost = outermost;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        TX.markRollback();
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
        if (rollback) {
            TX.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.end(this, outermost);
    }
}
