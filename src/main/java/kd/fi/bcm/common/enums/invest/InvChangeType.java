/*
 * Lists three change kinds, each carrying only a display description and no separate code.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvChangeType {
    None("无变动"),
    Add("新增"),
    Reduce("减少");

    public final String desc;

    InvChangeType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
