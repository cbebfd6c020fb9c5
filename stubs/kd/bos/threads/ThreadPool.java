// Stand-in for the host platform: a named thread pool that carries the request context to its threads.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;

public class ThreadPool {
    /** The work handed to any pool and not yet awaited. */
    private static final Set<Future<?>> PENDING = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Whether the thread runs work handed to a pool. */
    private static final ThreadLocal<Boolean> POOL_THREAD = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public Future<?> submit(Runnable task) {
        if (POOL_THREAD.get()) {
            // chosen: work that background work hands on runs in its thread, where it is handed on (on the host beside it), so
            // that the ids both save with come in one order, the order a fresh run gives each time, which scripts name; it is
            // awaited with the rest, so that its failure is answered as theirs is
            java.util.concurrent.FutureTask<?> handedOn = new java.util.concurrent.FutureTask<>(task, null);
            PENDING.add(handedOn);
            handedOn.run();
            return handedOn;
        }
        final RequestContext rc = RequestContext.getOrCreate().copy();
        Future<?> future = executor.submit(() -> {
            RequestContext.set(rc);
            POOL_THREAD.set(Boolean.TRUE);
            try {
                task.run();
            } finally {
                POOL_THREAD.remove(); // a task its caller runs (a full pool) leaves the caller's thread as it was
            }
        });
        PENDING.add(future);
        return future;
    }

    /** Whether work handed to the pools has not been awaited yet. */
    public static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /** Waits (at most a minute each) until the work handed to the pools is done; what failed or did not end is answered. */
    public static java.util.List<Throwable> awaitAll() {
        java.util.List<Throwable> failures = new ArrayList<>();
        while (!PENDING.isEmpty()) {
            for (Future<?> future : new ArrayList<>(PENDING)) {
                try {
                    future.get(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    failures.add(e);
                    return failures;
                } catch (ExecutionException e) {
                    failures.add(e.getCause());
                } catch (TimeoutException e) {
                    failures.add(e);
                }
                PENDING.remove(future);
            }
        }
        return failures;
    }

    public void close() {
        executor.shutdown();
    }
}
