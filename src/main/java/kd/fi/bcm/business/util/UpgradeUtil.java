package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Whether period management data (bcm_periodmanageentity) already exists, which locks some settings. */
public class UpgradeUtil {

    private static final String PERIOD_MANAGE = "bcm_periodmanageentity";

    /** Whether the model has any period management rows. */
    public static boolean existPeriodInfoForModel(Long value) {
        if (value == null) {
            return false;
        }
        return QueryServiceHelper.exists(PERIOD_MANAGE, new QFilter[]{new QFilter("model", "=", value)});
    }

    /** Whether the model has period management rows for the year member with the number. */
    public static boolean existPeriodInfo(long modelId, String yearNumber) {
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", yearNumber)});
        if (year == null) {
            return false;
        }
        return QueryServiceHelper.exists(PERIOD_MANAGE, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("year", "=", year.getLong("id"))});
    }
}
