/*
 * Clears the catalog cache of models chosen by their display number. On OK, the entered number is
 * checked for emptiness, and bcm_model is queried for rows whose shownumber equals it. The number
 * field of each matching row is then passed to ModelDataClearUtils.reMoveCatalogCache. A tip is
 * shown when the input is empty or nothing matches, and a success tip is shown once every match is
 * cleared.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;

public class RemoveModelCachePlugin extends AbstractBasePlugIn {

	private static final String NUMBER = "number";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	@Override
	public void initialize() {
		super.initialize();
		// Only btn_ok gets a click listener, so click acts on that key alone.
		this.addClickListeners("btn_ok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key= ((Control) evt.getSource()).getKey();
		if ("btn_ok".equals(key)) {
			// A null value is read as empty text, so an unset field fails the
			// empty check and shows the input tip.
			String showNumber = getModel().getValue(NUMBER) == null ? "" : String.valueOf(getModel().getValue(NUMBER));
			if (StringUtils.isEmpty(showNumber)) {
				getView()
						.showTipNotification(ResManager.loadKDString("请输入体系编码。", "RemoveModelCachePlugin_0", FI_BCM_FORMPLUGIN));
				return;
			}
			//根据输入的内容查询业务体系
			QFilter qf = new QFilter("shownumber", QCP.equals, showNumber);
			// The query reads the number field, which is what the cache call takes. The input is
			// matched against shownumber. More than one row may match, and each match is cleared.
			DynamicObjectCollection docs = QueryServiceHelper.query("bcm_model",
					NUMBER, new QFilter[]{qf});
			if (docs == null || docs.isEmpty()) {
				getView()
						.showTipNotification(
								ResManager.loadKDString("未查到对应体系，请检查编码是否正确。", "RemoveModelCachePlugin_1", FI_BCM_FORMPLUGIN));
				return;
			}
			for (DynamicObject doc : docs) {
				ModelDataClearUtils.reMoveCatalogCache(doc.getString(NUMBER));

			}
			getView().showSuccessNotification(ResManager.loadKDString("缓存清除成功。", "RemoveModelCachePlugin_2", FI_BCM_FORMPLUGIN));
		}
	}
}
