package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;

public class DimensionXmlFactory {

    public static AbstractDimensionMemTree getXmlTreemodel(String arg0) {
        // TODO behaviour
        return null;
    }
}
