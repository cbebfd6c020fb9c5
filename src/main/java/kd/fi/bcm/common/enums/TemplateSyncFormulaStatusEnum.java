/*
 * Tracks the sync of template formulas through four states (not executed, waiting, running, done),
 * coded as text "0" to "3" in that order.
 */
package kd.fi.bcm.common.enums;

public enum TemplateSyncFormulaStatusEnum {
    UNEXECUTED("0", "未执行"),
    READYTOEXECUTE("1", "待执行"),
    INEXECUTION("2", "执行中"),
    EXECUTED("3", "已执行");

    public final String index;
    public final String name;

    TemplateSyncFormulaStatusEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
