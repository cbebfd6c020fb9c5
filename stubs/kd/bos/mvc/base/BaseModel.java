// Stand-in for the host platform: the data model of a base data form; can start a new record as a copy of a stored one.
package kd.bos.mvc.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseModel extends FormDataModel {
    public BaseModel(String entityId) {
        super(entityId);
    }

    /** Makes the model a new record holding the values of the stored record pkId (without its id). */
    public void copy(Object pkId, boolean withEntries) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
        beginInit();
        try {
            createNewData(source);
            getDataEntity().set("id", 0L);
        } finally {
            endInit();
        }
        setDataChanged(true);
    }
}
