package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

public enum InvCaseProcessEnum {
    IRPT("1", "IRpt", false),
    ADJ("2", "ADJ", false),
    EJE("3", "EJE", true),
    EIRPT("4", "EIRpt", true);

    public final String index;
    public final String number;
    public final boolean inv;

    InvCaseProcessEnum(String index, String number, boolean inv) {
        this.index = index;
        this.number = number;
        this.inv = inv;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public boolean isInv() {
        return inv;
    }

    /** The constant whose number is the given one, its index; null when none is. */
    public static String getIndex(String number) {
        for (InvCaseProcessEnum e : values()) {
            if (e.number.equals(number)) {
                return e.index;
            }
        }
        return null;
    }

    /** The constant whose index is the given one, its number; null when none is. */
    public static String getNumber(String index) {
        for (InvCaseProcessEnum e : values()) {
            if (e.index.equals(index)) {
                return e.number;
            }
        }
        return null;
    }

    public static List<String> getAllNumber() {
        List<String> list = new ArrayList<>();
        for (InvCaseProcessEnum e : values()) {
            list.add(e.number);
        }
        return list;
    }

    /** The processes of investment entries. */
    public static List<String> getInvNumber() {
        List<String> list = new ArrayList<>();
        for (InvCaseProcessEnum e : values()) {
            if (e.inv) {
                list.add(e.number);
            }
        }
        return list;
    }
}
