package kd.fi.bcm.common.db;

import java.io.Serializable;

public class SQLBuilder4RDB implements Serializable {

    private static final long serialVersionUID = 1L;
}
