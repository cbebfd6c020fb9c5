package kd.fi.bcm.common.log;

import java.io.Serializable;

public class DebugHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
