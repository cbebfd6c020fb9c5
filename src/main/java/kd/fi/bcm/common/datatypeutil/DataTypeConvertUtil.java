package kd.fi.bcm.common.datatypeutil;

import java.io.Serializable;

public class DataTypeConvertUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
