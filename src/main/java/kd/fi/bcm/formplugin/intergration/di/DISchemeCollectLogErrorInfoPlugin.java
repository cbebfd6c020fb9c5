/*
 * Shows the error text of one collection log record as read-only. When the form is created, it
 * loads the di_isschemecollectlog record named by the id custom parameter from cache, copies its
 * error field into errorinfo and then disables that field.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 归集错误信息插件
 */
public class DISchemeCollectLogErrorInfoPlugin extends AbstractBaseFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setErrorInfo();
	}

	// 显示错误信息
	private void setErrorInfo() {
		Object id = this.getFormCustomParam("id");
		DynamicObject dot = BusinessDataServiceHelper.loadSingleFromCache(id, "di_isschemecollectlog");
		this.getModel().setValue("errorinfo", dot.getString("error"));// 错误信息
		this.getView().setEnable(false, new String[] {"errorinfo" });
	}

}
