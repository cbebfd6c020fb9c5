package kd.fi.bcm.spread.common.util;

import java.io.Serializable;

public class CellDimFilterUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
