package kd.fi.bcm.spread.common.util.exception;

import java.io.Serializable;

public class MDQueryException implements Serializable {

    private static final long serialVersionUID = 1L;
}
