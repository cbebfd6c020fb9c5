/*
 * Prepares a FormShowParameter for a formula's parameter form. selectGuidePage takes the form id
 * from the formula's guide page, or chooses one by parameter count when there is none. For the
 * bcm_vformula page it builds a FormulaTicketer, serializes it and stores it under FormulaTicketer
 * together with formulanumber and displayProp. A ticketer stored earlier through setVTicketer is
 * reused only when the formula has no parameters.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;

public class ShowFormulaUtil {
	
	public static final String FORMULAFILTER = "filter";
	
	public static final String VTICKETER = "vticketer";
	
	public static final String CONTAINSBN = "containsbn";
	
	public static void selectGuidePage(Formula formula,FormShowParameter parameter,long modelId) {
		if(StringUtils.isNotEmpty(formula.getGuidepage())) {
			parameter.setFormId(formula.getGuidepage());
			if("bcm_vformula".equals(formula.getGuidepage())) {
				FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
				if(formula.getParam().size()>0) {
					DimensionMsgCache dim = new DimensionMsgCache(modelId);
					Map<String, String> dims = new HashMap<String, String>();
					// Keys are dimension numbers lower-cased with Locale.ENGLISH, so the removal
					// below drops a dimension only when the parameter's number is in lower case.
					dim.getAllDimensionMsg().forEach(d->dims.put(d.getNumber().toLowerCase(Locale.ENGLISH), d.getName()));
					IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
					for (Map<String, Object> map : formula.getParam()) {
						IValidate<DynamicObject> v = null;
						boolean mustinput = false;
						// String.valueOf lets a Boolean or a String "true" both match, and a
						// missing key becomes "null", so the parameter stays optional.
						if("true".equals(String.valueOf(map.get("mustinput")))) {
							v = notnull;
							mustinput = true;
						}
						FTicket ti = new FTicket<>(String.valueOf(map.get("value")), String.valueOf(map.get("name")), v,true, true,mustinput);
						if(map.get(FORMULAFILTER)!=null) {
							Map filter = (Map) map.get(FORMULAFILTER);
							String sql = (String)filter.get("sql");
							// The model condition goes in front of the stored filter, so modelId 5
							// and sql "status = 'C'" give "model = 5 and status = 'C'".
							sql = "model = "+modelId+" and "+sql;
							ti.setFilterString(sql);
						}
						ticketer.addTicket(String.valueOf(map.get("value")), ti);
						dims.remove(String.valueOf(map.get("number")));
					}
					// Each dimension not claimed by a parameter still gets a ticket, keyed by
					// sugarF7Key of its entity and number, with no validator.
					for (Map.Entry<String,String> entry : dims.entrySet()) {
						String number = entry.getKey();
						String entity = DimEntityNumEnum.getEntieyNumByNumber(number);
						ticketer.addTicket(BcmBasePluginUtil.sugarF7Key(entity,number), new FTicket<>(entity, entry.getValue(), null, false,false));
					}
					parameter.setCustomParam("FormulaTicketer", ObjectSerialUtil.toByteSerialized(ticketer));
				}else {
					String ti = (String) parameter.getCustomParam(VTICKETER);
					if(StringUtils.isNotEmpty(ti)) {
						parameter.setCustomParam("FormulaTicketer", ti);
					}else {
						parameter.setCustomParam("FormulaTicketer", ObjectSerialUtil.toByteSerialized(ticketer));
					}
				}
				parameter.setCustomParam("formulanumber", formula.getNumber());
				parameter.setCustomParam("displayProp", "name");
			}
		}else if(kd.bos.util.StringUtils.isEmpty(formula.getGuidepage())){
			// More than four parameters selects the wide form; four or fewer use the normal one.
			if(formula.getParam().size() > 4) {
				parameter.setFormId("bcm_formulaparam_wide");
			}else {
				parameter.setFormId("bcm_formulaparam");
			}
		}
	}
	
	/**
	 * Lower-cases only the text before the first '(', so "SUM(A1)" becomes "sum(A1)"; without a
	 * '(' indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public static String formula2LowerCase(String formulaStr){
		int firstIndex = formulaStr.indexOf('(');
		formulaStr = formulaStr.substring(0, firstIndex).toLowerCase(Locale.ENGLISH) + formulaStr.substring(firstIndex);
		return formulaStr;
	}
	
	public static void setVTicketer(FormShowParameter parameter,FormulaTicketer<DynamicObject> ticketer) {
		parameter.setCustomParam(VTICKETER, ObjectSerialUtil.toByteSerialized(ticketer));
	}
}
