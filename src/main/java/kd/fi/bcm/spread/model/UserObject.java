package kd.fi.bcm.spread.model;

import java.io.Serializable;

public class UserObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
