package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

public class PrintLogger implements Serializable {

    private static final long serialVersionUID = 1L;
}
