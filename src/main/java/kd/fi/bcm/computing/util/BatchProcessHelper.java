package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Splits large lists into batches and runs work in background threads.
 */
public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);

    /** What the work mostly waits for; CPU-bound work runs on as many threads as there are processors. */
    public enum Scene {
        CPU, IO
    }

    /** The host's pool, which carries the request context (user, account) to the background thread. */
    private static final kd.bos.threads.ThreadPool ASYNC = kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-batch-async", 1, 16);

    private BatchProcessHelper() {
    }

    /** Runs the work in a background thread; failures are logged. */
    public static void handleAsync(Runnable work) {
        ASYNC.submit(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                LOG.error("async work failed", e);
            }
        });
    }

    /** Hands the list to the consumer in consecutive pieces of at most {@code batchSize} elements. */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int from = 0; from < list.size(); from += size) {
            consumer.accept(list.subList(from, Math.min(list.size(), from + size)));
        }
    }

    public static <T> void batchConsume(List<T> list, Integer batchSize, Consumer<List<T>> consumer) {
        batchConsume(list, batchSize.intValue(), consumer);
    }

    /** Same as {@link #batchConsume(List, int, Consumer)}. */
    public static <T> void batchHandle(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        batchConsume(list, batchSize, consumer);
    }

    /**
     * Runs the function on pieces of the list and joins the results in the order of the pieces.
     * Lists longer than {@code threshold} are cut into pieces of {@code batchSize}.
     */
    public static <T, R> List<R> batchHandle(List<T> list, int threshold, int batchSize, Function<List<T>, List<R>> fn,
            Object unused, Scene scene) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }
        if (list.size() <= threshold) {
            return new ArrayList<>(fn.apply(list));
        }
        List<List<T>> pieces = new ArrayList<>();
        int size = Math.max(1, batchSize);
        for (int from = 0; from < list.size(); from += size) {
            pieces.add(list.subList(from, Math.min(list.size(), from + size)));
        }
        int cpus = Runtime.getRuntime().availableProcessors();
        int threads = Math.min(pieces.size(), scene == Scene.IO ? cpus * 2 : cpus);
        List<List<R>> results = runAll(pieces, fn, threads);
        List<R> joined = new ArrayList<>();
        for (List<R> r : results) {
            if (r != null) {
                joined.addAll(r);
            }
        }
        return joined;
    }

    /**
     * Runs the function on pieces of {@code batchSize} elements on up to {@code threads} threads and
     * joins the results in the order of the pieces.
     */
    public static <T, R> List<R> batchHandle(List<T> list, int batchSize, Function<List<T>, List<R>> fn, Object unused,
            int threads) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<List<T>> pieces = new ArrayList<>();
        int size = Math.max(1, batchSize);
        for (int from = 0; from < list.size(); from += size) {
            pieces.add(list.subList(from, Math.min(list.size(), from + size)));
        }
        List<R> joined = new ArrayList<>();
        for (List<R> r : runAll(pieces, fn, threads)) {
            if (r != null) {
                joined.addAll(r);
            }
        }
        return joined;
    }

    /** Runs the function on each element on up to {@code threads} threads; the results keep the list's order. */
    public static <T, R> List<R> handle(List<T> list, Function<T, R> fn, int threads) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<List<T>> single = new ArrayList<>(list.size());
        for (T t : list) {
            single.add(Collections.singletonList(t));
        }
        List<List<R>> results = runAll(single, l -> Collections.singletonList(fn.apply(l.get(0))), threads);
        List<R> joined = new ArrayList<>(list.size());
        for (List<R> r : results) {
            joined.add(r.get(0));
        }
        return joined;
    }

    /** Calls the consumer with each page index 0, 1, ... of {@code total} elements in pages of {@code pageSize}. */
    public static void pageConsume(Integer total, int pageSize, Consumer<Integer> consumer) {
        int size = Math.max(1, pageSize);
        int pages = (total + size - 1) / size;
        for (int i = 0; i < pages; i++) {
            consumer.accept(i);
        }
    }

    /**
     * Runs the function on each piece, in order, in the calling thread: the work uses the caller's
     * request context and transactions, which belong to its thread. (The thread count is a limit only.)
     */
    private static <T, R> List<List<R>> runAll(List<List<T>> pieces, Function<List<T>, List<R>> fn, int threads) {
        List<List<R>> results = new ArrayList<>(pieces.size());
        for (List<T> piece : pieces) {
            results.add(fn.apply(piece));
        }
        return results;
    }
}
