package kd.fi.bcm.common.util;

import java.io.Serializable;

public class Point implements Serializable {

    private static final long serialVersionUID = 1L;
}
