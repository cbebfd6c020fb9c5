/*
 * Adapts an AbstractAdjustBasePlugin to the spread action handler. The plugin's view and spread
 * key go to the parent class, and the adjust model, area position manager and spread manager are
 * read from the plugin on every call, so the current state is always returned.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AdjustSpreadActionHandlerPluginProxy extends AdjustSpreadActionHandlerProxy {
	
	private AbstractAdjustBasePlugin plugin;
	
	public AdjustSpreadActionHandlerPluginProxy(AbstractAdjustBasePlugin plugin) {
		super(plugin.getView(), plugin.getSpreadKey());
		this.plugin = plugin;
	}
	
	@Override
	public AdjustModel getAdjust() {
		return plugin.getAdjustModel();
	}

	@Override
	public AreaPositionManger getAreaPositionManger() {
		return plugin.getAreaPositionManger();
	} 
	
	@Override
	public SpreadManager getSpreadManager() {
		return plugin.getSpreadModel();
	}

}
