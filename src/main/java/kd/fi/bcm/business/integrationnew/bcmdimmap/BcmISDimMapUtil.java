package kd.fi.bcm.business.integrationnew.bcmdimmap;

public class BcmISDimMapUtil {
    public void setDimMapTargDef(long modelId, long dimensionId, long id) {
        // PENDING formplugin/selfdefine/CreateDynDimensionPlugin.java:441
    }

}
