package kd.fi.bcm.business.invest.model;


public class InvShareCaseSet {

    public Object get(String field) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:154
        return null;
    }

}
