package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.metadata.form.Style;

public class Element {
    private String sign;
    private String name;
    private Style style;
    private Area area;
    private String lock;
    private LocaleString width;
    private LocaleString labelWidth;
    private LocaleString height;
    private int fontSize;
    private String fieldTextAlign;
    private Object customStyle;

    public void addUserObject(String arg0, Object arg1) {
        // TODO behaviour
    }

    public Object check(IFormView arg0) {
        // TODO behaviour
        return null;
    }

    public Area getArea() {
        return area;
    }

    public Object getControl(IFormView arg0) {
        // TODO behaviour
        return null;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public Style getStyle() {
        return style;
    }

    public Object getUserObject(String arg0) {
        // TODO behaviour
        return null;
    }

    public boolean getValue(IPageCache arg0) {
        // TODO behaviour
        return false;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public void setCustomStyle(Object customStyle) {
        this.customStyle = customStyle;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setValue(IPageCache arg0, Object arg1) {
        // TODO behaviour
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
