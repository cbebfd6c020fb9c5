/*
 * Lists the child items of two application settings, keyed by the setting number CM003 or CM045,
 * which ConfigEnum also defines with the shared child-config form. Three items are written out in
 * full with config true. Six are built from entry sources through a second constructor that fixes
 * the setting to CM003 and config to false. getValuesByConfigNumber picks one setting's items in
 * declaration order.
 */
package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.EntrySourceEnum;

public enum ChildConfigEnum {
    LOCKCELL("CM045", "lockcell", "锁定单元格", "锁定单元格", "锁定单元格", true),
    INVAUTOCREATE("CM003", "invautocreate", "投资自动生成", "投资自动生成", "投资自动生成", true),
    // CM003's items by entry source: whether an automatic entry's rows of that source may be changed
    // (AdjustOperationContext.checkCanOperAutoElim reads them under the source's value); off until an administrator allows it
    MANUALSOURCE(EntrySourceEnum.MANUAL),
    CHECKAUTOCREATESOURCE(EntrySourceEnum.CHECKAUTOCREATE),
    MANUALLINKAGECREATESOURCE(EntrySourceEnum.MANUALLINKAGECREATE),
    CHECKLINKAGECREATESOURCE(EntrySourceEnum.CHECKLINKAGECREATE),
    INVLINKAGECREATESOURCE(EntrySourceEnum.INVLINKAGECREATE),
    IMPORTCREATESOURCE(EntrySourceEnum.IMPORTCREATE),
    /**
     * This is the second CM045 item and is declared last, so it follows LOCKCELL in CM045's list.
     */
    BOTTOMREFRESH("CM045", "bottomrefresh", "底部刷新", "底部刷新", "底部刷新", true);

    public final String configNumber;
    public final String businesstypevalue;
    public final String name;
    public final String presetname;
    public final String entrydescription;
    public final boolean config;

    ChildConfigEnum(String configNumber, String businesstypevalue, String name, String presetname, String entrydescription, boolean config) {
        this.configNumber = configNumber;
        this.businesstypevalue = businesstypevalue;
        this.name = name;
        this.presetname = presetname;
        this.entrydescription = entrydescription;
        this.config = config;
    }

    ChildConfigEnum(EntrySourceEnum source) {
        // The business type value is the source's value as text, and all three labels take the
        // source's name.
        this("CM003", String.valueOf(source.getValue()), source.getName(), source.getName(), source.getName(), false);
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    public String getName() {
        return name;
    }

    public String getPresetname() {
        return presetname;
    }

    public String getEntrydescription() {
        return entrydescription;
    }

    public boolean isConfig() {
        return config;
    }

    /** The child settings of the setting. */
    public static List<ChildConfigEnum> getValuesByConfigNumber(String configNumber) {
        List<ChildConfigEnum> list = new ArrayList<>();
        for (ChildConfigEnum e : values()) {
            // Matches exactly. "CM003" gives INVAUTOCREATE and the six source items; "CM045" gives
            // LOCKCELL and BOTTOMREFRESH; an unknown or null number gives an empty list.
            if (e.configNumber.equals(configNumber)) {
                list.add(e);
            }
        }
        return list;
    }
}
