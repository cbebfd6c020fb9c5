package kd.fi.bcm.common.log;

import java.io.Serializable;

public class DebugSwitcher implements Serializable {

    private static final long serialVersionUID = 1L;
}
