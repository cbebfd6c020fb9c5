// Stand-in for the host platform: the operation that opens a new record holding the values of the focused one (on a list),
// or makes the page a new record holding its own values (on an edit page).
package kd.bos.form.operate;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.list.IListView;

public class Copy extends BillFormOperate {
    public Copy() {
    }

    @Override
    public OperationResult execute() {
        if (getView() instanceof IListView) {
            return super.execute();
        }
        // an edit page shows the same form as a new record holding its values, without ids, under the same custom parameters
        ((AbstractFormDataModel) getView().getModel()).copyData();
        getView().setStatus(OperationStatus.ADDNEW);
        ((AbstractFormView) getView()).firePlugins(p -> p.afterCopyData(new EventObject(getView())));
        return success();
    }

    @Override
    protected boolean prepare(BillShowParameter parameter, OperationResult result) {
        ListSelectedRow row = getListFocusRow();
        if (row != null) {
            parameter.setCustomParam("copyFrom", row.getPrimaryKeyValue());
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        return true;
    }
}
