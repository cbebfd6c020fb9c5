/*
 * Codes the two dimension display modes of checks: formula dimensions (0) and report item
 * dimensions (1).
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CHKDimDisplayEnum {
    FormulaDim(0, "公式维度"),
    Reportitemdim(1, "报表项目维度");

    public final int index;
    public final String name;

    CHKDimDisplayEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
