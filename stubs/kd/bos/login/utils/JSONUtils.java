// Stand-in for the host platform: JSON reading.
package kd.bos.login.utils;

import java.io.IOException;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return kd.bos.util.JSONUtils.cast(json, type);
    }
}
