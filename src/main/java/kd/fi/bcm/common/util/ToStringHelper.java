package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Texts of objects for logs: every field with its value.
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    public static String reflectionToString(Object obj) {
        return obj == null ? "null" : ReflectionToStringBuilder.toString(obj, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
