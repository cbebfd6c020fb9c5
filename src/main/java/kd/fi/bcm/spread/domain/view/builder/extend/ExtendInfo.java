package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
