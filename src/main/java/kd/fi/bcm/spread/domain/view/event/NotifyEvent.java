package kd.fi.bcm.spread.domain.view.event;

import java.io.Serializable;

public class NotifyEvent implements Serializable {

    private static final long serialVersionUID = 1L;
}
