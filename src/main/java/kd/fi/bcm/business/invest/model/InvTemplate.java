package kd.fi.bcm.business.invest.model;


public class InvTemplate {
    private Object number;
    private Object versionNumber;

    public Object getNumber() {
        return number;
    }

    public Object getVersionNumber() {
        return versionNumber;
    }

}
