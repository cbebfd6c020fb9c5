package kd.fi.bcm.common.cache.factory;

import java.io.Serializable;

public class CacheGenFactory implements Serializable {

    private static final long serialVersionUID = 1L;
}
