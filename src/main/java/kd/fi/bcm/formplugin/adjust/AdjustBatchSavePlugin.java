/*
 * Dialog that gathers the options for a batch save of adjustments and returns them to the calling
 * form as an AdjustDataSaveParam. When the form is created it sets the model from the custom
 * parameter. It also limits auto-submit for non-admins and hides the options that BlackListUtils
 * flags. The confirm button copies the four checkbox values and closes the dialog.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AdjustBatchSavePlugin extends AbstractBaseFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		this.getModel().setValue("model", this.getFormCustomParam("model"));
		
		// A non-admin can tick auto-submit only if the submit button of the adjustment list is
		// permitted. A missing permission entry counts as 0, which disables the option.
		if(!PermissionServiceImpl.getInstance(this.getModelId()).isAdmin()){
			Map<String,Integer> perms = getButtonsPermByPage( "bcm_rptadjust_list", "btn_submit");
			this.getView().setEnable(perms.getOrDefault("btn_submit",0)!=0, "autosubmit");
		}
		
		if(BlackListUtils.hasFeatureInCm("CMLink")) {
			this.getView().setVisible(false, "rebuildlinkmap");
		}
		if(BlackListUtils.hasFeatureInCm("CMTra")) {
			this.getView().setVisible(false, "autocreateriff");
		}
		
	}





	@Override
	public void click(EventObject evt) {
		
		super.click(evt);
		String btnKey = ((Control) evt.getSource()).getKey();
		// The values are cast to Boolean directly, so each checkbox field is expected to hold a
		// Boolean value.
		if ("btn_confirm".equals(btnKey)) {
			AdjustDataSaveParam dataSaveParam = new AdjustDataSaveParam();
			dataSaveParam.setAutoCreateRiff((Boolean)this.getValue("autocreateriff"));
			dataSaveParam.setAutoSubmit((Boolean)this.getValue("autosubmit"));
			dataSaveParam.setRebuildLinkMap((Boolean)this.getValue("rebuildlinkmap"));
			dataSaveParam.setResetGmSeq((Boolean)this.getValue("resetgmseq"));
			this.getView().returnDataToParent(dataSaveParam);
			this.getView().close();
		}
		
	}
	
	
	

	

}
