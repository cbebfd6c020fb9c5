package kd.fi.bcm.spread.domain.view.event;

import java.io.Serializable;

public class NotifyListener implements Serializable {

    private static final long serialVersionUID = 1L;
}
