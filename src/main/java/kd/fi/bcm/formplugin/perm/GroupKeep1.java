/*
 * A custom string aggregate named group_keep1 that keeps the first non-blank value it meets and
 * ignores the later ones.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

import org.apache.commons.lang3.StringUtils;

class GroupKeep1 extends CustomAggFunction<String> {
    GroupKeep1() {
        super("group_keep1", DataType.StringType);
    }

    @Override
    public String newAggValue() {
        return "";
    }

    @Override
    public String addValue(String aggValue, Object value) {
        // A held non-blank value is never replaced. While the held value is blank, each new
        // value's text takes its place.
        return StringUtils.isBlank(aggValue) ? value.toString() : aggValue;
    }

    @Override
    public String combineAggValue(String aggValue, String aggValue2) {
        // When partial results merge, the first is kept unless it is blank.
        return StringUtils.isBlank(aggValue) ? aggValue2 : aggValue;
    }

    @Override
    public Object getResult(String aggValue) {
        return aggValue.length() > 0 ? aggValue : "";
    }
}
