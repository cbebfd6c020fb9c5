// Stand-in for the host platform: the designer metadata of a combo field and its choices.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboEdit;

public class ComboField extends Field<ComboEdit> {
    private List<ComboItem> items = new ArrayList<>();

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    /** An editor offering the visible choices, in their order. */
    @Override
    protected ComboEdit newEdit() {
        ComboEdit edit = new ComboEdit();
        List<kd.bos.form.field.ComboItem> choices = new ArrayList<>();
        List<ComboItem> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        for (ComboItem item : sorted) {
            if (item.isItemVisible()) {
                choices.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
            }
        }
        edit.setComboItems(choices);
        return edit;
    }
}
