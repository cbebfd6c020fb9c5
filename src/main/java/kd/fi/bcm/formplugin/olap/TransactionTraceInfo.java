package kd.fi.bcm.formplugin.olap;

import java.io.Serializable;

public class TransactionTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
