package kd.fi.bcm.business.dimension.helper;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;

public class InitPeriodServiceHelper {

    public static boolean isInitPeriod(Long arg0, Long arg1, Long arg2, String arg3, Long arg4) {
        // Whether the period (of fiscal year arg3) is where the data start: the model's first day or the organisation's
        // first business change record (its start) falls in it.
        DynamicObject model = EntityVersioningUtil.getModelFilter(arg0);
        DynamicObject period = EntityVersioningUtil.getPeriodFilter(arg4);
        if (model == null || period == null) {
            return false;
        }
        Date first = EntityVersioningUtil.getFilterDay(true, model, arg3, period);
        Date last = EntityVersioningUtil.getFilterDay(false, model, arg3, period);
        Date modelBegin = EntityVersioningUtil.getModelBeginDate(arg0);
        if (modelBegin != null && !modelBegin.before(first) && !modelBegin.after(last)) {
            return true;
        }
        Date orgBegin = null;
        if (arg1 != null) {
            for (DynamicObject r : QueryServiceHelper.query("bcm_entitymembertree", "id,bizchangerds.bizeffdate bizeffdate",
                    new QFilter("id", "=", arg1).toArray())) {
                Date eff = (Date) r.get("bizeffdate");
                if (eff != null && (orgBegin == null || eff.before(orgBegin))) {
                    orgBegin = eff;
                }
            }
        }
        return orgBegin != null && !orgBegin.before(first) && !orgBegin.after(last);
    }
}
