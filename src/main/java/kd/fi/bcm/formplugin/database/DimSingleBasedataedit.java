/*
 * A single-member picker variant that, on close, writes the chosen memberid to the field and
 * mirrors it as a string in the page cache under the field key. It then calls destory on each form
 * plugin of the view that is an AbstractTemplateBasePlugin or a subclass. Passing true to the
 * constructor switches the picker form to bcm_singlemember_rate.
 */
package kd.fi.bcm.formplugin.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public class DimSingleBasedataedit extends BasedataEditSingleMemberF7{
	
    public DimSingleBasedataedit() {
		
	}

	public DimSingleBasedataedit(boolean isDetail) {
		if(isDetail) {
			this.setFormId("bcm_singlemember_rate");
		}
	}

	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        if(dynamicObject != null) 
        {
			this.getModel().setValue(this.getFieldKey(), dynamicObject.get("memberid"));
			pageCache.put(this.getFieldKey(), dynamicObject.get("memberid").toString());
        }
		// The plugins' destory runs whether or not a member was chosen, including when the dialog
		// returns null.
		destory();
    }

	protected void destory() {
		FormViewPluginProxy curproxy = getView().getService(FormViewPluginProxy.class);
		for(IFormPlugin pl:curproxy.getPlugIns()) {
			if(AbstractTemplateBasePlugin.class.isAssignableFrom(pl.getClass())) {
				pl.destory();				
			}
		}
	}
}
