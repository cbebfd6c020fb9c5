// Stand-in for the host platform: an operation of the entity a form shows (save, submit, audit, delete, ...), run by the operation service.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DefaultDynamicFormOperate extends FormOperate {
    public DefaultDynamicFormOperate() {
    }

    /**
     * On a list: the operation on the selected rows' primary keys. On a form: the operation on the
     * form's data entity. An operation the entity does not define (for example a form button's
     * "donothing") only fires the operation events.
     */
    @Override
    public OperationResult execute() {
        return invokeOperation();
    }

    /** The operation's own work, which execute runs. */
    protected OperationResult invokeOperation() {
        String key = getOperateKey();
        if (key == null || key.startsWith("donothing")) {
            return success();
        }
        String entity = getView().getEntityId();
        if (getView() instanceof IListView) {
            Object[] pks = getListSelectedData().getPrimaryKeyValues();
            return OperationServiceHelper.executeOperate(key, entity, pks, getOption());
        }
        DynamicObject data = getView().getModel().getDataEntity(true);
        if ("save".equals(key)) {
            // the platform stamps who created and last changed the data of a form it saves
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            long userId = kd.bos.context.RequestContext.get().getCurrUserId();
            if (data.get("creator") == null) {
                data.set("creator", userId);
                data.set("createtime", now);
            }
            data.set("modifier", userId);
            data.set("modifytime", now);
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, new DynamicObject[] {data}, getOption());
        if (result != null && result.isSuccess()) {
            getView().getModel().setDataChanged(false);
        }
        return result;
    }
}
