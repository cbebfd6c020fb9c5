package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

import java.io.Serializable;

public class AdjustRangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;
}
