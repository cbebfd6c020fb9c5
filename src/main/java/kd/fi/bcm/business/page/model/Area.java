package kd.fi.bcm.business.page.model;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class Area {
    private LocaleString width;
    private List<Element> elementListList;
    private String userDefindSign;
    private boolean showLabel;
    private String sign;

    public Area(String arg0) {
    }

    public Area(String arg0, int arg1) {
    }

    public void addElement(Object arg0) {
        // TODO behaviour
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    public String getSign() {
        return sign;
    }

    public void removeElememt(String arg0) {
        // TODO behaviour
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setUserDefindSign(String userDefindSign) {
        this.userDefindSign = userDefindSign;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
