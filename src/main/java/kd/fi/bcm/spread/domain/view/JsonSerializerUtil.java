package kd.fi.bcm.spread.domain.view;

import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Turns a spread model into the text stored with templates and reports, and back. The text is the
 * serialized model, gzipped and Base64-encoded.
 */
public class JsonSerializerUtil {

    private JsonSerializerUtil() {
    }

    public static String toJson(SpreadManager spreadManager) {
        return ObjectSerialUtil.toByteSerialized(spreadManager);
    }

    /** The spread model of the text; null for null or empty text. */
    public static SpreadManager toSpreadManager(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return (SpreadManager) ObjectSerialUtil.deSerializedBytes(text);
    }

    /** Like {@link #toSpreadManager(String)}; text that cannot be read (e.g. of an older model version) gives null. */
    public static SpreadManager toSpreadManagerIgnoreSerialIDError(String text) {
        try {
            return toSpreadManager(text);
        } catch (IllegalStateException | ClassCastException e) {
            return null;
        }
    }

    /** The text of a compressed value (see {@link ObjectSerialUtil#uncompress(String)}). */
    public static String uncompress(String text) {
        return ObjectSerialUtil.uncompress(text);
    }

    public static String uncompress(Object text) {
        return text == null ? null : uncompress(text.toString());
    }
}
