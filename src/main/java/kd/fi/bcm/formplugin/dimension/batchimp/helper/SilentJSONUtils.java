package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Silent Json Serialize/Deserialize Tool
 */
public class SilentJSONUtils {

    protected static final Log LOG = LogFactory.getLog(SilentJSONUtils.class);

    /**
     * One shared mapper; indented output is produced through a per-call writer, so concurrent calls
     * do not see each other's indent setting.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Deserialize source to type; failures are rethrown as IllegalArgumentException
     *
     * @param source
     * @return
     */
    public static <T> T cast(String source, Class<T> type) {
        // Deserialization failure is logged, then rethrown unchecked with the source text and type
        // name.
        try {
            return JSONUtils.cast(source, type, false);
        } catch (IOException e) {
            LOG.error(e);
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("反序列化字符串失败: %1$s, with type: %2$s", "SilentJSONUtils_0", "fi-bcm-formplugin", new Object[0]), source, type.getSimpleName()), e);
        }
    }

    /**
     * same as toString(source, false)
     * @see SilentJSONUtils#toString(Object, boolean)
     * @param source
     * @return
     */
    public static String toString(Object source) {
        return toString(source, false);
    }


    /**
     * Cast a source object to string
     * @param source
     * @param indent  indent style UI
     * @return
     */
    public static String toString(Object source, boolean indent) {
        try {
            if (indent) {
                return mapper.writer(SerializationFeature.INDENT_OUTPUT).writeValueAsString(source);
            }
            return mapper.writeValueAsString(source);
        } catch (IOException e) {
            LOG.error("cast source object toString error", e);
            throw new RuntimeException(e);
        }

    }
}
