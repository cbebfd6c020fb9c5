package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;

public class AutoFloatLogicImpl implements Serializable {

    private static final long serialVersionUID = 1L;
}
