// Stand-in for the host platform: the editor of a multi-value base-data field; a pick sets all the rows picked.
package kd.bos.form.field;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class MulBasedataEdit extends BasedataEdit {

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    /** All the primary keys picked. */
    @Override
    protected Object pickedValue(ListSelectedRowCollection rows) {
        return keys(rows);
    }
}
