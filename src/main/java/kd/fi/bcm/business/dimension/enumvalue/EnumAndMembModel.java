package kd.fi.bcm.business.dimension.enumvalue;

import kd.fi.bcm.common.enums.DataTypeEnum;

public class EnumAndMembModel {
    private DataTypeEnum dataTypeEnum;
    private String dimNum;
    private String memNum;

    public EnumAndMembModel() {
    }

    /** The data type of a cell and the dimension and member that set it. */
    public EnumAndMembModel(DataTypeEnum dataTypeEnum, String dimNum, String memNum) {
        this.dataTypeEnum = dataTypeEnum;
        this.dimNum = dimNum;
        this.memNum = memNum;
    }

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
