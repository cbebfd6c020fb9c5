package kd.fi.bcm.computing.util;

import java.io.Serializable;

public class RuleExecuteServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The OLAP connection of the model's cube (the cube is named after the model number). */
    public static kd.bos.olap.dataSources.OlapConnection getOlapConnection(String cube) {
        return kd.fi.bcm.business.serviceHelper.OlapServiceHelper.getOlapConnection(cube);
    }
}
