// Whole engine (the cube query engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.computing.util;

// AUTO-SKELETON
import java.io.Serializable;

public class OlapQueryHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List<java.util.Map<String, Object>> queryData(kd.bos.olap.dataSources.SelectCommandInfo p0, kd.bos.olap.dataSources.OlapConnection p1) {
        return null;
    }
}
