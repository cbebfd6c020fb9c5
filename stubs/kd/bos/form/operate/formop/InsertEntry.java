// Stand-in for the host platform: inserts a row into an entry at its current row (that row and the rows below move down).
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.EntryGridOperate;

public class InsertEntry extends EntryGridOperate {
    public InsertEntry() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null) {
            getView().getModel().insertEntryRow(getEntryKey(), getView().getModel().getEntryCurrentRowIndex(getEntryKey()));
        }
        return success();
    }
}
