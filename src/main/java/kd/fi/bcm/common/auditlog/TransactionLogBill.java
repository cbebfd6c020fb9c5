package kd.fi.bcm.common.auditlog;

import java.io.Serializable;

public class TransactionLogBill implements Serializable {

    private static final long serialVersionUID = 1L;
}
