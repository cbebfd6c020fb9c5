// Stand-in for the host platform: copies the current row of an entry below the rows.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.EntryGridOperate;

public class CopyEntryRow extends EntryGridOperate {
    public CopyEntryRow() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null) {
            getView().getModel().copyEntryRow(getEntryKey(), currentRows(), true);
        }
        return success();
    }
}
