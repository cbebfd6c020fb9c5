// Stand-in for the host platform: a span that records the memory used while it is open.
package kd.bos.trace.tracer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MemSpanTrace implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog("trace");

    private final String type;
    private final String name;
    private final long usedAtStart;

    private MemSpanTrace(String type, String name) {
        this.type = type;
        this.name = name;
        this.usedAtStart = used();
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(type, name);
    }

    private static long used() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    @Override
    public void close() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("memory span {}/{}: {} bytes", type, name, used() - usedAtStart);
        }
    }
}
