package kd.fi.bcm.common.adjust;

import java.io.Serializable;

public class AdjustOperationUtils implements Serializable {

    private static final long serialVersionUID = 1L;
}
