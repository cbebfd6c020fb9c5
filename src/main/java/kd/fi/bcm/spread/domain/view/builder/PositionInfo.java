package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class FloatMemDisplayPattern implements Serializable {
    }
}
