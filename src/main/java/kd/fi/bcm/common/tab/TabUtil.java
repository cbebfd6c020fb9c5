package kd.fi.bcm.common.tab;

import java.io.Serializable;

public class TabUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
