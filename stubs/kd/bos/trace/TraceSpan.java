// Stand-in for the host platform: a timed span of work with tags, written to the log when it closes.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog("trace");

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private long end = -1;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    /** Milliseconds since the span began (up to its end once closed). */
    public long getCost() {
        return (end < 0 ? System.currentTimeMillis() : end) - start;
    }

    @Override
    public void close() {
        if (end < 0) {
            end = System.currentTimeMillis();
            if (LOG.isDebugEnabled()) {
                LOG.debug("span {}/{} {} ms {}", type, name, getCost(), tags);
            }
        }
    }
}
