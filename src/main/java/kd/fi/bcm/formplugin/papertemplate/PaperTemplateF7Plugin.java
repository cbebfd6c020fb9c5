/*
 * Adjusts the columns of a template selection list based on the "catalog" custom parameter. The
 * listener is registered in initialize, and the parameter is read each time columns are created.
 * When catalog equals the PRTADJUST number, the "usage" column is removed. For any other value,
 * including null, "bussnesstype" is removed instead.
 */
package kd.fi.bcm.formplugin.papertemplate;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

public class PaperTemplateF7Plugin extends AbstractListPlugin {
	public static final String FORM_PARAM_CATALOG = "catalog";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		billList.addCreateListColumnsListener(e -> {
			List<IListColumn> listColumns = e.getListColumns();
			String catalog = (String) formShowParameter.getCustomParam(FORM_PARAM_CATALOG);
			if (TemplateCatalogEnum.PRTADJUST.getNumber().equals(catalog)) {
				listColumns.removeIf(col -> "usage".equals(col.getListFieldKey()));
			} else {
				listColumns.removeIf(col -> "bussnesstype".equals(col.getListFieldKey()));
			}
		});
	}

}
