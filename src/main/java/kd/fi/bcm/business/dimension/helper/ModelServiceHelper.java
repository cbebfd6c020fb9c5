package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelServiceHelper {

    /** The application the model belongs to (bcm_model.reporttype). */
    public static ApplicationTypeEnum getModelApp(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
    }

    /** Whether dynamic computing (parameter CM006) is on for the model. */
    public static boolean isDynamicComputing(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM006");
    }
}
