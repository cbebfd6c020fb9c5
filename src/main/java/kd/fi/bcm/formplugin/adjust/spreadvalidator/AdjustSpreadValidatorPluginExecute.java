/*
 * Executor that takes its error catcher, context and adjustment model from a plugin instead of
 * constructor fields. The base class reaches them through these overridden getters, so validators
 * added here share the plugin's state.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AdjustSpreadValidatorPluginExecute extends AdjustSpreadValidatorExecute {
	
	private AbstractAdjustBasePlugin plugin;
	
	public AdjustSpreadValidatorPluginExecute(AbstractAdjustBasePlugin plugin){
		this.plugin = plugin;
	}
	
	@Override
	public AdjustErrorCatcher getErrorCatcher(){
		return plugin.getErrorCatcher();
	}
	
	@Override
	public AdjustOperationContext getCtx(){
		return plugin.getCtx();
	}
	
	@Override
	public AdjustModel getAdjustModel(){
		return plugin.getAdjustModel();
	}
	
	@Override
	public Sheet getSheet(){
		// The first call with no sheet set loads sheet 0 of the plugin's spread book and caches it
		// through setSheet, so later calls reuse the same sheet.
		Sheet sheet = super.getSheet();
		if(sheet == null){
			sheet = plugin.getSpreadModel().getBook().getSheet(0);
			setSheet(sheet);
		}
		
		return sheet;
	}

}
