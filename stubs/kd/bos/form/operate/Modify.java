// Stand-in for the host platform: the operation that opens the selected record of a list for editing.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;

public class Modify extends FormOperate {
    public Modify() {
    }

    @Override
    public OperationResult execute() {
        BillShowParameter parameter = new BillShowParameter();
        String formId = getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : getView().getFormId();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (getListSelectedData().isEmpty()) {
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            none.setMessage("no row selected");
            return none;
        }
        parameter.setPkId(getListSelectedData().get(0).getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.EDIT);
        getView().showForm(parameter);
        return success();
    }
}
