/*
 * Lists three import modes whose codes do not follow declaration order: NEW is "3", OVERRIDE "1"
 * and UPDATE "2". ordinal() must not stand in for the code.
 */
package kd.fi.bcm.common.enums.rule;

public enum BizRuleImportTypeEnum {
    NEW("3", "新增"),
    OVERRIDE("1", "覆盖"),
    UPDATE("2", "更新");

    public final String code;
    public final String name;

    BizRuleImportTypeEnum(String code, String name) {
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
