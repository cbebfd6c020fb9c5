package kd.fi.bcm.business.util;

import java.util.EnumMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/** Texts in the user's languages, from the resource texts of the project. */
public class LanguageUtil {

    /** The text of the resource in the current language. */
    public static Object getValue(String defaultText, String resourceId, String project) {
        return ResManager.loadKDString(defaultText, resourceId, project);
    }

    /** The text of the resource in every language (the text itself where no translation is kept). */
    public static Map<Lang, String> getTranslate(String defaultText, String resourceId, String project) {
        Map<Lang, String> result = new EnumMap<>(Lang.class);
        LocaleString values = resourceId == null || resourceId.isEmpty() ? null : ResManager.getLocaleString(defaultText, resourceId, project);
        for (Lang lang : Lang.values()) {
            String value = values == null ? null : values.getItem(lang.name());
            result.put(lang, value == null ? defaultText : value);
        }
        return result;
    }

    /** A multi-language name: the translations, with the text for languages that have none. */
    public static Object getName(String text, Map<Lang,String> trans) {
        LocaleString name = new LocaleString(text);
        if (trans != null) {
            for (Map.Entry<Lang, String> entry : trans.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    name.setItem(entry.getKey().name(), entry.getValue());
                }
            }
        }
        return name;
    }
}
