package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CollectCalculateHelp implements Serializable {

    private static final long serialVersionUID = 1L;
    public static java.util.List batchSupportFormulas;
}
