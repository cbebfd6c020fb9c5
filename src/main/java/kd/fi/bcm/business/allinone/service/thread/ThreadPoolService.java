package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * Runs the application's background work on thread pools, one pool per kind of work. Every task
 * runs with the request context of the thread that submitted it.
 */
public class ThreadPoolService {

    private static final ExecutorService DATA_COLLECT = pool(4);
    private static final ExecutorService EXT_MERGE = pool(4);
    private static final ExecutorService FORMULA_COLLECT = pool(4);
    private static final ExecutorService CAL_AFTER_INTEGRATE = pool(2);
    private static final ExecutorService REPORT_EXPORT = pool(4);
    private static final ExecutorService REPORT_LIST_CHK = pool(4);
    private static final ExecutorService RULES_ASYNC = pool(2);
    private static final ExecutorService TEMPLATE_FORMULA_SYNC = pool(2);
    private static final ExecutorService WAITING = pool(8);

    private static ExecutorService pool(int size) {
        return Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, "bcm-pool");
            t.setDaemon(true);
            return t;
        });
    }

    /** A copy of the current request context, to be set in a worker thread. */
    public static RequestContext createRequestContext() {
        return RequestContext.get().copy();
    }

    private static Runnable withContext(Runnable task) {
        RequestContext rc = createRequestContext();
        return () -> {
            RequestContext.set(rc);
            task.run();
        };
    }

    public static void runDataCollectThread(Runnable task) {
        DATA_COLLECT.execute(withContext(task));
    }

    public static void runExtMergeThread(Runnable task) {
        EXT_MERGE.execute(withContext(task));
    }

    public static void runFormularCollectThread(Runnable task) {
        FORMULA_COLLECT.execute(withContext(task));
    }

    public static void runInCalAfterIntegrateThread(IRunner task) {
        CAL_AFTER_INTEGRATE.execute(withContext(task::run));
    }

    public static void runInReportExportThread(Runnable task) {
        REPORT_EXPORT.execute(withContext(task));
    }

    public static void runInReportExportThread2(Runnable task) {
        REPORT_EXPORT.execute(withContext(task));
    }

    public static Future<?> runReportListChkThread(Runnable task) {
        return REPORT_LIST_CHK.submit(withContext(task));
    }

    public static void runRulesAsyncThread(Runnable task) {
        RULES_ASYNC.execute(withContext(task));
    }

    public static void runTemplateFormularsSyncThread(Runnable task) {
        TEMPLATE_FORMULA_SYNC.execute(withContext(task));
    }

    /** Runs the tasks in parallel and waits for all of them; their results in task order. */
    @SuppressWarnings("unchecked")
    public static List<Integer> runInWaiting4Thread(Callable[] tasks) {
        RequestContext rc = createRequestContext();
        List<Future<Integer>> futures = new ArrayList<>(tasks.length);
        for (Callable task : tasks) {
            Callable<Integer> c = (Callable<Integer>) task;
            futures.add(WAITING.submit(() -> {
                RequestContext.set(rc);
                return c.call();
            }));
        }
        List<Integer> results = new ArrayList<>(tasks.length);
        for (Future<Integer> f : futures) {
            try {
                results.add(f.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return results;
    }
}
