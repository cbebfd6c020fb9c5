// Stand-in for the host platform: the view of a base data form.
package kd.bos.mvc.base;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;

public class BaseView extends BillView {
    public BaseView() {
    }

    @Override
    protected IDataModel createModel() {
        return new BaseModel(getEntityId());
    }
}
