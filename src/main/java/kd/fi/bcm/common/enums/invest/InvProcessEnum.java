package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

public enum InvProcessEnum {
    EIRPT('1', "EIRpt"),
    EJE('2', "EJE"),
    IRPT('3', "IRpt");

    public final char index;
    public final String number;

    InvProcessEnum(char index, String number) {
        this.index = index;
        this.number = number;
    }

    public char getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    /** The index character of the process; '0' when the number is none of them. */
    public static char getIndex(String number) {
        for (InvProcessEnum e : values()) {
            if (e.number.equals(number)) {
                return e.index;
            }
        }
        return '0';
    }

    /** The process whose index is the given (first) character. */
    public static String getNumber(char index) {
        for (InvProcessEnum e : values()) {
            if (e.index == index) {
                return e.number;
            }
        }
        return null;
    }

    public static List<String> getAllNumber() {
        List<String> list = new ArrayList<>();
        for (InvProcessEnum e : values()) {
            list.add(e.number);
        }
        return list;
    }
}
