package kd.fi.bcm.business.log;

import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.TransactionLogBill;

public class TransactionLogESHelper {

    public static Page<TransactionLogBill> search(long arg0, Object arg1, int arg2, int arg3) {
        // TODO behaviour
        return null;
    }

    public static class TransactionLogQueryParam {
    }
}
