package kd.fi.bcm.common.db;

import java.io.Serializable;

public class DataSetUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
