// Stand-in for the host platform: the operation that opens a new record holding the values of the selected one.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;

public class Copy extends FormOperate {
    public Copy() {
    }

    @Override
    public OperationResult execute() {
        BillShowParameter parameter = new BillShowParameter();
        String formId = getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : getView().getFormId();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (!getListSelectedData().isEmpty()) {
            parameter.setCustomParam("copyFrom", getListSelectedData().get(0).getPrimaryKeyValue());
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        getView().showForm(parameter);
        return success();
    }
}
