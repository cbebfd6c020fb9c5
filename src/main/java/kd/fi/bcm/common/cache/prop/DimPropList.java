package kd.fi.bcm.common.cache.prop;

// AUTO-SKELETON
import java.io.Serializable;

public class DimPropList implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.common.cache.prop.DimPropList getDimPropList(Long p0) {
        return null;
    }

    public String getFieldName(String p0) {
        return null;
    }

    public Object getFieldId(String p0) {
        return null;
    }
}
