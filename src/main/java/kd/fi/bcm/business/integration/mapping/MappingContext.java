package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;


public class MappingContext {
    private boolean srcNg;
    private Object target;
    private Object source;

    public boolean isSrcNg() {
        return srcNg;
    }

    public Object getTarget() {
        return target;
    }

    public Object getSource() {
        return source;
    }

    public MappingContext(DynamicObject scheme) {
        // PENDING ctor formplugin/intergration/membermap/handel/AbstractMemMapSheetHandel.java:151
    }

}
