package kd.fi.bcm.spread.common.util;

import java.io.Serializable;

public class StringUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
