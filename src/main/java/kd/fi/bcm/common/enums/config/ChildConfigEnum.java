package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

public enum ChildConfigEnum {
    LOCKCELL("CM045", "lockcell", "锁定单元格", "锁定单元格", "锁定单元格", true),
    INVAUTOCREATE("CM003", "invautocreate", "投资自动生成", "投资自动生成", "投资自动生成", true),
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
            if (e.configNumber.equals(configNumber)) {
                list.add(e);
            }
        }
        return list;
    }
}
