package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String text;
    private String value;

    public void setText(String p0) {
        this.text = p0;
    }

    public void setValue(String p0) {
        this.value = p0;
    }
}
