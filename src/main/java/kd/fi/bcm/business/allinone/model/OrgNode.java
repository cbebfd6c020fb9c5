package kd.fi.bcm.business.allinone.model;

public class OrgNode {
    private String number;

    public String getNumber() {
        return number;
    }
}
