/*
 * Changes the template list in two ways depending on whether the "fromworkpaper" custom param is
 * present. Normally, before rows are packaged it loads a map from template id to cycle-table name
 * for the page's model and caches it in serialized form. packageData then uses that map to fill
 * the "cycletable.name" column. When opened from a work paper, that column is removed and the
 * template-type combo offers only MSN.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class TemplateListEntityPlugin extends AbstractListPlugin {
	private static final String CACHE_TEMPLATE_DIS_CYCLETABLE = "templatediscycletable";

	/**
	 * 列表值前置操作
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		// The cache is cleared first so that a page that skips the reload cannot show names left
		// over from an earlier page.
		this.getPageCache().remove(CACHE_TEMPLATE_DIS_CYCLETABLE);
		if (this.isFromWorkPaper()) {
			return;
		}

		DynamicObjectCollection pageData = e.getPageData();
		if (pageData != null && !pageData.isEmpty() && pageData.get(0).getDataEntityType().getProperties().containsKey("model")) {
			// The model of the first row is used for the whole page. Pages whose rows have no
			// "model" property leave the cache empty.
			long modelId = pageData.get(0).getLong("model.id");
			Map<Long, String> tmplDisCtDetail = CycleTablesServiceHelper.getTmplDisCtDetail(modelId);
			this.getPageCache().put(CACHE_TEMPLATE_DIS_CYCLETABLE, ObjectSerialUtil.toByteSerialized(tmplDisCtDetail));
		}
		return;
	}

	/**
	 * 下拉控件过滤模板类型
	 */
	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		if ("templatetype".equals(args.getListFieldKey())) {
			// Only combo items whose value is in the allowed template-type list are kept. Items
			// are removed through the iterator while looping.
			List<String> templateType = this.getTemplateType();
			List<ValueMapItem> comboItems = args.getComboItems();
			Iterator<ValueMapItem> iterator = comboItems.iterator();
			while (iterator.hasNext()) {
				ValueMapItem next = iterator.next();
				if (!(templateType.contains(next.getValue()))) {
					iterator.remove();
				}
			}
		}
		super.listColumnCompareTypesSet(args);
	}

	private List<String> getTemplateType() {
		List<String> templateType = new ArrayList<>(16);
		if (this.isFromWorkPaper()) {
			templateType.add(TemplateTypeEnum.MSN.getType() + "");
		} else {
			templateType = TemplateTypeEnum.getCommonTemplateType();
		}
		return templateType;
	}

	/**
	 * 设置ct名称
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);

		if (this.isFromWorkPaper()) {
			return;
		}

		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			// The cell shows an empty string when nothing is cached or the template id has no
			// entry.
			if ("cycletable.name".equals(key)) {
				String ctName = "";
				if (this.getPageCache().get(CACHE_TEMPLATE_DIS_CYCLETABLE) != null) {
					Map<Long, String> cacheMap = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CACHE_TEMPLATE_DIS_CYCLETABLE));
					long id = e.getRowData().getLong("id");
					if (cacheMap.get(id) != null) {
						ctName = cacheMap.get(id);
					}
				}
				e.setFormatValue(ctName);
			}
		}
	}

	/**
	 * 动态屏蔽列
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		if (this.isFromWorkPaper()) {
			List<IListColumn> listColumns = args.getListColumns();
			Iterator<IListColumn> iterator = listColumns.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getListFieldKey().equals("cycletable.name")) {
					iterator.remove();
				}
			}
			args.setListColumns(listColumns);
		}

		super.beforeCreateListColumns(args);
	}

	/**
	 * Any non-null value of the custom param counts, whatever its content.
	 */
	private boolean isFromWorkPaper() {
		return this.getView().getFormShowParameter().getCustomParam("fromworkpaper") != null;
	}
}
