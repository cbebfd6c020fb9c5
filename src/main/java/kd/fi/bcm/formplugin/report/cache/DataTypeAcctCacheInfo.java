package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;

public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
