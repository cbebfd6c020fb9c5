/*
 * Codes whether a check formula is disabled ("0") or enabled ("1"), with Chinese labels.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CHKFormulaStatusEnum {
    disable("0", "禁用"),
    enable("1", "启用");

    public final String index;
    public final String name;

    CHKFormulaStatusEnum(String index, String name) {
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
