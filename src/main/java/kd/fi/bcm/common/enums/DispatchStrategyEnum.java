/*
 * Codes for when a dispatched step runs: always, only after the previous step succeeded, or only
 * after it failed.
 */
package kd.fi.bcm.common.enums;

public enum DispatchStrategyEnum {
    ALL("0", "总是执行"),
    SUCCESS("1", "上一步成功时执行"),
    FAIL("2", "上一步失败时执行");

    public final String value;
    public final String name;

    DispatchStrategyEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static DispatchStrategyEnum getDispatchStrategyEnum(String value) {
        // The match is exact and case-sensitive; a null or unknown value such as "3" yields null,
        // so callers must handle that case.
        for (DispatchStrategyEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
