package kd.fi.bcm.business.invest.model;


public class InvTemplate {
    private String number;
    private Object versionNumber;

    public String getNumber() {
        return number;
    }

    public Object getVersionNumber() {
        return versionNumber;
    }

}
