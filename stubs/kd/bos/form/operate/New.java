// Stand-in for the host platform: the operation that opens a new record of the entity a list or bill shows.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;

public class New extends FormOperate {
    public New() {
    }

    @Override
    public OperationResult execute() {
        BillShowParameter parameter = new BillShowParameter();
        String formId = getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : getView().getFormId();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.ADDNEW);
        getView().showForm(parameter);
        return success();
    }
}
