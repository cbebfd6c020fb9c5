/*
 * Marks a check report as normal or consolidated by the text signs "normal" and "merge", with
 * Chinese labels.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CHKReportType {
    NORMALREPORT("normal", "普通报告"),
    MERGEREPORT("merge", "合并报告");

    public final String sign;
    public final String name;

    CHKReportType(String sign, String name) {
        this.sign = sign;
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }
}
