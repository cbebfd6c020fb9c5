/*
 * Status codes of a model: normal uses the letter "C", while migrated, restored and deleted use
 * "1", "2" and "3".
 */
package kd.fi.bcm.common.enums;

public enum ModelStatusEnum {
    AUDIT("C", "正常"),
    REMOVAL("1", "迁移"),
    RESTORE("2", "恢复"),
    DELETE("3", "删除");

    public final String value;
    public final String name;

    ModelStatusEnum(String value, String name) {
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
