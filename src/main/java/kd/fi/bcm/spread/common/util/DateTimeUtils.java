package kd.fi.bcm.spread.common.util;

import java.io.Serializable;

public class DateTimeUtils implements Serializable {

    private static final long serialVersionUID = 1L;
}
