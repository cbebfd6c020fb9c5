/*
 * Limits the template F7 list to active templates (status "1") and, by default, one template per
 * group. Templates are read ordered by number ascending and version number descending, and the
 * first one met in each group is kept. All versions are kept when the parent form is
 * bcm_issheetmappingedit or when the template type is "2". The list is then restricted to the ids
 * that were kept.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

public class TemplateIndividuationPlugin extends AbstractBCMIndividuationPlugin {

    private static final long serialVersionUID = 1L;
	private static final List<String> showAllVersionView = Collections.singletonList("bcm_issheetmappingedit");

	@Override
	protected void addCustomF7Filter(BaseDataCustomControllerEvent event) {
		String parentFormId = null;
		if(null != event.getListShowParameter()){
			parentFormId = event.getListShowParameter().getParentFormId();
		}
		boolean isShowAllVersion = showAllVersionView.contains(parentFormId);
		List<QFilter> qFilters = event.getListShowParameter().getListFilterParameter().getQFilters();
		// This adds to the list filter parameter's own QFilter list, so the status condition
		// applies to the list as well as to the query below.
		qFilters.add(QFilter.of("status = ?", "1"));
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.test.BeforeF7SelectPluginTest.setFilter(SetFilterEvent)","bcm_templateentity", "id, group,templatetype", qFilters.toArray(new QFilter[0]), "number asc, versionnumber desc")) {
			Set<Long> groupExist = Sets.newHashSet();
			Set<Long> templateIds = Sets.newHashSet();
			queryDataSet.forEach(q->{
				Long groupId = q.getLong("group");
				// groupExist.add returns true only for the first row of a group, so in the default
				// case later versions in that group are skipped.
				if(isShowAllVersion || groupExist.add(groupId) || "2".equals(q.getString("templatetype"))) {//模板类型为2时显示所有版本
					templateIds.add(q.getLong("id"));
				}
			});
			List<QFilter> qfilters = event.getQfilters();
			qfilters.add(new QFilter("id", "in", templateIds));
		}
	}

}
