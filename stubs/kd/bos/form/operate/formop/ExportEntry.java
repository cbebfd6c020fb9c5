// Stand-in for the host platform: exports the rows of an entry; the stand-in tells how many rows there are.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.EntryGridOperate;

public class ExportEntry extends EntryGridOperate {
    public ExportEntry() {
    }

    @Override
    public OperationResult execute() {
        OperationResult result = success();
        if (getEntryKey() != null) {
            result.setMessage(getView().getModel().getEntryRowCount(getEntryKey()) + " rows of " + getEntryKey());
        }
        return result;
    }
}
