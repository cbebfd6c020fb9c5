package kd.fi.bcm.common.enums.integration;

import java.util.ArrayList;
import java.util.List;

public enum MapScopeEnum {
    EQUALS("1", "等于", "equals"),
    RANGE("2", "范围", "range"),
    INCLUDE("3", "包含", "include"),
    LIKE("4", "匹配", "like"),
    NOT_EQUALS("5", "不等于", "not_equals"),
    NOT_RANGE("6", "不在范围", "not_range"),
    NOT_INCLUDE("7", "不包含", "not_include"),
    NOT_LIKE("8", "不匹配", "not_like");

    public final String index;
    public final String name;
    public final String number;

    MapScopeEnum(String index, String name, String number) {
        this.index = index;
        this.name = name;
        this.number = number;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /** The constant whose name is the given one; null when none is. */
    public static MapScopeEnum getEnumByName(String name) {
        for (MapScopeEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose index is the given one, its name; null when none is. */
    public static String getNameByIndex(String index) {
        for (MapScopeEnum e : values()) {
            if (e.index.equals(index)) {
                return e.name;
            }
        }
        return null;
    }

    /** The constant whose name is the given one, its index; null when none is. */
    public static String getIndexByName(String name) {
        for (MapScopeEnum e : values()) {
            if (e.name.equals(name)) {
                return e.index;
            }
        }
        return null;
    }

    /** The constant whose index is the given one; null when none is. */
    public static MapScopeEnum getEnumByindex(int index) {
        for (MapScopeEnum e : values()) {
            if (e.index.equals(String.valueOf(index))) {
                return e;
            }
        }
        return null;
    }

    public static List<String> getAllName() {
        List<String> names = new ArrayList<>();
        for (MapScopeEnum e : values()) {
            names.add(e.name);
        }
        return names;
    }
}
