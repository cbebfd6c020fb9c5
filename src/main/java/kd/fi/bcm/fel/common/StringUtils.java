package kd.fi.bcm.fel.common;

import java.io.Serializable;

public class StringUtils implements Serializable {

    private static final long serialVersionUID = 1L;
}
