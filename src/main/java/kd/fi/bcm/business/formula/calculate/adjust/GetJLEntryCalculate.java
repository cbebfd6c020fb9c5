package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The GETJLENTRY function (adjustment entry amounts): the position of each of its arguments, as
 * the formula editors write them: GETJLENTRY(merge node, merge scope, dimension members,
 * compute type).
 */
public class GetJLEntryCalculate {

    public static final Map<String, Integer> indexMap;

    static {
        Map<String, Integer> m = new HashMap<>(8);
        m.put("merge", 0);
        m.put("mergescope", 1);
        m.put("dimensionMem", 2);
        m.put("computetype", 3);
        indexMap = Collections.unmodifiableMap(m);
    }
}
