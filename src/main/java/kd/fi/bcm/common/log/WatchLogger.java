/*
 * Wraps the host Log of a class and adds per-thread timing: startWatch stores the current time,
 * and infoEnd logs the message with the milliseconds since then. The other methods pass straight
 * to the Log.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A logger over the host's logger that can also time a piece of work: {@link #startWatch()} starts the
 * clock and {@link #infoEnd(String)} logs the message with the milliseconds spent since.
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    /**
     * Kept per thread, so threads sharing one logger each time their own work.
     */
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    /**
     * Package-private, so instances come from BcmLogFactory.
     */
    WatchLogger(boolean watch, Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
        this.watch = watch;
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void infoEnd(String msg) {
        Long begin = start.get();
        // Without a startWatch on this thread, the message is logged plain.
        if (begin == null) {
            log.info(msg);
        } else {
            // For example, a start at 1000 and an end at 1250 log "msg (250 ms)".
            log.info(msg + " (" + (System.currentTimeMillis() - begin) + " ms)");
            // With watch false the start is cleared, so the next infoEnd logs plain. With watch
            // true it stays, and later calls report time from the same start.
            if (!watch) {
                start.remove();
            }
        }
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void info(Object msg) {
        log.info(String.valueOf(msg));
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void warn(Throwable t) {
        log.warn(t);
    }

    public void warn(String msg, Throwable t) {
        log.warn(msg, t);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }
}
