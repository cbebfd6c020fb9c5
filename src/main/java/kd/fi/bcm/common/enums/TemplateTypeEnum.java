package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/** Template types; type is the stored "templatetype" (2: working paper). */
public enum TemplateTypeEnum {
    FIX(0, "固定报表"),
    DYNA(1, "浮动报表"),
    MSN(2, "底稿"),
    DYNAMICREPORT(3, "动态报表"),
    OTHERWP(7, "其他底稿");

    public final int type;
    public final String name;

    TemplateTypeEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The types of working papers, as stored (text). */
    public static List<String> getWPTypes() {
        return Arrays.asList(String.valueOf(MSN.type), String.valueOf(OTHERWP.type));
    }

    /** The types of ordinary report templates (fixed and floating), as stored (text). */
    public static List<String> getCommonTemplateType() {
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }
}
