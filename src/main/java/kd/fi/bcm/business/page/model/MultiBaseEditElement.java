package kd.fi.bcm.business.page.model;

public class MultiBaseEditElement extends BaseEditElement {

    public MultiBaseEditElement(String arg0, String arg1, String arg2) {
    }
}
