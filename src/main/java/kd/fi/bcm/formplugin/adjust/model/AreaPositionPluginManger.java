/*
 * Position manager that takes its view from a form plugin and reads the adjust model and spread
 * manager from that plugin instead of from constructor arguments.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AreaPositionPluginManger extends AreaPositionManger{

    private AbstractAdjustBasePlugin plugin;

    public AreaPositionPluginManger(AbstractAdjustBasePlugin plugin) {
        super(plugin.getView(), null, null);
        this.plugin = plugin;
    }

    @Override
    public AdjustModel getAdjust() {
        return plugin.getAdjustModel();
    }

    @Override
    public SpreadManager getSpreadManager() {
        SpreadManager sm = super.getSpreadManager();
        if (sm == null){
            // Fetched on first use and stored without clearing the cached maps. A null result is
            // fetched again on the next call.
            sm = plugin.getSpreadModel();
            setSpreadManager(sm,false);
        }
        return sm;
    }
}
