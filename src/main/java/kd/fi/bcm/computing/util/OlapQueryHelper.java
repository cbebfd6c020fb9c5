package kd.fi.bcm.computing.util;

import java.io.Serializable;

public class OlapQueryHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
