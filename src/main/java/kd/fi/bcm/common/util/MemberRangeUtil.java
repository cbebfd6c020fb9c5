package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Texts of member ranges (RangeEnum): "name" forms for display ("name的本身及所有下级") and number
 * forms ("IDescendants") for import and export.
 */
public class MemberRangeUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The member's name with its range; a member taken by itself (or with an unknown range) shows just the name. */
    public static String getMemberRangeStr(String memberName, int scope) {
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        if (range == null || range == RangeEnum.VALUE_10) {
            return memberName;
        }
        return memberName + ResManager.loadKDString("的", "MemberRangeUtil_0", "fi-bcm-common", new Object[0]) + range.getName();
    }

    public static String getMemberRangeStr(String memberName, Integer scope) {
        return scope == null ? memberName : getMemberRangeStr(memberName, scope.intValue());
    }

    /** The range's number (e.g. "IDescendants"); "" for a scope that is no range. */
    public static String getMemberRangeNumber(int scope) {
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range == null ? "" : range.getNumber();
    }

    /** The range value of a range number or name; a blank or unknown text means the member itself (10). */
    public static Integer covertRangeNumber(String rangeText) {
        if (rangeText == null || rangeText.trim().isEmpty()) {
            return RangeEnum.VALUE_10.getValue();
        }
        String text = rangeText.trim();
        for (RangeEnum range : RangeEnum.values()) {
            if (range.getNumber().equalsIgnoreCase(text) || range.getName().equals(text)
                    || String.valueOf(range.getValue()).equals(text)) {
                return range.getValue();
            }
        }
        return RangeEnum.VALUE_10.getValue();
    }
}
