package kd.fi.bcm.business.integration.model;


public class SrcDimCommonModel {
    private String name;
    private String id;
    private Object number;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Object getNumber() {
        return number;
    }

    public void setId(String text) {
        // PENDING formplugin/intergration/di/DIDimMemberMulSelectF7.java:123; formplugin/intergration/scheme/DimMemberMulSelectF7.java:136
    }

    public void setNumber(String text) {
        // PENDING formplugin/intergration/di/DIDimMemberMulSelectF7.java:124; formplugin/intergration/scheme/DimMemberMulSelectF7.java:137
    }

    public void setName(String text) {
        // PENDING formplugin/intergration/di/DIDimMemberMulSelectF7.java:125; formplugin/intergration/scheme/DimMemberMulSelectF7.java:138
    }

}
