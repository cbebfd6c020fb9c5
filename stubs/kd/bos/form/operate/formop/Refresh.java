// Stand-in for the host platform: refreshes the page (a list queries again, a stored object is read again).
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
            // a bill or base data page of a stored object shows it again as the store holds it
            kd.bos.entity.datamodel.IDataModel model = getView().getModel();
            Object pk = model == null || model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
            String entity = pk == null ? null : model.getDataEntityType().getName();
            if (entity != null && kd.bos.servicehelper.QueryServiceHelper.exists(entity, pk)) {
                model.createNewData(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, entity));
            }
            getView().updateView();
        }
        return success();
    }
}
