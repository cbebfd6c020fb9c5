/*
 * Before the list builds its data provider, this plugin reads model, year, period and entity from
 * the form model. Only when all four are set does it replace the provider with a
 * ReportListDataProvider made from the model id, the year number and the period id. The base
 * handling runs afterwards in every case.
 */
package kd.fi.bcm.formplugin.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class ReportListEntityPlugin extends AbstractListPlugin {
	private static final String MODEL = "model";

	private static final String YEAR = "year";

	private static final String PERIOD = "period";


	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
	        DynamicObject yearObj = (DynamicObject) getModel().getValue(YEAR);
	        DynamicObject periodObj = (DynamicObject) getModel().getValue(PERIOD);
	        // Entity must be set for the provider swap, but its value is not passed to the
	        // provider.
	        DynamicObject entityObj = (DynamicObject) getModel().getValue("entity");
	        if (modelObj != null && yearObj != null && periodObj != null && entityObj != null) {
	            args.setListDataProvider(new ReportListDataProvider(modelObj.getString("id"), yearObj.getString("number"),
	                    periodObj.getString("id")));
	        }
	        super.beforeCreateListDataProvider(args);
	    }
	
}
