package kd.fi.bcm.spread.domain;

import java.io.Serializable;

public class FilterDimDomain implements Serializable {

    private static final long serialVersionUID = 1L;
}
