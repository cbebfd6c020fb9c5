/*
 * Confirmation dialog for deleting a scheme. On open it shows the caller's message in labelap2. It
 * shows the checkbox for also deleting the extension table only when the scheme targets type "2",
 * reads from a current-system table, and is the only scheme using that extension table. Pressing
 * btnok returns the checkbox value to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 归集方案删除插件
 */
public class DISchemeDeletePlugin extends AbstractBaseFormPlugin {

	private static final String checkboxfield = "checkboxfield";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		boolean deleteExtendTable = false;
		Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
		DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme",
				"id,targtype,datasrctype,extendstable");
		// For example, if two schemes share the same extendstable, the query returns 2 rows and
		// the checkbox stays hidden.
		if ("2".equals(schemeDyn.getString("targtype")) && DIDataSrcTypeEnum.CurSysTable.getValue()
				.equals(schemeDyn.getString("datasrctype"))) {// 目标类型为2且表取数时，扩展表唯一才显示勾选
			DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_isscheme", "id,extendstable",
					new QFilter[] { new QFilter("extendstable", "=", schemeDyn.getString("extendstable")) });
			if (dyns.size() == 1) {// 唯一
				deleteExtendTable = true;
			}
		}
		// The flag stays false for any other target or source type, which hides the checkbox.
		this.getView().setVisible(deleteExtendTable, checkboxfield);

		Label label = this.getControl("labelap2");// 提示
		label.setText((String) this.getView().getFormShowParameter().getCustomParam("msg"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			Boolean checkbox = (Boolean) getModel().getValue("checkboxfield");
			// The parent receives only the Boolean checkbox value and decides from it whether to
			// delete the extension table.
			getView().returnDataToParent(checkbox);
			getView().close();
		}
	}

}
