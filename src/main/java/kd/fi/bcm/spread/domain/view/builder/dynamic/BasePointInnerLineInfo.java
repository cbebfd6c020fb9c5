package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
