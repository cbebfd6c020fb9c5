package kd.fi.bcm.common.convert;

import java.io.Serializable;

public class ReportConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
