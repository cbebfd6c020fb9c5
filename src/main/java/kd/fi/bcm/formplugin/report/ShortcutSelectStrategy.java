/*
 * Keeps a static registry of shortcut options for each report kind (IRpt, CS, CSTE, IRptCWP,
 * CSCWP). A converted-currency variant is stored under the kind plus "_Cvt". Each option pairs
 * display text with a combine key written as "X#Y". The getters look up a kind and build a new
 * list of localized pairs, using the combine key plus the isCvt value as the resource id.
 * getSelectItem picks the kind from the flags, and containsSelectItem tests whether a combine key
 * belongs to that kind.
 */
package kd.fi.bcm.formplugin.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.util.MapInitHelper;

/**
 * 构造根据不同报表的快捷选择项
 */
public class ShortcutSelectStrategy  {
	
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * addItem fills this map only from the static block below; a key is the kind name plus an
	 * optional "_Cvt" suffix.
	 */
	private static final Map<String,PairList<String,String>> shortcutItems = new HashMap<>();
	private static final String CVT_FLAG = "_Cvt";
	
	public static final String UserDefine_Combine = "ud_bp#ud_at";
	
	/**
	 * Order indexes for the four member-tree forms; displaySequenceNoHw leaves out the entity tree
	 * but keeps the other numbers unchanged.
	 */
	public static final Map<String,Integer> displaySequence = MapInitHelper.ofMap(
			"bcm_entitymembertree",0,
			"bcm_fymembertree", 1,
			"bcm_periodmembertree", 2,
			"bcm_currencymembertree", 3);
	
	public static final Map<String,Integer> displaySequenceNoHw = MapInitHelper.ofMap(
			"bcm_fymembertree", 1,
			"bcm_periodmembertree", 2,
			"bcm_currencymembertree", 3);
	
	static {
		
		// 普通报表
		addItem("IRpt", "默认币报表","EIRpt#EntityInput",false);
		addItem("IRpt", "默认币调整","ERAdj#ADJE",false);
		addItem("IRpt", "默认币报表(调整后)","ERpt#ATTotal",false);
		addItem("IRpt", "折算币报表(不含折算差)","EIRpt#EntityInput",true);
		addItem("IRpt", "折算币报表(含折算差)","EIRpt#RptDS",true);
		addItem("IRpt", "报表折算差","EIRpt#TraDif",true);
		addItem("IRpt", "折算币调整","ERAdj#ADJE",true);
		addItem("IRpt", "折算币报表(调整后)","ERpt#ATTotal",true);

		// 合并报表
		addItem("CS", "默认币报表","EIRpt#EntityInput",false);
		addItem("CS", "默认币调整","ERAdj#ADJE",false);
		addItem("CS", "默认币报表(调整后)","ERpt#ATTotal",false);
		addItem("CS", "折算币报表(不含折算差)","EIRpt#EntityInput",true);
		addItem("CS", "折算币报表(含折算差)","EIRpt#RptDS",true);
		addItem("CS", "报表折算差","EIRpt#TraDif",true);
		addItem("CS", "折算币调整","ERAdj#ADJE",true);
		addItem("CS", "折算币报表(调整后)","ERpt#ATTotal",true);
		
		// CSTE has only a non-converted entry, so a lookup of "CSTE_Cvt" yields an empty list.
		addItem("CSTE", "合并录入","CSTE#EntityInput",false);
		
		// The same pair is registered under both "IRptCWP" and "IRptCWP_Cvt", so the currency flag
		// does not change the result.
		addItem("IRptCWP", "表式调整","IRpt#CWP",false);
		addItem("IRptCWP", "表式调整","IRpt#CWP",true);
		
		addItem("CSCWP", "表式调整","CS#CWP",false);
		addItem("CSCWP", "表式调整","CS#CWP",true);
		
	}
	
	private static void addItem(String key,String display,String combineKey, boolean isCvt) {
		if (isCvt) {
			// For example, addItem("IRpt", ..., true) stores the pair under "IRpt_Cvt".
			key += CVT_FLAG;
		}
		PairList<String, String> pList = shortcutItems.computeIfAbsent(key, k->new PairList<>());
		pList.addPair(display, combineKey);
	}
	
	private static PairList<String,String> getTransPairList(String aBook){
		PairList<String,String> pairs = shortcutItems.get(aBook);
		// A missing or empty entry gives a fresh empty list that is not stored, so callers can
		// iterate without a null check.
		if (ObjectUtils.isEmpty(pairs))
			pairs = new PairList<>();
		return pairs;
	}
	
	/**
	 * 获取普通报表快捷模板
	 */
	public static PairList<String,String> getReportSelectItems(boolean isCvt){
		// The result lists the IRpt items first, then the CS items, and the two sets share the
		// same combine keys.
		PairList<String,String> pairs = getIrptSelectItem(isCvt);
		PairList<String, String> transPair = getCSSelectItem(isCvt);
		// Combined-report items are appended after the ordinary ones, with their resource key
		// suffixed by the flag.
		transPair.forEach(p ->{
			pairs.addPair(ResManager.loadKDString((p.p1), 
					p.p2+isCvt,FI_BCM_FORMPLUGIN), p.p2);
		});
		
		return pairs;
	}
	
	private static PairList<String, String> getIrptSelectItem(boolean isCvt) {
		PairList<String,String> pairs = getTransPairList("IRpt" + ((isCvt) ?CVT_FLAG : "") );
		PairList<String, String> transPair = new PairList<>();
		pairs.forEach(p ->{
			// The resource id is the combine key followed by the flag; "EIRpt#EntityInput" with
			// isCvt false becomes "EIRpt#EntityInputfalse", and the registered text is the
			// default.
			transPair.addPair(ResManager.loadKDString((p.p1), 
					p.p2+isCvt,FI_BCM_FORMPLUGIN), p.p2);
		});
		return transPair;
	}
	
	/**
	 * 获取合并报表快捷模板
	 */
	private static PairList<String, String> getCSSelectItem(boolean isCvt){
		PairList<String,String> pairs = getTransPairList("CS" + ((isCvt) ?CVT_FLAG : "") );
		PairList<String, String> transPair = new PairList<>();
		pairs.forEach(p ->{
			transPair.addPair(ResManager.loadKDString((p.p1), 
					p.p2+isCvt,FI_BCM_FORMPLUGIN), p.p2);
		});
		
		return transPair;
	}
	
	/**
	 * 获取合并录入快捷模板
	 */
	private static PairList<String, String> getCSTESelectItem(boolean isCvt){
		PairList<String,String> pairs = getTransPairList("CSTE" + ((isCvt) ?CVT_FLAG : "") );
		PairList<String, String> transPair = new PairList<>();
		pairs.forEach(p ->{
			transPair.addPair(ResManager.loadKDString((p.p1), 
					p.p2+isCvt,FI_BCM_FORMPLUGIN), p.p2);
		});
		
		return transPair;
	}
	
	/**
	 * 获取合并表式调整快捷模板
	 */
	private static PairList<String, String> getCSCWPSelectItem(boolean isCvt){
		PairList<String,String> pairs = getTransPairList("CSCWP" + ((isCvt) ?CVT_FLAG : "") );
		PairList<String, String> transPair = new PairList<>();
		pairs.forEach(p ->{
			transPair.addPair(ResManager.loadKDString((p.p1), 
					p.p2+isCvt,FI_BCM_FORMPLUGIN), p.p2);
		});
		
		return transPair;
	}
	
	/**
	 * 获取普通报表表式调整快捷模板
	 */
	private static PairList<String, String> getIRPTCWPSelectItem(boolean isCvt){
		PairList<String,String> pairs = getTransPairList("IRptCWP" + ((isCvt) ?CVT_FLAG : "") );
		PairList<String, String> transPair = new PairList<>();
		pairs.forEach(p ->{
			transPair.addPair(ResManager.loadKDString((p.p1), 
					p.p2+isCvt,FI_BCM_FORMPLUGIN), p.p2);
		});
		
		return transPair;
	}
	
	public static PairList<String,String> getSelectItem(boolean isCvt,boolean isCSTE,boolean isCwp,boolean isleaf) {
		// Precedence is CSTE first, then CWP split by leaf (IRptCWP or CSCWP), then leaf (IRpt) or
		// non-leaf (CS). For example, isCwp true and isleaf false gives CSCWP.
		if (isCSTE) 
			return getCSTESelectItem(isCvt);
		if (isCwp){
			if(isleaf){
				return getIRPTCWPSelectItem(isCvt);
			} else {
				return getCSCWPSelectItem(isCvt);
			}
		}
		//获取普通报表模板快捷维度
		if (isleaf) 
			return getIrptSelectItem(isCvt);
		else {
			return getCSSelectItem(isCvt);
		}
	}
	
	public static boolean containsSelectItem(boolean isCvt, boolean isCSTE, boolean isCwp, boolean isleaf,String combine) {
		PairList<String, String> ps = getSelectItem(isCvt,isCSTE, isCwp, isleaf);
		for (Pair<String, String> p : ps) {
			// Only the combine key is compared. With isleaf true, "EIRpt#RptDS" matches when isCvt
			// is true and not when it is false, because the non-converted IRpt list lacks it.
			if (p.p2.equals(combine))
				return true;
		}
		return false;
	}
	
}
