// Stand-in for the host platform: the texts shown to the user; the stand-in shows the given (zh_CN) text.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    /**
     * Ignores resourceId and project here; the platform looks the text up by them for the user's
     * language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0")) {
            return MessageFormat.format(text.replace("'", "''"), args);
        }
        if (text.contains("%")) {
            return String.format(text, args);
        }
        return text;
    }
}
