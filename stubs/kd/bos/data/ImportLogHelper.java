// Stand-in for the host platform: the log of an import run, kept as a bos_importlog entity in the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ImportLogHelper {
    private static final String IMPORT_LOG = "bos_importlog";

    private ImportLogHelper() {
    }

    private static DynamicObject log(Object logId) {
        DynamicObject log = EntityStore.load(IMPORT_LOG, logId);
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject(IMPORT_LOG);
            log.set("id", logId);
        }
        return log;
    }

    /** Adds a message to the log. */
    public static synchronized void append(Object logId, String message) {
        DynamicObject log = log(logId);
        String text = log.getString("message");
        log.set("message", text == null || text.isEmpty() ? message : text + "\n" + message);
        EntityStore.save(new DynamicObject[]{log});
    }

    /** Records the whole result of the run: its data, the rows read and the rows failed. */
    public static synchronized void logAll(Object logId, String data, int total, int failed) {
        DynamicObject log = log(logId);
        log.set("data", data);
        log.set("total", total);
        log.set("failed", failed);
        EntityStore.save(new DynamicObject[]{log});
    }
}
