// Stand-in for the host platform: deletes the current row of an entry.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.EntryGridOperate;

public class DeleteEntry extends EntryGridOperate {
    public DeleteEntry() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null) {
            getView().getModel().deleteEntryRows(getEntryKey(), currentRows());
        }
        return success();
    }
}
