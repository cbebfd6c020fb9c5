package kd.fi.bcm.business.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.dlock.DLock;

/**
 * Locks of the report pages and report records. A report page (by page id) is marked busy while
 * it opens or while it saves; other requests check the mark before starting on it. Report records
 * of one data address are created under a distributed lock.
 */
public class BcmDLockUtil {

    private static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

    private static final Set<String> SAVE = ConcurrentHashMap.newKeySet();

    private BcmDLockUtil() {
    }

    public static void lockOpenReport(String pageId) {
        OPEN.add(pageId);
    }

    public static void unLockOpenReport(String pageId) {
        OPEN.remove(pageId);
    }

    /** Ends the opening of the page: the page is no longer busy. */
    public static void canUnlockOpenReport(String pageId) {
        OPEN.remove(pageId);
    }

    /** Whether the page is not busy opening. */
    public static boolean tryOpenReport(String pageId) {
        return !OPEN.contains(pageId);
    }

    public static void lockOpenReportWhenSave(String pageId) {
        SAVE.add(pageId);
    }

    public static void unLockOpenReportWhenSave(String pageId) {
        SAVE.remove(pageId);
    }

    /** Whether the page is not busy saving. */
    public static boolean tryOpenReportWhenSave(String pageId) {
        return !SAVE.contains(pageId);
    }

    /** As below, for ids given as numbers or numeric text. */
    public static void lockReportEntity(Object modelId, Object sceneId, Object yearId, Object periodId, Object currencyId,
            Object entityId, Consumer<DLock> work) {
        lockReportEntity(asLong(modelId), asLong(sceneId), asLong(yearId), asLong(periodId), asLong(currencyId),
                asLong(entityId), work);
    }

    private static long asLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    /** Runs the work holding the lock of the report records of the data address. */
    public static void lockReportEntity(long modelId, long sceneId, long yearId, long periodId, long currencyId,
            long entityId, Consumer<DLock> work) {
        String key = String.format("bcm/reportentity/%s/%s/%s/%s/%s/%s", modelId, sceneId, yearId, periodId,
                currencyId, entityId);
        try (DLock lock = DLock.create(key)) {
            lock.lock();
            work.accept(lock);
        }
    }

    /** Name of the lock of an analytics solution of the model. */
    public static String getSolutionLockKey(long modelId, String solutionNumber) {
        return "bcm/analytics/solution/" + modelId + "/" + solutionNumber;
    }
}
