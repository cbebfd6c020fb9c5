package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class DimMetaField implements Serializable {

    private static final long serialVersionUID = 1L;
    private String displayName;
    private boolean visible;
    private int sequ;
    private String name;
    private java.util.List<kd.fi.bcm.formplugin.excel.dto.ComboItem> comboItems;
    private boolean enableNull;
    private boolean readonly;
    private String displayProp;

    public void setDisplayName(String p0) {
        this.displayName = p0;
    }

    public void setVisible(boolean p0) {
        this.visible = p0;
    }

    public void setSequ(int p0) {
        this.sequ = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setComboItems(java.util.List<kd.fi.bcm.formplugin.excel.dto.ComboItem> p0) {
        this.comboItems = p0;
    }

    public void setEnableNull(boolean p0) {
        this.enableNull = p0;
    }

    public void setReadonly(boolean p0) {
        this.readonly = p0;
    }

    public void setDisplayProp(String p0) {
        this.displayProp = p0;
    }
}
