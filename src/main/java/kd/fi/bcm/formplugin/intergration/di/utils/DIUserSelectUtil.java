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

    // The page's scheme field: the first base data field of its model that references a scheme (bcm_isscheme).
    public static java.util.Optional<kd.bos.dataentity.metadata.IDataEntityProperty> getSchemeProp(Object view) {
        kd.bos.entity.MainEntityType type = ((kd.bos.form.IFormView) view).getModel().getDataEntityType();
        if (type == null) {
            return java.util.Optional.empty();
        }
        return type.getProperties().stream()
                .filter(prop -> prop instanceof kd.bos.entity.property.BasedataProp
                        && "bcm_isscheme".equals(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId()))
                .findFirst();
    }

    public static boolean isHasScheme(Object view) {
        return getSchemeProp(view).isPresent();
    }
}
