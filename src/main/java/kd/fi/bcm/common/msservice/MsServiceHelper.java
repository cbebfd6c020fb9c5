package kd.fi.bcm.common.msservice;

import java.io.Serializable;

public class MsServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
