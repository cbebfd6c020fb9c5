package kd.fi.bcm.common.auditlog;

import java.io.Serializable;

import kd.bos.log.search.LogSearchServer;

/** Tells whether the log search service that keeps audit and transaction logs can be reached. */
public class ESConnectHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isConnecting() {
        return LogSearchServer.ping();
    }
}
