package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;

public class AbortThreadHelper {

    public static void setMergerProcessAbortFlag(List<Long> ids) {
        // Raises the abort flag of each merge process (app cache "mergeabort_<progress id>") for its worker to see.
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put("mergeabort_" + id, Boolean.TRUE);
        }
    }
}
