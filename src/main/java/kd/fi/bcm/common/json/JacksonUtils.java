package kd.fi.bcm.common.json;

import java.io.Serializable;

public class JacksonUtils implements Serializable {

    private static final long serialVersionUID = 1L;
}
