/*
 * Maps each adjustment type to its text value, the business rule catalog numbers it covers, a
 * display name and the form id that edits its drafts. getAdjustTypeByVal finds a constant by
 * value.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

public enum AdjustTypeEnum {
    /**
     * RPT, ERPT and RPTLEAF share one form id, and RPT and RPTLEAF share the IRpt catalog list.
     * Neither the form id nor the numbers identify a constant uniquely; only value does.
     */
    RPT("rpt", Arrays.asList("IRpt"), "报表调整", "bcm_rptadjustdraft_merge"),
    ADJUST("adjust", Arrays.asList("ADJ","DADJ"), "调整分录", "bcm_rptadjustdraft_adjust"),
    ELIM("elim", Arrays.asList("EJE","EIT","EICA","EOE","ECF","EOther"), "抵销分录", "bcm_rptadjustdraft_offset"),
    ERPT("erpt", Arrays.asList("ERpt"), "合并报表调整", "bcm_rptadjustdraft_merge"),
    RPTLEAF("rptleaf", Arrays.asList("IRpt"), "单体报表", "bcm_rptadjustdraft_merge");

    public final String value;
    public final List<String> numbers;
    public final String name;
    public final String formId;

    AdjustTypeEnum(String value, List<String> numbers, String name, String formId) {
        this.value = value;
        // Arrays.asList lists are fixed-size, so callers of getNumbers cannot add or remove
        // entries.
        this.numbers = numbers;
        this.name = name;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public String getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    /** The constant whose value is the given one; null when none is. */
    public static AdjustTypeEnum getAdjustTypeByVal(String value) {
        for (AdjustTypeEnum e : values()) {
            // The match is exact and case-sensitive. A null argument gives false for each
            // constant, so the method returns null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
