package kd.fi.bcm.business.page.model;

public class PageBasicInfo {
    private Object sign;

    public Object getSign() {
        return sign;
    }
}
