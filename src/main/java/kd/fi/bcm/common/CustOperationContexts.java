package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class CustOperationContexts implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void setCustFormIdForEPM() {
        
    }
}
