// Stand-in for the host platform: the operation that opens a new record of the entity a list or bill shows.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;

public class New extends BillFormOperate {
    public New() {
    }

    @Override
    protected boolean prepare(BillShowParameter parameter, OperationResult result) {
        parameter.setStatus(OperationStatus.ADDNEW);
        return true;
    }
}
