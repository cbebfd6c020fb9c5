/*
 * Shows list rows with organisation and currency names in place of their stored ids, and lists
 * only rows whose bizkey is not empty. For each page, the provider gathers the orgunit and
 * currency ids, runs one batched query per lookup table to map ids to names, then rewrites the
 * rows before returning them.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgNameListPlugin extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The provider is set before the list is built, so every page the list requests goes
		// through the overridden getData.
		args.setListDataProvider(new ListDataProvider(){
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
			    try{
			    	List<String> orgIds = new ArrayList<>();
			    	List<String> curIds = new ArrayList<>();
			    	for(DynamicObject row : rows){
			    		orgIds.add(row.getString("orgunit"));
			    		curIds.add(row.getString("currency"));
			    	}
			    	Map<String, String> orgMap = new HashMap<>();
					// An "in" filter fetches names for the whole page in one query instead of one
					// query per row.
					QFilter orgFilter = new QFilter("soid", "in", orgIds);
					try(DataSet orgDs = QueryServiceHelper.queryDataSet("OrgNameListPlugin.org", "ds_orgunit", "soid,name", new QFilter[]{orgFilter}, null);){
						for(Row dsRow : orgDs){
							orgMap.put(dsRow.getString("soid"), dsRow.getString("name"));
						}
					}
					Map<String, String> curMap = new HashMap<>();
					QFilter curFilter = new QFilter("soid", "in", curIds);
					try(DataSet curDs = QueryServiceHelper.queryDataSet("OrgNameListPlugin.cur", "ds_currency", "soid,name", new QFilter[]{curFilter}, null);){
						for(Row dsRow : curDs){
							curMap.put(dsRow.getString("soid"), dsRow.getString("name"));
						}
					}
					// Replace the stored ids with their display names
					for(DynamicObject row : rows){
						String org = orgMap.get(row.getString("orgunit"));
						// A name replaces the id only when one was found; otherwise the raw id
						// stays in the row.
						if(org!=null)
							row.set("orgunit", org);
						String currency = curMap.get(row.getString("currency"));
						if(currency!=null)
							row.set("currency", currency);
			    	}
			    } catch(Exception e){}
			    // If any lookup throws, the page is still returned, with the rows rewritten up to
			    // that point.
			    return rows;
			}
		});
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		// Adds a condition to the list query so rows with an empty bizkey are left out.
		QFilter filter = new QFilter("bizkey", "!=", "");
		qFilters.add(filter);
	}
}
