package kd.fi.bcm.formplugin.intergration.export;

import java.io.Serializable;

public class DimMappingExportFactory implements Serializable {

    private static final long serialVersionUID = 1L;
}
