package kd.fi.bcm.common.json;

import java.io.Serializable;

public class JSONObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
