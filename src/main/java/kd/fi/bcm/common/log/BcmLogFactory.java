package kd.fi.bcm.common.log;

/**
 * Makes the {@link WatchLogger}s of the classes.
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(false, clazz);
    }

    /** With watch true the logger keeps its start time across several {@code infoEnd} calls. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(watch, clazz);
    }
}
