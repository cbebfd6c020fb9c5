// Stand-in for the host platform: the operation that opens the focused record of a list for editing.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;

public class Modify extends BillFormOperate {
    public Modify() {
    }

    @Override
    protected boolean prepare(BillShowParameter parameter, OperationResult result) {
        ListSelectedRow row = getListFocusRow();
        if (row == null) {
            result.setSuccess(false);
            result.setMessage("no row selected");
            return false;
        }
        parameter.setPkId(row.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.EDIT);
        return true;
    }
}
