package kd.fi.bcm.spread.util;

import java.io.Serializable;

public class SpreadMemberUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
