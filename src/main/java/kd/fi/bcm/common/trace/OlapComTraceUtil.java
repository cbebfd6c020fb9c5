package kd.fi.bcm.common.trace;

import java.io.Serializable;

public class OlapComTraceUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
