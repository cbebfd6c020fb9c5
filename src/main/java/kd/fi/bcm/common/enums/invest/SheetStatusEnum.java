/*
 * Marks how a sheet came about: auto, hand or storage, each with a lower-case status string and a
 * display text. getStatusEnumBy resolves a stored status back to its constant.
 */
package kd.fi.bcm.common.enums.invest;

public enum SheetStatusEnum {
    AUTO("auto", "自动"),
    HAND("hand", "手工"),
    STORAGE("storage", "已保存");

    public final String status;
    public final String text;

    SheetStatusEnum(String status, String text) {
        this.status = status;
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    /** The constant whose status is the given one; null when none is. */
    public static SheetStatusEnum getStatusEnumBy(String status) {
        for (SheetStatusEnum e : values()) {
            // The comparison is exact and case-sensitive, so "AUTO" does not resolve.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }

    /**
     * status() and text() return the same fields as getStatus() and getText().
     */
    public String status() {
        return status;
    }

    public String text() {
        return text;
    }
}
