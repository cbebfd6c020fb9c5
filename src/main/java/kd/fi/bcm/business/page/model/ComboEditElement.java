package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.ComboItem;

public class ComboEditElement extends BaseEditElement {
    private List<ComboItem> items;
    private Boolean mustinput;

    public ComboEditElement(String arg0, String arg1, ArrayList<Object> arg2) {
    }

    public ComboEditElement(String arg0, String arg1, List<ComboItem> arg2) {
    }

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public void setMustinput(Boolean mustinput) {
        this.mustinput = mustinput;
    }
}
