package kd.fi.bcm.business.dimension.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Model lookups that the business layer offers. The form-side lookups live in
 * {@link kd.fi.bcm.formplugin.dimension.util.ModelUtil}; this class forwards to it.
 */
public class ModelUtil {

    private static final String FY_ENTITY = "bcm_fymembertree";

    public static ApplicationTypeEnum queryApp(IFormView view) {
        return kd.fi.bcm.formplugin.dimension.util.ModelUtil.queryApp(view);
    }

    /**
     * Whether the given fiscal year is the first one of the model: no fiscal year member
     * ("FY..." number) of the model comes before it in dimension order.
     */
    public static boolean isFirstYear(long modelId, long yearId) {
        DynamicObject year = QueryServiceHelper.queryOne(FY_ENTITY, "dseq", new QFilter[]{new QFilter("id", "=", yearId)});
        if (year == null) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "like", "FY%"));
        filter.and(new QFilter("dseq", "<", year.get("dseq")));
        return !QueryServiceHelper.exists(FY_ENTITY, new QFilter[]{filter});
    }
}
