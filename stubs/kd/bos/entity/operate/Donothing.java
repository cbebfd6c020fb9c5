// Stand-in for the host platform: the donothing operation of a form or list (the source of its operation events).
package kd.bos.entity.operate;

import kd.bos.form.operate.DefaultDynamicFormOperate;

public class Donothing extends DefaultDynamicFormOperate {
    public Donothing() {
    }

    /**
     * A form button's operation that does nothing itself: only the operation events fire. Where the entity gives the
     * operation's key operation plug-ins (entity/operations), the operation service runs them on the form's data.
     */
    @Override
    protected kd.bos.entity.operate.result.OperationResult invokeOperation() {
        if (kd.bos.servicehelper.operation.OperationServiceHelper.hasPlugIns(getEntityId(), getOperateKey())
                || mustInputRefusal(getOperateKey(), null, null) != null) { // bound to a button, it is refused as a save is
            return super.invokeOperation();
        }
        return success();
    }

    /** The entity the operation acts on. */
    public String getEntityId() {
        return getView() == null ? null : getView().getEntityId();
    }
}
