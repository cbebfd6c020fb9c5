package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

public class CalculateInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
