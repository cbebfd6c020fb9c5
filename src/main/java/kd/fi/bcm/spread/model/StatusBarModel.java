package kd.fi.bcm.spread.model;

import java.io.Serializable;

public class StatusBarModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
