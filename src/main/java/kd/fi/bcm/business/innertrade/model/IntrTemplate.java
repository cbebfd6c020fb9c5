package kd.fi.bcm.business.innertrade.model;


public class IntrTemplate {
    private Object number;
    private Object versionNumber;

    public Object getNumber() {
        return number;
    }

    public Object getVersionNumber() {
        return versionNumber;
    }

}
