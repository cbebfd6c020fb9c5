package kd.fi.bcm.business.page.model;

import java.io.Serializable;

/** What areas and elements of a dynamically built page have in common: their sign (key). */
public class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sign;

    public PageBasicInfo() {
    }

    public PageBasicInfo(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
