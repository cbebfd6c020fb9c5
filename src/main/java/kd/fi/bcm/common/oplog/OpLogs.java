package kd.fi.bcm.common.oplog;

import java.io.Serializable;

public class OpLogs implements Serializable {

    private static final long serialVersionUID = 1L;
}
