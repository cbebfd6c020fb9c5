/*
 * Dialog plugin for editing per-currency scale in an entry grid. On creation it reads a JSON list
 * of currency rows from the parent view's page cache under the key passed as the sign parameter
 * and adds one grid row per item. Scale edits below the field's minimum are reverted with a tip,
 * and the OK button hands the grid rows back to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SceneCurrencyScalePlugin extends AbstractFormPlugin {

	private static String entryentity = "entryentity";

	private static String btnok = "btnok";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(btnok);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 精度不可小于字段允许的最小值，否则还原
		if ("cbscale".equals(e.getProperty().getName()) && e.getProperty() instanceof DecimalProp) {
			DecimalProp eProperty = (DecimalProp) e.getProperty();
			// Only the lower bound is enforced here; for example, with a minimum of 0 a new value
			// of -1 gives compareTo 1, so the old value is restored.
			if (eProperty.getMin().compareTo(new BigDecimal(e.getChangeSet()[0].getNewValue().toString())) > 0) {
				getView().showTipNotification(String.format(ResManager.loadKDString("只可设置%1$s到%2$s的精度", "SceneCurrencyScalePlugin_1", "fi-bcm-formplugin"),
						((DecimalProp) e.getProperty()).getMin(), ((DecimalProp) e.getProperty()).getMax()));
				this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel model = this.getModel();

		DynamicObjectCollection doc = model.getEntryEntity(entryentity);
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if (btnok.equals(key)) {
			// The whole entry collection, including the user's scale edits, is returned to the
			// parent.
			this.getView().returnDataToParent(doc);
			this.getView().close();
			

		}
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		// With no cache entry under that key, the grid is left empty.
		if(pageCache.get(sign)!=null) {
			List<Map<String,String>> rows = (List<Map<String,String>>) SerializationUtils.fromJsonString(pageCache.get(sign), List.class);

			// 获取本视图模型数据
			IDataModel model = this.getModel();
			int index =0;
			for(Map<String,String> row:rows) {
				index =model.createNewEntryRow(entryentity);
				model.setValue("currencyid",row.get("id") , index);
				model.setValue("currencynum",row.get("number") , index);
				model.setValue("currencyname",row.get("name") , index);	
				// A row with no scale keeps the field's default scale.
				if(row.get("scale")!=null)
					model.setValue("cbscale",row.get("scale") , index);	
			}
		}
	}


}
