/*
 * The stage operations commit, back and approve, each with a text code, a label and the item key
 * of its button.
 */
package kd.fi.bcm.common.enums;

public enum StageOpTypeEnum {
    COMMIT("1", "提交", "btn_stagecommit"),
    BACK("2", "退回", "btn_stageback"),
    APPR("3", "审批", "btn_stageappr");

    public final String code;
    public final String text;
    /**
     * The button key, built as "btn_stage" plus the operation, e.g. btn_stagecommit.
     */
    public final String item;

    StageOpTypeEnum(String code, String text, String item) {
        this.code = code;
        this.text = text;
        this.item = item;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public String getItem() {
        return item;
    }

    /** The constant whose code is the given one; null when none is. */
    public static StageOpTypeEnum getEnumByCode(String code) {
        for (StageOpTypeEnum e : values()) {
            // A null or unknown code gives null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
