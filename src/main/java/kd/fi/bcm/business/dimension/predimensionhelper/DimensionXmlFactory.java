package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;

public class DimensionXmlFactory {

    public static AbstractDimensionMemTree getXmlTreemodel(String arg0) {
        // Missing: the preset dimension structure files (XML trees per dimension) are not in this repo.
        return null;
    }
}
