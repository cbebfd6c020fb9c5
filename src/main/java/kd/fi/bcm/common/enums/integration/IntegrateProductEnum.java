/*
 * Twenty integration products, each identified by a string number and a display name. Several
 * numbers are prefixes of others (NG, NGACC, NGACC_C; DI, DIMID, DIMIDEX), so code that tells
 * products apart must compare whole numbers, not test the start.
 */
package kd.fi.bcm.common.enums.integration;

public enum IntegrateProductEnum {
    XExtendProduct("XExtend", "扩展产品"),
    NGProduct("NG", "NG"),
    NGACCProduct("NGACC", "NG账务"),
    NGBGMODELProduct("NGBGMODEL", "NG预算模型"),
    NGCMMODELProduct("NGCMMODEL", "NG合并模型"),
    NGFRMODELProduct("NGFRMODEL", "NG报表模型"),
    EASREPProduct("EASREP", "EAS报表"),
    EASACCProduct("EASACC", "EAS账务"),
    JQONLINEProduct("JQONLINE", "金穗在线"),
    EXCELIMPORTProduct("EXCEL", "Excel导入"),
    JQProduct("JQ", "金穗"),
    MIDLIBProduct("MIDLIB", "中间库"),
    DIProduct("DI", "数据集成"),
    DIMIDProduct("DIMID", "数据集成中间库"),
    DIMIDEXProduct("DIMIDEX", "数据集成中间库扩展"),
    DIISCEXProduct("DIISCEX", "数据集成集成云扩展"),
    DICMProduct("DICM", "数据集成合并"),
    DICMEXTProduct("DICMEXT", "数据集成合并扩展"),
    DIPUSH2EASREPProduct("DIPUSH2EASREP", "数据集成推送EAS报表"),
    NGACC_CProduct("NGACC_C", "NG账务（云）");

    public final String number;
    public final String name;

    IntegrateProductEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
