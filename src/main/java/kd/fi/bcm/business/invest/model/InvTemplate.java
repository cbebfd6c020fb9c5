package kd.fi.bcm.business.invest.model;


public class InvTemplate {
    private String number;
    private String versionNumber;

    public String getNumber() {
        return number;
    }

    /** The template version as text, e.g. "1.0". */
    public String getVersionNumber() {
        return versionNumber;
    }

}
