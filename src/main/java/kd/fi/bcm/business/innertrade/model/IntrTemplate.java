package kd.fi.bcm.business.innertrade.model;


public class IntrTemplate {
    private String number;
    private Object versionNumber;

    public String getNumber() {
        return number;
    }

    public Object getVersionNumber() {
        return versionNumber;
    }

}
