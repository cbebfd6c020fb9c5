package kd.fi.bcm.common.enums.integration;

import java.util.ArrayList;
import java.util.List;

public enum ComputeOprtEnum {
    PLUS("1", "加", "+", "plus"),
    MINUS("2", "减", "-", "minus");

    public final String index;
    public final String name;
    public final String symbol;
    public final String number;

    ComputeOprtEnum(String index, String name, String symbol, String number) {
        this.index = index;
        this.name = name;
        this.symbol = symbol;
        this.number = number;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getNumber() {
        return number;
    }

    /** The constant whose name is the given one; null when none is. */
    public static ComputeOprtEnum getEnumByName(String name) {
        for (ComputeOprtEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose symbol is the given one; null when none is. */
    public static ComputeOprtEnum getEnumBySymbol(String symbol) {
        for (ComputeOprtEnum e : values()) {
            if (e.symbol.equals(symbol)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose index is the given one, its name; null when none is. */
    public static String getNameByIndex(String index) {
        for (ComputeOprtEnum e : values()) {
            if (e.index.equals(index)) {
                return e.name;
            }
        }
        return null;
    }

    /** The constant whose name is the given one, its index; null when none is. */
    public static String getIndexByName(String name) {
        for (ComputeOprtEnum e : values()) {
            if (e.name.equals(name)) {
                return e.index;
            }
        }
        return null;
    }

    /** The operator with the id (its index, as any object); null when none has it. */
    public static ComputeOprtEnum getEnumByid(Object id) {
        for (ComputeOprtEnum e : values()) {
            if (id != null && e.index.equals(String.valueOf(id))) {
                return e;
            }
        }
        return null;
    }

    public static List<String> getAllName() {
        List<String> names = new ArrayList<>();
        for (ComputeOprtEnum e : values()) {
            names.add(e.name);
        }
        return names;
    }
}
