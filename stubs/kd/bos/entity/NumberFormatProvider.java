// Stand-in for the host platform: the number formats of some fields of report rows.
package kd.bos.entity;

import java.util.Collection;

public class NumberFormatProvider {
    private final Object fields;
    private final Collection<?> data;

    public NumberFormatProvider(Object fields, Collection<?> data) {
        this.fields = fields;
        this.data = data;
    }

    public Object getFields() {
        return fields;
    }

    public Collection<?> getData() {
        return data;
    }
}
