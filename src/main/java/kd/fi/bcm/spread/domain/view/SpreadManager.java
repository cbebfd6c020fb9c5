package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;
}
