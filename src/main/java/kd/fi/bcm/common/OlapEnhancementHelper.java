package kd.fi.bcm.common;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Switches of the model's cube, kept on the model (bcm_model). */
public class OlapEnhancementHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String AUDIT_FIELD = "isopenauditlog";

    /** Whether the audit log of cube changes is switched on for the model. */
    public static boolean isCubeEnableAudit(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", AUDIT_FIELD,
                new QFilter[]{new QFilter("number", "=", modelNumber)});
        return model != null && model.getBoolean(AUDIT_FIELD);
    }

    /** Switches the audit log of cube changes on or off for the model. */
    public static void updateCubeEnableAudit(String modelNumber, Boolean enable) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id," + AUDIT_FIELD,
                new QFilter[]{new QFilter("number", "=", modelNumber)});
        if (model == null) {
            return;
        }
        model.set(AUDIT_FIELD, Boolean.TRUE.equals(enable));
        SaveServiceHelper.save(new DynamicObject[]{model});
    }
}
