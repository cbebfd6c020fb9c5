package kd.fi.bcm.business.olap;

/**
 * Gives, for a member asked for by key, the member whose data is to be read instead. Period
 * suppliers also tell the fiscal year, period and scenario they are relative to.
 */
@FunctionalInterface
public interface IRelaMembSupplier<K, V> {

    V access(K key);

    /** The fiscal year the supplier is relative to (none by default). */
    default String getCurrentYear() {
        return null;
    }

    default String getCurrentPeriod() {
        return null;
    }

    default String getCurrentScenario() {
        return null;
    }
}
