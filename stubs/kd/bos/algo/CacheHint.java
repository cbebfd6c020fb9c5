// Stand-in for the host platform: options for caching a data set.
package kd.bos.algo;

public class CacheHint {
    private long timeout = -1;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
