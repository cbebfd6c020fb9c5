/*
 * Codes the effect of a check rule (warn and record it in the report, warn only, or forbid) as
 * text "0" to "2", with a reverse lookup.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CHKCheckEffectEnum {
    NoteAndReport("0", "提示并记录报告"),
    TipAndNotReport("1", "提示不记录报告"),
    Forbid("2", "禁止");

    public final String index;
    public final String name;

    CHKCheckEffectEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
        for (CHKCheckEffectEnum e : values()) {
            // The text must match exactly, so a padded value such as " 1", or null, gives null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
