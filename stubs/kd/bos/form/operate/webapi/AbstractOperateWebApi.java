// Stand-in for the host platform: base of the web API operations an import or service runs; keeps what a run collects until cleared.
package kd.bos.form.operate.webapi;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractOperateWebApi {
    private final Map<String, Object> collected = new LinkedHashMap<>();

    public AbstractOperateWebApi() {
    }

    /** What the runs so far collected (results, keys), by name. */
    protected Map<String, Object> getCollected() {
        return collected;
    }

    /** Forgets what the runs so far collected, before the next batch. */
    public void clear() {
        collected.clear();
    }
}
