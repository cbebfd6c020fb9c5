// Stand-in for the host platform: adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.EntryGridOperate;

public class NewEntry extends EntryGridOperate {
    public NewEntry() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null) {
            getView().getModel().createNewEntryRow(getEntryKey());
        }
        return success();
    }
}
