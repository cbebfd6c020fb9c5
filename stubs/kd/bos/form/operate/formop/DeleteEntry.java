// Stand-in for the host platform: deletes the rows chosen in an entry's grid.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.EntryGridOperate;

public class DeleteEntry extends EntryGridOperate {
    public DeleteEntry() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null && currentRows().length == 0) { // none chosen: nothing deleted, as an operation on a list's focused row with none
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("no row selected");
            return result;
        }
        if (getEntryKey() != null) {
            getView().getModel().deleteEntryRows(getEntryKey(), currentRows());
        }
        return success();
    }
}
