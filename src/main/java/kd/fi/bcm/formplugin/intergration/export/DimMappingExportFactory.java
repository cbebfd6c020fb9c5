package kd.fi.bcm.formplugin.intergration.export;

// AUTO-SKELETON
import java.io.Serializable;

public class DimMappingExportFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.formplugin.intergration.export.IDimMapMemberExport getDimMappingExportInstance(String p0, String p1) {
        return null;
    }
}
