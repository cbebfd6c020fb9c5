/*
 * Codes the chosen process step, report submission ("0") or report audit ("1"), with Chinese
 * labels.
 */
package kd.fi.bcm.common.enums.config;

public enum ProcessSelectionEnum {
    REPORTCOMMIT("0", "报表提交"),
    REPORTAUDIT("1", "报表审核");

    public final String value;
    public final String name;

    ProcessSelectionEnum(String value, String name) {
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
