// Stand-in for the host platform: the save operation of a form or list (the source of its operation events).
package kd.bos.entity.operate;

import kd.bos.form.operate.DefaultDynamicFormOperate;

public class Save extends DefaultDynamicFormOperate {
    public Save() {
    }

    /** The entity the operation acts on. */
    public String getEntityId() {
        return getView() == null ? null : getView().getEntityId();
    }
}
