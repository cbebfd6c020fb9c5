// Stand-in for the host platform: JSON reading and writing.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper LENIENT = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectMapper STRICT = new ObjectMapper();

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return cast(json, type, false);
    }

    /** Reads the JSON text as the type; with failOnUnknownProperties, a field the type lacks is an error. */
    public static <T> T cast(String json, Class<T> type, boolean failOnUnknownProperties) throws IOException {
        if (json == null) {
            return null;
        }
        return (failOnUnknownProperties ? STRICT : LENIENT).readValue(json, type);
    }

    public static String toString(Object value) throws IOException {
        return LENIENT.writeValueAsString(value);
    }
}
