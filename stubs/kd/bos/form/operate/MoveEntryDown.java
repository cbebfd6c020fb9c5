// Stand-in for the host platform: moves the current entry row down.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class MoveEntryDown extends EntryGridOperate {
    public MoveEntryDown() {
    }

    @Override
    public OperationResult execute() {
        if (getEntryKey() != null) {
            getView().getModel().moveEntryRowDown(getEntryKey(), currentRows());
            selectCurrentRow();
        }
        return success();
    }
}
