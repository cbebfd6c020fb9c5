// Whole engine (the business rule execution engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.computing.util;

// AUTO-SKELETON
import java.io.Serializable;

public class RuleExecuteServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public void getOlapConnection(String p0) {
        
    }
}
