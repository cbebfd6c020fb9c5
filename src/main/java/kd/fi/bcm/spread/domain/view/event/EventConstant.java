package kd.fi.bcm.spread.domain.view.event;

import java.io.Serializable;

public class EventConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class ActionName implements Serializable {
    }
}
