// Whole engine (the business rule execution engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.computing.util;

// AUTO-SKELETON
import java.io.Serializable;

public class RuleExecuteServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The OLAP connection of the model's cube (the cube is named after the model number). */
    public static kd.bos.olap.dataSources.OlapConnection getOlapConnection(String p0) {
        return kd.fi.bcm.business.serviceHelper.OlapServiceHelper.getOlapConnection(p0);
    }
}
