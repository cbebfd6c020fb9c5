package kd.fi.bcm.common.util;

import java.io.Serializable;

public class DateTextFormatUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
