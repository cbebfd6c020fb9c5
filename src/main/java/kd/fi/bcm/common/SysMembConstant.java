package kd.fi.bcm.common;

import java.io.Serializable;

public class SysMembConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
