/*
 * Turns a collection of id texts into a list of Long ids through LongUtil.toLong, keeping the
 * input's iteration order.
 */
package kd.fi.bcm.common.datatypeutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.common.util.LongUtil;

/**
 * Id texts to ids.
 */
public class DataTypeConvertUtil {

    private DataTypeConvertUtil() {
    }

    public static List<Long> convert(Collection<String> ids) {
        // Sized to the input. A null collection gives an empty list, never null.
        List<Long> result = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (String id : ids) {
                result.add(LongUtil.toLong(id));
            }
        }
        return result;
    }
}
