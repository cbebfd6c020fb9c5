package kd.fi.bcm.common.auditlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the operation log settings ("bcm_oplog_management": one audited, enabled row per watched
 * form (sourcekey) and operation (subsourcekey), with its operation category).
 */
public class OpLogHelper {

    public static final String ENTITY = "bcm_oplog_management";

    private OpLogHelper() {
    }

    private static QFilter eventFilter(String sourceKey, String subSourceKey) {
        QFilter qf = new QFilter("billstatus", "=", "C");
        qf.and("enable", "=", "1");
        qf.and("sourcekey", "=", sourceKey);
        qf.and("subsourcekey", "=", subSourceKey);
        return qf;
    }

    /** Whether the operation of the form is set to be logged. */
    public static boolean checkEventEnable(String sourceKey, String subSourceKey) {
        if (sourceKey == null || subSourceKey == null) {
            return false;
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {eventFilter(sourceKey, subSourceKey)});
    }

    /** Whether the operation is logged in the model (the settings hold no per-model switch, so: whether it is enabled). */
    public static boolean checkModelEnable(String modelNumber, String sourceKey, String subSourceKey) {
        if (sourceKey == null || subSourceKey == null) {
            return false;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {eventFilter(sourceKey, subSourceKey)});
        return row != null;
    }

    /** The operation category code of the setting row; 0 when there is none. */
    public static int getOpCategory(String sourceKey, String subSourceKey) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "opcategory",
            new QFilter[] {eventFilter(sourceKey, subSourceKey)});
        return row == null ? 0 : row.getInt("opcategory");
    }
}
