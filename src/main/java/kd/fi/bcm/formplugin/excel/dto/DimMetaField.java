/*
 * Describes how one field of a dimension member form is shown in the spreadsheet client: its
 * label, order, visibility, whether it accepts null or is read-only, and, for choice fields, its
 * list of ComboItem text/value pairs. It is a plain serializable bean with no logic linking the
 * fields.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.List;

/** A field of a dimension member form as the Excel add-in lays it out. */
public class DimMetaField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private boolean visible;
    /**
     * A primitive int, so it reads 0 when it is never set.
     */
    private int sequ;
    private String name;
    /**
     * Stays null, not empty, until set. Readers must handle both null and an empty list for fields
     * without choices.
     */
    private List<ComboItem> comboItems;
    private boolean enableNull;
    private boolean readonly;
    /**
     * Stored and returned unchanged. No code here links it to name or displayName.
     */
    private String displayProp;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSequ() {
        return sequ;
    }

    public void setSequ(int sequ) {
        this.sequ = sequ;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
