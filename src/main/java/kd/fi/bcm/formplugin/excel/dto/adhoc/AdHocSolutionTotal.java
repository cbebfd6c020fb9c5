package kd.fi.bcm.formplugin.excel.dto.adhoc;

import java.io.Serializable;

public class AdHocSolutionTotal implements Serializable {

    private static final long serialVersionUID = 1L;
}
