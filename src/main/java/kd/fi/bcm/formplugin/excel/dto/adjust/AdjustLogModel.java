package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.io.Serializable;

public class AdjustLogModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
