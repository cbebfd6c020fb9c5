// Stand-in for the host platform: the designer metadata of a control; it builds the runtime control and the page's description of it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {
    private String id;
    protected String key;
    private LocaleString name;
    private String parentId;
    private LocaleString width;
    private LocaleString height;
    private String visible = "";
    private boolean hidden;
    private String textAlign;
    private Style style;
    private String foreColor;
    private String backColor;
    private int fontSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    /** The statuses in which the control shows, comma separated: init, new, edit, view, submit, audit. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible == null ? "" : visible;
    }

    /** The statuses of {@link #getVisible()} as bits: new 1, edit 2, view 4, init 8, submit 16, audit 32. */
    public int getVisibleValue() {
        int value = 0;
        String[] names = {"new", "edit", "view", "init", "submit", "audit"};
        for (String status : visible.split(",")) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(status.trim())) {
                    value |= 1 << i;
                }
            }
        }
        return value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** The runtime control of this metadata, with its key. */
    public T buildRuntimeControl() {
        T control = createRuntimeControl();
        control.setKey(key);
        return control;
    }

    /** A new control of the kind this metadata describes. */
    protected abstract T createRuntimeControl();

    /** The page's description of the control: what was set on the metadata. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName().replaceAll("Ap$", "").toLowerCase());
        put(map, "id", id);
        put(map, "key", key);
        put(map, "name", name);
        put(map, "width", width);
        put(map, "height", height);
        put(map, "visible", visible.isEmpty() ? null : visible);
        put(map, "hidden", hidden ? Boolean.TRUE : null);
        put(map, "textAlign", textAlign);
        put(map, "style", style);
        put(map, "foreColor", foreColor);
        put(map, "backColor", backColor);
        put(map, "fontSize", fontSize == 0 ? null : fontSize);
        return map;
    }

    protected static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
