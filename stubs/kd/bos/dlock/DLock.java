// Stand-in for the host platform: a named lock shared by everyone in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> HOLDERS = new ConcurrentHashMap<>();

    private final String name;
    private final ReentrantLock lock;

    private DLock(String name) {
        this.name = name;
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** The platform's quicker lock mode; in one process it is the same lock. */
    public DLock fastMode() {
        return this;
    }

    public String getName() {
        return name;
    }

    public void lock() {
        lock.lock();
        held();
    }

    public boolean tryLock() {
        return lock.tryLock() && held();
    }

    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS) && held();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean held() {
        if (lock.getHoldCount() == 1) {
            HOLDERS.put(name, new DLockInfo(name, Thread.currentThread().getName(), System.currentTimeMillis()));
        }
        return true;
    }

    /** Who holds the named lock now; empty when nobody does. */
    public static Optional<DLockInfo> getLockInfo(String name) {
        ReentrantLock l = LOCKS.get(name);
        return l != null && l.isLocked() ? Optional.ofNullable(HOLDERS.get(name)) : Optional.empty();
    }

    /** Releases the lock if this thread holds it. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            if (lock.getHoldCount() == 1) {
                HOLDERS.remove(name);
            }
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
