/*
 * Tree list plugin for period members that reorders each page of rows and localizes date columns.
 * Before packaging, the page rows are sorted into the order DimensionUtil gives for the model's
 * period tree. During packaging, for languages other than simplified or traditional Chinese,
 * effdate and expdate text written with Chinese month and day markers is replaced by a formatted
 * value from PeriodLangENEnum.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class PeriodMemberList extends TemplateTreePlugin {

	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		DynamicObjectCollection pageData = e.getPageData();
		if (pageData.size() > 0) {
			// The model id is read from the first row only and then used for the whole page.
			long modelId = BusinessDataServiceHelper
					.loadSingle(pageData.get(0).getLong("id"), "bcm_periodmembertree",
							"model.id")
					.getLong("model.id");
			Set<Long> ids =  pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
			List<Long> orderPeriods = DimensionUtil.getOrderedMemberIds(modelId, "bcm_periodmembertree",
					ids);
			// Rows sort by their position in the ordered id list; an id absent from that list gets
			// -1 and sorts ahead of all others.
			pageData.sort(Comparator.comparingInt(p -> orderPeriods.indexOf(p.getLong("id"))));
		}
	}

	public void packageData(PackageDataEvent e) {
		boolean needTranslation = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
		if (needTranslation&& ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if (StringUtil.equals(key, "effdate") || StringUtil.equals(key, "expdate")) {
				String value = e.getRowData().get(key).toString();
				if (StringUtils.isNotEmpty(value)
						&&  value.substring(0,1).matches("[0-9]+")
						&& value.contains("日") && value.contains("月")) {
					// For example, 3月15日 gives month 3 and day 15, which are passed as integers to
					// build the display text.
					String mouth = value.substring(0, value.indexOf("月"));
					String day = value.substring(value.indexOf("月") + 1, value.indexOf("日"));
					String newdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(mouth), Integer.parseInt(day));
					e.setFormatValue(newdate);
				}
			}
		}
	}
}
