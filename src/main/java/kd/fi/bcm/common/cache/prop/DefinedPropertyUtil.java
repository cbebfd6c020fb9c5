package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;

public class DefinedPropertyUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
