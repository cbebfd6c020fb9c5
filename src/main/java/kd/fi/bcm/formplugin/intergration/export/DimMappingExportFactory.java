package kd.fi.bcm.formplugin.intergration.export;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.formplugin.intergration.export.impl.FormulaDimMapExport;
import kd.fi.bcm.formplugin.intergration.export.impl.GroupDimMapExport;
import kd.fi.bcm.formplugin.intergration.export.impl.SingleDimMapExport;

/**
 * Picks the export for a dimension mapping, as the import factory picks the import: single
 * mappings, and combined mappings by whether the tree node id ends with "fomula" (the formula node).
 */
public class DimMappingExportFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static IDimMapMemberExport getDimMappingExportInstance(String dimMappingType, String dimMappingId) {
        if (DimMappTypeEnum.SINGLE.getCode().equals(dimMappingType)) {
            return new SingleDimMapExport();
        } else if (DimMappTypeEnum.COMBO.getCode().equals(dimMappingType)) {
            if (dimMappingId != null && dimMappingId.endsWith("fomula")) {
                return new FormulaDimMapExport();
            }
            return new GroupDimMapExport();
        }
        throw new KDBizException(ResManager.loadKDString("当前维度映射暂不支持导出", "DimMappingExportFactory_0", "fi-bcm-formplugin", new Object[]{}));
    }
}
