package kd.fi.bcm.common.db;

import java.io.Serializable;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;

/** Helpers for data sets. */
public class DataSetUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Closes the data set cached under the id; nothing happens for a blank id or one already gone. */
    public static void close(String cacheId) {
        if (cacheId == null || cacheId.trim().isEmpty()) {
            return;
        }
        CachedDataSet dataSet = Algo.getCacheDataSet(cacheId);
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
