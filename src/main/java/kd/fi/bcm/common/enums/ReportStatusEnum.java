/*
 * Defines the workflow states of a report (unweave, weaving, commit, complete, back), each with a
 * one-letter stored status, an English number and a label. getStatusEnumBy resolves a stored
 * letter, and getOperateMessage gives the operation that moves a report into a state, with its
 * success and failure messages.
 */
package kd.fi.bcm.common.enums;

public enum ReportStatusEnum {
    UNWEAVE("A", "unweave", "未编制"),
    WEAVING("B", "weaving", "编制中"),
    COMMIT("C", "commit", "已提交"),
    COMPLETE("D", "complete", "已审核"),
    BACK("E", "back", "已退回");

    public final String status;
    public final String number;
    public final String text;

    ReportStatusEnum(String status, String number, String text) {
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
    public static ReportStatusEnum getStatusEnumBy(String status) {
        for (ReportStatusEnum e : values()) {
            // A null or unknown letter gives null, and letters are case-sensitive.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }

    /**
     * status(), number() and text() return the same fields as the get methods.
     */
    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    public String text() {
        return text;
    }

    /** The operation that leads to the status, with its success and failure texts; empty texts for none. */
    public static kd.fi.bcm.common.Tuple<String, String, String> getOperateMessage(ReportStatusEnum status) {
        if (status == COMMIT) {
            return kd.fi.bcm.common.Tuple.create("提交", "提交成功", "提交失败");
        }
        if (status == COMPLETE) {
            return kd.fi.bcm.common.Tuple.create("审核", "审核成功", "审核失败");
        }
        if (status == BACK) {
            return kd.fi.bcm.common.Tuple.create("退回", "退回成功", "退回失败");
        }
        // WEAVING maps to the reverse-audit operation; UNWEAVE and a null status fall through to
        // the triple of empty strings.
        if (status == WEAVING) {
            return kd.fi.bcm.common.Tuple.create("反审核", "反审核成功", "反审核失败");
        }
        return kd.fi.bcm.common.Tuple.create("", "", "");
    }
}
