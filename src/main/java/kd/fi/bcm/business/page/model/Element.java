package kd.fi.bcm.business.page.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

public class Element extends PageBasicInfo {
    private String name;
    private Style style;
    private Area area;
    private String lock;
    private LocaleString width;
    private LocaleString labelWidth;
    private LocaleString height;
    private int fontSize;
    private String fieldTextAlign;
    private Consumer<FieldAp> customStyle;

    public Object check(IFormView arg0) {
        // Not done: what an element checks is not shown by any caller.
        return null;
    }

    public Area getArea() {
        return area;
    }

    public Control getControl(IFormView arg0) {
        // The form control bound to this element: the one keyed by the element's sign.
        return arg0 == null || getSign() == null ? null : arg0.getControl(getSign());
    }

    public String getName() {
        return name;
    }

    public Style getStyle() {
        return style;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public void setCustomStyle(Consumer<FieldAp> customStyle) {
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

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    private final Map<String, Object> userObjects = new HashMap<>(4);

    protected Element() {
    }

    protected Element(String name, String sign) {
        super(sign);
        this.name = name;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    /** Keeps the element's value in the page cache under its sign. */
    public void setValue(IPageCache cache, Object value) {
        if (value == null) {
            cache.remove(getSign());
        } else {
            cache.put(getSign(), String.valueOf(value));
        }
    }

    /** The element's value as kept in the page cache (text), or null. */
    public Object getValue(IPageCache cache) {
        return cache.get(getSign());
    }

    @Override
    public String getSign() {
        return super.getSign();
    }

    @Override
    public void setSign(String sign) {
        super.setSign(sign);
    }
}
