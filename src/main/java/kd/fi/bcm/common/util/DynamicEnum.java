package kd.fi.bcm.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * Turns {caption, value} pairs into combo items, appended to the list it was made with.
 */
public class DynamicEnum implements Consumer<String[]> {

    private final List<ComboItem> items;

    public DynamicEnum(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public void accept(String[] keyAndValue) {
        String caption = keyAndValue[0];
        String value = keyAndValue.length > 1 ? keyAndValue[1] : caption;
        items.add(new ComboItem(new LocaleString(caption), value));
    }
}
