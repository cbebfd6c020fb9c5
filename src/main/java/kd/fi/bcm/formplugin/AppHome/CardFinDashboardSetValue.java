/*
 * Form plugin for editing five dashboard ratio values kept in the application cache under the
 * fixed key DASHBOARD_FORMLUA_VALUES_CACHE_NAME. On open it copies the cached map into five text
 * fields. On btnok it reads the fields, parses them as doubles, replaces the cached map and closes
 * the view. The cache map uses "progress…" keys, each paired with one field constant.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

public class CardFinDashboardSetValue extends AbstractFormPlugin {

	private static final String TBX_BALANCESHEET_RATE = "tbxzcfzbl";
	private static final String TBX_SLDBL = "tbxldbl";
	private static final String TBX_SCQBL = "tbxcqbl";
	private static final String TBX_SXSMLL = "tbxxsmll";
	private static final String TBX_SXSJLL = "tbxxsjll";
	/**
	 * Holds the map last read from or written to the cache; it is replaced as a whole on OK, never
	 * merged.
	 */
	private Map<String, Double> formulaValues;
	
	@Override
    public void registerListener(EventObject evt){
		super.registerListener(evt);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		refreshValuesFromCache();
	}
	
	private void refreshValuesFromCache(){
		// If nothing is cached, the fields keep their defaults; a key missing from a cached map
		// sets that field to null.
		this.formulaValues = (Map<String, Double>) AppCacheServiceHelper.get("DASHBOARD_FORMLUA_VALUES_CACHE_NAME", Map.class);
		if(this.formulaValues==null){
			return;
		}
		getModel().setValue(TBX_BALANCESHEET_RATE, this.formulaValues.get("progresszcfzbl"));
		getModel().setValue(TBX_SLDBL, this.formulaValues.get("progressldbl"));
		getModel().setValue(TBX_SCQBL, this.formulaValues.get("progresscqbl"));
		getModel().setValue(TBX_SXSMLL, this.formulaValues.get("progressxsmll"));
		getModel().setValue(TBX_SXSJLL, this.formulaValues.get("progressxsjll"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctr = (Control)evt.getSource();
		String key = ctr.getKey();
		// Only btnok is registered as a click listener, so other sources fall through without
		// effect.
		if(key.equals("btnok")){
			// A LinkedHashMap keeps the five entries in field order.
			this.formulaValues = new LinkedHashMap<>();
			// Example: a field value of 0.65 becomes "0.65" and then 0.65. Text that does not
			// parse throws an exception before the cache write, so the cache stays unchanged and
			// the view stays open.
			formulaValues.put("progresszcfzbl", Double.valueOf(this.getModel().getValue(TBX_BALANCESHEET_RATE).toString()));
			formulaValues.put("progressldbl", Double.valueOf(this.getModel().getValue(TBX_SLDBL).toString()));
			formulaValues.put("progresscqbl", Double.valueOf(this.getModel().getValue(TBX_SCQBL).toString()));
			formulaValues.put("progressxsmll", Double.valueOf(this.getModel().getValue(TBX_SXSMLL).toString()));
			formulaValues.put("progressxsjll", Double.valueOf(this.getModel().getValue(TBX_SXSJLL).toString()));
			AppCacheServiceHelper.put("DASHBOARD_FORMLUA_VALUES_CACHE_NAME", formulaValues);
			// The view closes only after the new map has been cached.
			getView().close();
		}
	}

	
}
