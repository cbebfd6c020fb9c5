package kd.fi.bcm.common.encrypt;

import java.io.Serializable;

public class EncryptFactory implements Serializable {

    private static final long serialVersionUID = 1L;
}
