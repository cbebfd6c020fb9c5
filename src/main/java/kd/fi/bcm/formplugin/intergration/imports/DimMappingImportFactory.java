/*
 * Chooses the importer for a dimension mapping type. Single mappings get SingleDimMapImport, combo
 * mappings get GroupDimMapImport or FormulaDimMapImport depending on the id's suffix, and any
 * other type raises a KDBizException.
 */
package kd.fi.bcm.formplugin.intergration.imports;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.formplugin.intergration.imports.impl.FormulaDimMapImport;
import kd.fi.bcm.formplugin.intergration.imports.impl.GroupDimMapImport;
import kd.fi.bcm.formplugin.intergration.imports.impl.SingleDimMapImport;

public class DimMappingImportFactory {

	public static IDimMapMemberImport getDimMappingImportInstance(String dimMappingType, String dimMappingId) {
		if (DimMappTypeEnum.SINGLE.getCode().equals(dimMappingType)) {
			return new SingleDimMapImport();
		} else if (DimMappTypeEnum.COMBO.getCode().equals(dimMappingType)) {
			// A combo id ending in "fomula", such as "12fomula", gets the formula importer.
			// dimMappingId must not be null here, because endsWith would throw a
			// NullPointerException.
			if (!dimMappingId.endsWith("fomula")) {
				return new GroupDimMapImport();
			} else {
				return new FormulaDimMapImport();
			}
		}
		throw new KDBizException(ResManager.loadKDString("当前维度映射暂不支持导入", "DimMappingImportFactory_0", "fi-bcm-formplugin", new Object[]{}));
	}
}
