// Stand-in for the host platform: the user's setting for one column of a grid.
package kd.bos.entity.operate;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString name;
    private int width;
    private String textAlign;
    private String fieldKey;
    private Boolean freeze = Boolean.FALSE;
    private boolean hide;
    private List<GridConfigurationRow> children;

    public GridConfigurationRow() {
    }

    public GridConfigurationRow(LocaleString name, int width, String textAlign, String fieldKey) {
        this.name = name;
        this.width = width;
        this.textAlign = textAlign;
        this.fieldKey = fieldKey;
    }

    public LocaleString getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(Boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public List<GridConfigurationRow> getChildren() {
        return children;
    }

    public void setChildren(List<GridConfigurationRow> children) {
        this.children = children;
    }
}
