package kd.fi.bcm.common.util;

import java.io.Serializable;

/** The connections of external data sources, kept by data source number. */
public class DataConnectCacheUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Drops the kept connection of the data source before its settings are tested again. The
     * stand-in keeps no data source connections, so there is nothing to drop.
     */
    public static void checkDataSource(String dataSourceNumber) {
        // missing: a data source connection cache in the stand-in
    }
}
