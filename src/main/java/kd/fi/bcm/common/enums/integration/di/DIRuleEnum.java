/*
 * Two affix rules, prefix and suffix, each with a lower-case string value and a display name.
 */
package kd.fi.bcm.common.enums.integration.di;

public enum DIRuleEnum {
    PREFIX("prefix", "前缀"),
    SUFFIX("suffix", "后缀");

    public final String value;
    public final String name;

    DIRuleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
