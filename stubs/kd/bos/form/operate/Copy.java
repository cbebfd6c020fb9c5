// Stand-in for the host platform: the operation that opens a new record holding the values of the focused one.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;

public class Copy extends BillFormOperate {
    public Copy() {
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
