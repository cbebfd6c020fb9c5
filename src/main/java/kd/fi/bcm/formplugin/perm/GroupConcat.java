/*
 * A custom string aggregate named group_concat that joins values with a separator. Each added
 * value is prefixed with the separator, and getResult strips the first character.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

import org.apache.commons.lang3.StringUtils;

class GroupConcat extends CustomAggFunction<String> {
    private String separator;

    GroupConcat(String separator) {
        super("group_concat", DataType.StringType);
        this.separator = separator;
    }

    @Override
    public String newAggValue() {
        return "";
    }

    @Override
    public String addValue(String aggValue, Object value) {
        // With separator ",", the empty start becomes ",a" after "a" and ",a,b" after "b".
        return aggValue + separator + value;
    }

    @Override
    public String combineAggValue(String aggValue, String aggValue2) {
        return aggValue + aggValue2;
    }

    @Override
    public Object getResult(String aggValue) {
        if (StringUtils.isEmpty(aggValue))
            return aggValue;
        // Drops one leading character, so ",a,b" becomes "a,b".
        if (aggValue.length() > 0)
            return aggValue.substring(1);
        else
            return aggValue;
    }
}
