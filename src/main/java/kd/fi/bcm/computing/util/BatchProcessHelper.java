package kd.fi.bcm.computing.util;

import java.io.Serializable;

public class BatchProcessHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
