package kd.fi.bcm.spread.common.util;

import java.io.Serializable;

public class ReportSpecialVariableUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
