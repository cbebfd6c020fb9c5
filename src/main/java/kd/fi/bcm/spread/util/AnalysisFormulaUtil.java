package kd.fi.bcm.spread.util;

import java.io.Serializable;

public class AnalysisFormulaUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
