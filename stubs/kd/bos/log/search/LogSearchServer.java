// Stand-in for the host platform: the log search server that keeps the audit and key transaction logs. Here the logs
// stay in the store (the log searches read it), and the server counts as reachable while the setting logsearch.server
// names an address (default localhost:9200); a blank setting takes it down.
package kd.bos.log.search;

import kd.bos.context.RequestContext;

public class LogSearchServer {

    /** Whether the server answers. */
    public static boolean ping() {
        return !RequestContext.settings().getProperty("logsearch.server", "localhost:9200").trim().isEmpty();
    }
}
