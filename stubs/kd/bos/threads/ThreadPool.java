// Stand-in for the host platform: a named thread pool that carries the request context to its threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public Future<?> submit(Runnable task) {
        final RequestContext rc = RequestContext.getOrCreate().copy();
        return executor.submit(() -> {
            RequestContext.set(rc);
            task.run();
        });
    }

    public void close() {
        executor.shutdown();
    }
}
