package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes an invested-company template may post to, each with the character its page's process combo holds: the
 * equity offset EOE or the offset entries EJE (the page's defaults), the adjustment process ERAdj of an adjustment
 * template, and the other processes its import accepts.
 */
public enum InvProcessEnum {
    EOE('1', "EOE"),
    EJE('2', "EJE"),
    ERADJ('3', "ERAdj"),
    ADJ('4', "ADJ"),
    CADJ('5', "CADJ"),
    CCADJ('6', "CCADJ"),
    RADJ('7', "RAdj");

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
