// Whole engine (the collection calculation engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CollectCalculateHelp implements Serializable {

    private static final long serialVersionUID = 1L;
    public static java.util.List batchSupportFormulas;
}
