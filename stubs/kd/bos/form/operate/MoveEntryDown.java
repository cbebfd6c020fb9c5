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
            // the grid selects the moved row at its new place, as the client does
            if (getView().getControl(getEntryKey()) instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) getView().getControl(getEntryKey())).selectRows(getView().getModel().getEntryCurrentRowIndex(getEntryKey()));
            }
        }
        return success();
    }
}
