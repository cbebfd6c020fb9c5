package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum EntrySourceEnum {
    // a row typed on an entry page (addChangeDataSign, the save's default, the Excel entry: 3), a normal source as the first
    // lists name them (1, 3, 5, 7, 8)
    MANUAL(3, "手工"),
    CHECKAUTOCREATE(1, "对账自动生成"),
    // the linkage sources are 2, 4 and 6, as the entry pages query them
    MANUALLINKAGECREATE(2, "手工联动生成"),
    CHECKLINKAGECREATE(4, "对账联动生成"),
    INVLINKAGECREATE(6, "投资联动生成"),
    // chosen: the name of the source that the adjustment import gives its rows (AdjustCommonImportPlugin: 7)
    IMPORTCREATE(7, "导入生成");

    public final int value;
    public final String name;

    EntrySourceEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The sources of rows that were created by linkage. */
    public static List<Integer> getLinkList() {
        return Arrays.asList(MANUALLINKAGECREATE.value, CHECKLINKAGECREATE.value, INVLINKAGECREATE.value);
    }

    public static List<String> getLinkListToString() {
        List<String> list = new ArrayList<>();
        for (Integer v : getLinkList()) {
            list.add(String.valueOf(v));
        }
        return list;
    }

    /** The sources of rows that were not created by linkage, as stored (text). */
    public static List<String> getEntrySources() {
        List<String> list = new ArrayList<>();
        for (EntrySourceEnum e : values()) {
            if (!getLinkList().contains(e.value)) {
                list.add(String.valueOf(e.value));
            }
        }
        return list;
    }
}
