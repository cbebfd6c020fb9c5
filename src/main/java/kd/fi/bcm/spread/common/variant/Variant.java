package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;

public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;
}
