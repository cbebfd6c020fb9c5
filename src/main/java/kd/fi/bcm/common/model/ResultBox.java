package kd.fi.bcm.common.model;

import java.io.Serializable;

public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;
}
