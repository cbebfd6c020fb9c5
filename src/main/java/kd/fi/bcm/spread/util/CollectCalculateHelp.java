package kd.fi.bcm.spread.util;

import java.io.Serializable;

public class CollectCalculateHelp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Numbers of the report formulas that a data collection may calculate in one batch (filled when formulas are registered). */
    public static java.util.List batchSupportFormulas = new java.util.concurrent.CopyOnWriteArrayList<>();
}
