package kd.fi.bcm.common.merge;

import java.io.Serializable;

public class UserConfigUtils implements Serializable {

    private static final long serialVersionUID = 1L;
}
