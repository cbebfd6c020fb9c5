/*
 * Static helpers that use a scheme's source and target systems to decide whether member import is
 * allowed, and that build the member-query filter for either side of the mapping.
 */
package kd.fi.bcm.formplugin.intergration.imports.handle;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class DimMappingMemImportHandle {

	private static final String TAR = "tar";

	private static final String SRC = "src";
	
	/**
	 * 是否支持导入维度映射成员
	 * @param scheme
	 * @return
	 */
	public static boolean isSupportImport(DynamicObject scheme) {
		// Import is allowed only when the source system number is one of these four products and
		// the target's is one of the two below. Both sets are built again on every call.
		Set<String> supportImportSrc = Sets.newHashSet(
                IntegrateProductEnum.NGProduct.getNumber(),
                IntegrateProductEnum.NGACCProduct.getNumber(),
                IntegrateProductEnum.EASACCProduct.getNumber(),
                IntegrateProductEnum.EASREPProduct.getNumber()
        );
		Set<String> supportImportTar = Sets.newHashSet(
                IntegrateProductEnum.NGProduct.getNumber(),
                IntegrateProductEnum.EASREPProduct.getNumber()
        );
		String srcSystemNum = scheme.getDynamicObject("issrc").getString("number");
		String tarSystemNum = scheme.getDynamicObject("istarg").getString("number");
		if (supportImportSrc.contains(srcSystemNum) && supportImportTar.contains(tarSystemNum)) {
			return true;
		}
		return false;
	}
	
	
	public static QFilter getTarMemFilter(DynamicObject schemeObj) {
		return getMemberFilter(schemeObj, TAR);
	}
	
	public static QFilter getSrcMemFilter(DynamicObject schemeObj) {
		return getMemberFilter(schemeObj, SRC);
	}
	
	
	/**
	 * The filter depends on that side's system: NGProduct filters on the scheme's model id,
	 * NGACCProduct returns null so callers must accept no filter, and any other system filters
	 * ssid on the scheme's isscheme id.
	 */
	private static QFilter getMemberFilter(DynamicObject schemeObj, String tarOrSrc) {
		String systemNum = TAR.equals(tarOrSrc) ? schemeObj.getDynamicObject("istarg").getString("number") : schemeObj.getDynamicObject("issrc").getString("number");
		if (IntegrateProductEnum.NGProduct.getNumber().equals(systemNum)) {
			Long modelId = schemeObj.getDynamicObject("model").getLong("id");
			return new QFilter("model", "=", modelId);
		} else if (IntegrateProductEnum.NGACCProduct.getNumber().equals(systemNum)) {
			return null;
		} else {
			Long ssId = schemeObj.getDynamicObject("isscheme").getLong("id");
			return new QFilter("ssid", "=", ssId);
		}
	}
}
