package kd.fi.bcm.business.log;

import java.util.Map;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogBill;

public class AuditLogESHelper {

    public static Object getSpecialCurrency() {
        // TODO behaviour
        return null;
    }

    public static Page<AuditLogBill> search(Long arg0, Object arg1, int arg2, int arg3) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Object> search(long arg0, Object arg1, int arg2, int arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public static class AuditLogQueryParam {
    }
}
