/*
 * Defines the member ranges a paper template can offer, split by template type into a common group
 * and an investment-elimination group, and filters them by that group.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum PaperTemplateMemberRangeEnum {
    SELF("all", "10", "本身"),
    CHILDREN("all", "20", "直接下级"),
    ALLCHILDREN("all", "40", "所有下级"),
    BASE("all", "60", "所有明细"),
    INV_SELF("invelim", "310", "本组织"),
    INV_ALL("invelim", "300", "所有组织");

    public final String templateType;
    /**
     * The range code as text; these codes match RangeEnum's values 10, 20, 40, 60, 300 and 310.
     */
    public final String value;
    public final String desc;

    PaperTemplateMemberRangeEnum(String templateType, String value, String desc) {
        this.templateType = templateType;
        this.value = value;
        this.desc = desc;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** The ranges offered for the template type: the investment elimination type gets its own (flag true) or the common ones. */
    public static List<PaperTemplateMemberRangeEnum> getEnumByTemplateType(String templateType, boolean flag) {
        List<PaperTemplateMemberRangeEnum> list = new ArrayList<>();
        for (PaperTemplateMemberRangeEnum e : values()) {
            // With flag true the list is INV_SELF then INV_ALL; with flag false it is SELF,
            // CHILDREN, ALLCHILDREN and BASE, each in declaration order.
            if (flag ? "invelim".equals(e.templateType) : "all".equals(e.templateType)) {
                list.add(e);
            }
        }
        return list;
    }
}
