package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The member fields that hold custom property values: every dimension's members offer the columns
 * dpropertyid1 to dpropertyid10, and each custom property defined on a dimension takes one of them
 * (its "propertyn").
 */
public class DefinedPropertyUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int PROPERTY_COLUMN_COUNT = 10;

    public static List<String> getDefinedProperty(Long dimensionId) {
        List<String> fields = new ArrayList<>(PROPERTY_COLUMN_COUNT);
        for (int i = 1; i <= PROPERTY_COLUMN_COUNT; i++) {
            fields.add("dpropertyid" + i);
        }
        return fields;
    }

    public static List<String> getDefinedProperty(long dimensionId) {
        return getDefinedProperty(Long.valueOf(dimensionId));
    }
}
