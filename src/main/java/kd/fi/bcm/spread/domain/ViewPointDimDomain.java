package kd.fi.bcm.spread.domain;

import java.io.Serializable;

public class ViewPointDimDomain implements Serializable {

    private static final long serialVersionUID = 1L;
}
