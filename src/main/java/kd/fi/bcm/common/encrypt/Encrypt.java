package kd.fi.bcm.common.encrypt;

import java.io.Serializable;

public class Encrypt implements Serializable {

    private static final long serialVersionUID = 1L;
}
