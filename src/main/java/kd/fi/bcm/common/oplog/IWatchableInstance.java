package kd.fi.bcm.common.oplog;

import java.io.Serializable;

public class IWatchableInstance implements Serializable {

    private static final long serialVersionUID = 1L;
}
