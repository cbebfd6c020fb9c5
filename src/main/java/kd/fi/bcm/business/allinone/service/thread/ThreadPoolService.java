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
 * Runs the application's background work on the host's thread pools, one pool per kind of work. Every
 * task runs with the request context of the thread that submitted it.
 */
public class ThreadPoolService {

    private static final kd.bos.threads.ThreadPool DATA_COLLECT = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-data-collect", 4, 4);
    private static final kd.bos.threads.ThreadPool EXT_MERGE = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-ext-merge", 4, 4);
    private static final kd.bos.threads.ThreadPool FORMULA_COLLECT = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-formula-collect", 4, 4);
    private static final kd.bos.threads.ThreadPool CAL_AFTER_INTEGRATE = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-cal-after-integrate", 2, 2);
    private static final kd.bos.threads.ThreadPool REPORT_EXPORT = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-report-export", 4, 4);
    private static final kd.bos.threads.ThreadPool REPORT_LIST_CHK = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-report-list-chk", 4, 4);
    private static final kd.bos.threads.ThreadPool RULES_ASYNC = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-rules-async", 2, 2);
    private static final kd.bos.threads.ThreadPool TEMPLATE_FORMULA_SYNC = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-template-formula-sync", 2, 2);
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
        DATA_COLLECT.submit(withContext(task));
    }

    public static void runExtMergeThread(Runnable task) {
        EXT_MERGE.submit(withContext(task));
    }

    public static void runFormularCollectThread(Runnable task) {
        FORMULA_COLLECT.submit(withContext(task));
    }

    public static void runInCalAfterIntegrateThread(IRunner task) {
        CAL_AFTER_INTEGRATE.submit(withContext(task::run));
    }

    public static void runInReportExportThread(Runnable task) {
        REPORT_EXPORT.submit(withContext(task));
    }

    public static void runInReportExportThread2(Runnable task) {
        REPORT_EXPORT.submit(withContext(task));
    }

    public static Future<?> runReportListChkThread(Runnable task) {
        return REPORT_LIST_CHK.submit(withContext(task));
    }

    public static void runRulesAsyncThread(Runnable task) {
        RULES_ASYNC.submit(withContext(task));
    }

    public static void runTemplateFormularsSyncThread(Runnable task) {
        TEMPLATE_FORMULA_SYNC.submit(withContext(task));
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
