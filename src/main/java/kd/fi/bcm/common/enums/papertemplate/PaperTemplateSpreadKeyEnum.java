/*
 * Gives the three spread keys of a paper template, each with a display name. getSpreadKeyEnumByKey
 * finds the constant for a key.
 */
package kd.fi.bcm.common.enums.papertemplate;

public enum PaperTemplateSpreadKeyEnum {
    INTERNAL_TRANSACTION("internaltransaction", "内部交易"),
    INV("inv", "投资抵消"),
    PRTADJUST("prtadjust", "报表调整");

    public final String key;
    public final String name;

    PaperTemplateSpreadKeyEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The constant whose key is the given one; null when none is. */
    public static PaperTemplateSpreadKeyEnum getSpreadKeyEnumByKey(String key) {
        for (PaperTemplateSpreadKeyEnum e : values()) {
            // The match is case-sensitive and null-tolerant; any miss returns null.
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
