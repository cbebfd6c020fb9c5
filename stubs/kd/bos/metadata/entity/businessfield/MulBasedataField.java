// Stand-in for the host platform: the designer metadata of a multi-value base-data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;

public class MulBasedataField extends BasedataField {

    @Override
    protected BasedataEdit newEdit() {
        return new MulBasedataEdit();
    }
}
