package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/** A combo item (shown text and stored value) of a dimension field. */
public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
