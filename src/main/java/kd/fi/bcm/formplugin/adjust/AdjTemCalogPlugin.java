/*
 * List of template catalogs that shows the "root" row as "分录分类" and turns off row double-click and
 * hyperlink navigation. Each of those three handlers returns without calling the base class.
 */
package kd.fi.bcm.formplugin.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class AdjTemCalogPlugin extends AbstractBaseListPlugin{

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getView().getControl("billlistap");
		// Registers the same override as a listener on the bill list. Without this registration,
		// beforePackageData would not be called for its rows.
		billList.addBeforePackageDataListener(this::beforePackageData);
	}
	
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		for(DynamicObject object : e.getPageData()) {
            // Matching ignores case, so "ROOT" is relabelled too.
            if ("root".equalsIgnoreCase(object.getString("number"))) {
            	object.set("name",ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
		
	}
	
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		return;
	}
	
	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent evt) {
		return;
	}
	
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt){
		return;
	}

}
