// Stand-in for the host platform: the designer metadata of a column of an entry grid.
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {
    private int fieldStyle;

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fieldStyle", fieldStyle);
        return map;
    }
}
