package kd.fi.bcm.formplugin.intergration.di.utils;

import java.io.Serializable;

public class DIUserSelectUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void useSelectAfterCreateNewData(Object p0, java.util.List<String> p1) {
        
    }

    public static void propertyChangedModelUse(Object p0, java.util.List<?> p1) {
        
    }

    public static void propertyChangedUse(Object p0, String p1, kd.bos.dataentity.entity.DynamicObject p2, boolean p3, boolean p4) {
        
    }

    public static void propertyChangedUse(Object p0, String p1, kd.bos.dataentity.entity.DynamicObject p2, Boolean p3, Boolean p4) {
        
    }

    public static java.util.Optional<kd.bos.dataentity.metadata.IDataEntityProperty> getSchemeProp(Object p0) {
        return null;
    }

    public static boolean isHasScheme(Object p0) {
        return false;
    }
}
