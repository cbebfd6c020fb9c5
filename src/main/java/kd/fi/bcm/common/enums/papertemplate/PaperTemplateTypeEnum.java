/*
 * Covers the same three template kinds as PaperTemplateSpreadKeyEnum, but keyed by codes "1" to
 * "3" and in a different order.
 */
package kd.fi.bcm.common.enums.papertemplate;

public enum PaperTemplateTypeEnum {
    PRTADJUST("1", "报表调整"),
    INVELIM("2", "投资抵消"),
    INNERTRADE("3", "内部交易");

    public final String code;
    public final String name;

    PaperTemplateTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
