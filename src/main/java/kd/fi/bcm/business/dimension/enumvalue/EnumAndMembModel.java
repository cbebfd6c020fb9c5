package kd.fi.bcm.business.dimension.enumvalue;

import kd.fi.bcm.common.enums.DataTypeEnum;

public class EnumAndMembModel {
    private DataTypeEnum dataTypeEnum;
    private String dimNum;
    private String memNum;

    public DataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getMemNum() {
        return memNum;
    }
}
