package kd.fi.bcm.common.cache;

import java.io.Serializable;

public class BcmThreadCache implements Serializable {

    private static final long serialVersionUID = 1L;
}
