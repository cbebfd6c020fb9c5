// Stand-in for the host platform: the editor of an item-class field, whose base-data type another field chooses.
package kd.bos.form.field;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.list.ListShowParameter;

public class ItemClassEdit extends BasedataEdit {
    /** The pick list of the entity that the type field names in the row clicked (or the entry's current row). */
    @Override
    protected ListShowParameter createShowListForm(BasedataProp prop) {
        ListShowParameter parameter = super.createShowListForm(prop);
        if (prop instanceof ItemClassProp && getModel() != null) {
            String typeField = ((ItemClassProp) prop).getTypePropName();
            Object type = clickedRow < 0 ? getModel().getValue(typeField) : getModel().getValue(typeField, clickedRow);
            parameter.setBillFormId(type == null || type.toString().isEmpty() ? null : type.toString());
        }
        return parameter;
    }
}
