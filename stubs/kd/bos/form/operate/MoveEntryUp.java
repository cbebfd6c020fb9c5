// Stand-in for the host platform: moves the current entry row up.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class MoveEntryUp extends EntryGridOperate {
    public MoveEntryUp() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null) {
            getView().getModel().moveEntryRowUp(getEntryKey(), currentRows());
            selectCurrentRow();
        }
        return success();
    }
}
