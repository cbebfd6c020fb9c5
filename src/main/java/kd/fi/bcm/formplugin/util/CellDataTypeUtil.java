package kd.fi.bcm.formplugin.util;

import java.io.Serializable;

public class CellDataTypeUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
