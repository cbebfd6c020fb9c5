/*
 * Dialog for choosing a fiscal year, period and scenario for an adjustment. It prefills the
 * choices from the caller's show parameters. On confirm it returns only the year and period ids to
 * the parent as a map, then closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 	调整单选择财年、期间、情景的界面
 *
 */

public class RptAdjustFYPEtcSelectPlugin extends AbstractBaseFormPlugin {

	/**
	 * The three fields that get single-member F7 pickers.
	 */
	private static final List<String> dimKeys = Arrays.asList("year","period","scenario");

	@Override
	public void initialize() {
		super.initialize();
		Map<String,SingleF7TypeEnum> map = new HashMap<>(16);
		// Each of the three keys is registered with the LEAF type before the pickers are set up.
		asMapF7toType(dimKeys,SingleF7TypeEnum.LEAF ,map);
		initSingleMemberF7(map);
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String modelCus = (String) formShowParameter.getCustomParam("model");
        // Without a "model" parameter nothing is prefilled, and the page cache gets no model id.
        if (modelCus == null) {
            return;
        }
		this.getPageCache().put("KEY_MODEL_ID", modelCus);
		IDataModel model = this.getModel();
		model.setValue("model", modelCus);
		model.setValue("year", formShowParameter.getCustomParam("year"));
		model.setValue("period", formShowParameter.getCustomParam("period"));
		// The scenario is read from the "bcm_scenemember" parameter, not from "scenario".
		model.setValue("scenario", formShowParameter.getCustomParam("bcm_scenemember"));
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("btn_confirm".equals(itemKey)) {
			IDataModel model = this.getModel();
			DynamicObject yearDyn = (DynamicObject) model.getValue("year");
			DynamicObject periodDyn = (DynamicObject) model.getValue("period");
			IFormView view = this.getView();
			// If either the year or the period is empty, an error is shown and the dialog stays
			// open.
			if( yearDyn == null  || periodDyn == null ) {
				view.showErrorNotification(ResManager.loadKDString("请选择财年、期间", "RptAdjustFYPEtcSelectPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				// The map holds the ids under the keys "year" and "period"; the scenario is not
				// returned.
				Map<String,Long> returnData = new HashMap<>(16);
				returnData.put("year", yearDyn.getLong("id"));
				returnData.put("period", periodDyn.getLong("id"));
				view.returnDataToParent(returnData);
				view.close();
			}
			
		}
	}
	
}
