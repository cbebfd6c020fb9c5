package kd.fi.bcm.business.integrationnew.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Decodes the rule script that the script editor control sends Base64 encoded (UTF-8 text). */
public class RuleBase64 {

    public static String decode(String eventArgs) {
        if (eventArgs == null || eventArgs.isEmpty()) {
            return eventArgs;
        }
        try {
            return new String(Base64.getDecoder().decode(eventArgs.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Not Base64: the control sent the text as it is.
            return eventArgs;
        }
    }
}
