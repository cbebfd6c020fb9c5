package kd.fi.bcm.common.log;

import java.io.Serializable;

public class DebugServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
