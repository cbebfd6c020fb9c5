package kd.fi.bcm.common.enums;

/** The applications; appnum is the app number, oIndex the model field "reporttype". */
public enum ApplicationTypeEnum {
    CM("cm", "1", "1", "合并报表"),
    RPT("rpt", "2", "2", "报表平台"),
    FIDM("fidm", "3", "3", "财务数据中心"),
    EB("eb", "4", "4", "全面预算"),
    BGMD("bgmd", "5", "5", "预算数据模型"),
    BGBD("bgbd", "6", "6", "预算编制"),
    BGM("bgm", "7", "7", "预算管理"),
    BGC("bgc", "8", "8", "预算控制"),
    FAR("far", "9", "9", "财务分析"),
    DI("di", "10", "10", "数据集成"),
    PUB("pub", "0", "0", "公共"),
    UNRPT("unrpt", "-1", "-1", "非报表应用"),
    WF("wf", "11", "11", "工作流"),
    IEP("iep", "12", "12", "智能集成平台");

    public final String appnum;
    public final String oIndex;
    public final String index;
    public final String name;

    ApplicationTypeEnum(String appnum, String oIndex, String index, String name) {
        this.appnum = appnum;
        this.oIndex = oIndex;
        this.index = index;
        this.name = name;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose appnum is the given one; null when none is. */
    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
        for (ApplicationTypeEnum e : values()) {
            if (e.appnum.equalsIgnoreCase(appnum)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose oIndex is the given one; null when none is. */
    public static ApplicationTypeEnum getEnumByIndex(String oIndex) {
        for (ApplicationTypeEnum e : values()) {
            if (e.oIndex.equals(oIndex)) {
                return e;
            }
        }
        return null;
    }

    /** The application of the app number; an unknown or empty number gives CM. */
    public static ApplicationTypeEnum getApplication(String appId) {
        ApplicationTypeEnum app = getEnumByNumber(appId);
        return app == null ? CM : app;
    }

    public static boolean isFIDM(ApplicationTypeEnum app) {
        return app == FIDM;
    }

    public static boolean isFAR(ApplicationTypeEnum app) {
        return app == FAR;
    }

    public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        return app == EB || app == BGMD || app == BGBD || app == BGM;
    }

    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appId) {
        return isEBOrBGMDOrBGBDOrBGM(getEnumByNumber(appId));
    }
}
