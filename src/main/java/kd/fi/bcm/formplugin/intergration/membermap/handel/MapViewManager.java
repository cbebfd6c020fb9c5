/*
 * Chooses the sheet handler class for a mapping from the type of the plugin's MemAndComVO, with
 * one factory for the scheme settings plugin and one for the DI member mapping plugin.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.di.DIMemberMappingPlugin;
import kd.fi.bcm.formplugin.intergration.di.DiAbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.di.DiGroupMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.di.DiSimpleMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.di.DiSpecialMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

public class MapViewManager {

	/**
	 * M gives the single handler, C1 the group handler, C2 the float group handler and C3 the
	 * aggregate group handler; any other type returns null, which callers must check.
	 */
	public static AbstractMemMapSheetHandel getViewHandel(ISDimMemberAndComSettingPlugin plugin,String spKey){
		MemAndComVO vo = plugin.getMemAndComVO();
		switch (vo.getType()) {
		case M:
			return new SingleMemMapSheetHandel(plugin,spKey);
		case C1:
			return new GroupMemMapSheetHandel(plugin,spKey);
		case C2:
			return new FloatGroupMemMapSheetHandel(plugin,spKey);
		case C3:
			return new AggGroupMemMapSheetHandel(plugin,spKey);
		}
		return null;
	}

	/**
	 * Same dispatch for DI handlers, but only M, C1 and C2 are mapped here; C3 and any other type
	 * return null.
	 */
	public static DiAbstractMemMapSheetHandel getDiViewHandel(DIMemberMappingPlugin plugin){
		MemAndComVO vo = plugin.getMemAndComVO();
		switch (vo.getType()) {
			case M:
				return new DiSimpleMemMapSheetHandel(plugin);
			case C1:
				return new DiGroupMemMapSheetHandel(plugin);
			case C2:
				return new DiSpecialMemMapSheetHandel(plugin);
		}
		return null;
	}
}
