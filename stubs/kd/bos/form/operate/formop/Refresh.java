// Stand-in for the host platform: refreshes the page (a list queries again).
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class Refresh extends FormOperate {
    public Refresh() {
    }

    @Override
    public OperationResult execute() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        } else {
            getView().updateView();
        }
        return success();
    }
}
