package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;

public enum CommonAdjustOrgScopeEnum {
    SELF("self", "本组织", "本组织"),
    BASE("base", "基础组织", "基础组织");

    public final String key;
    public final String name;
    public final String text;

    CommonAdjustOrgScopeEnum(String key, String name, String text) {
        this.key = key;
        this.name = name;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /** The org scopes a process offers: a process related to orgs offers both, others only the org itself. */
    public static List<CommonAdjustOrgScopeEnum> createOrgScopeEnum(String processNumber) {
        return "ADJ".equals(processNumber) || "DADJ".equals(processNumber) ? Arrays.asList(SELF, BASE) : Arrays.asList(SELF);
    }
}
