package kd.fi.bcm.common.json;

import java.io.Serializable;

public class JSONObjectUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
