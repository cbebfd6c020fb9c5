/*
 * Lists the four kinds of change an investment case can record, each with a string index "1" to
 * "4" and a display text.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvCaseChangeTypeEnum {
    ADD("1", "新增投资"),
    INCREASE("2", "增持"),
    DECREASE("3", "减持"),
    DISPOSE("4", "处置");

    public final String index;
    public final String text;

    InvCaseChangeTypeEnum(String index, String text) {
        this.index = index;
        this.text = text;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }
}
