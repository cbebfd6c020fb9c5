package kd.fi.bcm.business.dimension.enumvalue;

public class EnumAndMembModel {
    private Object dataTypeEnum;
    private String dimNum;
    private String memNum;

    public Object getDataTypeEnum() {
        return dataTypeEnum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getMemNum() {
        return memNum;
    }
}
