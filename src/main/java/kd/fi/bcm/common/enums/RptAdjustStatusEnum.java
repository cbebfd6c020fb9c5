package kd.fi.bcm.common.enums;

public enum RptAdjustStatusEnum {
    // chosen: the number and text of the status "0" that a new adjustment starts with (the entry list's default and the import's)
    NEW("0", "new", "新增"),
    TEMPSAVE("A", "tempsave", "暂存"),
    SAVE("B", "save", "已保存"),
    COMMIT("C", "commit", "已提交"),
    AUDIT("D", "audit", "已审核"),
    BACK("E", "back", "已退回"),
    RATIFY("F", "ratify", "已批准"),
    CANCEL_RATIFY("G", "cancelratify", "取消批准"),
    CANCEL_COMMIT("H", "cancelcommit", "撤销提交");

    public final String status;
    public final String number;
    public final String text;

    RptAdjustStatusEnum(String status, String number, String text) {
        this.status = status;
        this.number = number;
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    /** The constant whose status is the given one; null when none is. */
    public static RptAdjustStatusEnum getStatusEnumBy(String status) {
        for (RptAdjustStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one; null when none is. */
    public static RptAdjustStatusEnum getStatusByNumber(String number) {
        for (RptAdjustStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    public String text() {
        return text;
    }
}
