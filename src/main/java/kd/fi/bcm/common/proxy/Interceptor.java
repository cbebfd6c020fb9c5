package kd.fi.bcm.common.proxy;

import java.io.Serializable;

public class Interceptor implements Serializable {

    private static final long serialVersionUID = 1L;
}
