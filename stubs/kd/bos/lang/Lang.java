// Stand-in for the host platform: the languages a user can work in.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("zh-CN", Locale.SIMPLIFIED_CHINESE),
    zh_TW("zh-TW", Locale.TRADITIONAL_CHINESE),
    en_US("en-US", Locale.US);

    private final String langTag;
    private final Locale locale;

    Lang(String langTag, Locale locale) {
        this.langTag = langTag;
        this.locale = locale;
    }

    public String getLangTag() {
        return langTag;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The language of the current user's request. */
    public static Lang get() {
        Lang lang = RequestContext.getOrCreate().getLang();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** Accepts both forms, "zh_CN" and "zh-CN"; an unknown or empty name gives the default language. */
    public static Lang from(String name) {
        if (name != null) {
            String n = name.trim();
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(n) || lang.langTag.equalsIgnoreCase(n)) {
                    return lang;
                }
            }
        }
        return defaultLang();
    }
}
