package kd.fi.bcm.business.export.strategy.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the dimension-to-column maps of the models while a batch of member rows is exported, so
 * that each model's dimensions are read once; clear() drops them when the batch is done.
 */
public class UserDefinedDimShortNumAndFieldMapCache {

    private static final Map<Long, DimShortNumAndFieldMap> CACHE = new ConcurrentHashMap<>();

    private UserDefinedDimShortNumAndFieldMapCache() {
    }

    public static DimShortNumAndFieldMap get(long modelId) {
        return CACHE.computeIfAbsent(modelId, DimShortNumAndFieldMap::new);
    }

    public static void clear() {
        CACHE.clear();
    }
}
