/*
 * Configures an entity member list from custom parameters on the form show parameter: it picks the
 * data provider, trims columns and adds query filters. When modelId, yearNum and periodId are all
 * passed, it installs the de-duplicating provider. A plugin parameter of MemberReferListPlugin
 * removes the namerds column and orders rows by level, then dseq. setFilter also limits rows to a
 * consolidation scheme when one is given. When isexchangerate is "1", it hides members listed
 * under the no-permission key for the current user, unless that user has root permission on the
 * model.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

public class EntityMemberList extends AbstractListPlugin {

	
	@Override
	 public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		 FormShowParameter fsp = this.getView().getFormShowParameter();
		 Object modelId = fsp.getCustomParam("modelId");
		 Object yearNum = fsp.getCustomParam("yearNum");
		 Object periodId = fsp.getCustomParam("periodId");
        Object needDistinctNumber = fsp.getCustomParam("needDistinctNumber");
		 if (
		 	modelId != null && yearNum != null && periodId != null
		 ) {
            // Any non-null needDistinctNumber value turns de-duplication on, whatever its content.
            // The view's own page cache is handed over, so the counts the provider stores stay in
            // this view's cache.
            args.setListDataProvider(new EntityMemberF7ListDataProvider(needDistinctNumber != null, this.getPageCache()));
		 }
		 
		 super.beforeCreateListDataProvider(args);
	}
	
	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Object plugin = this.getView().getFormShowParameter().getCustomParam("plugin");
        if (plugin != null && "MemberReferListPlugin".equals(plugin)) {
            // 成员引用中去掉 namerds 列
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            while(iterator.hasNext()){
                IListColumn next = iterator.next();
                // Columns are matched by their toString value, and every column that matches is
                // removed.
                if("namerds".equals(next.toString())){
                    iterator.remove();
                }
            }
            args.setListColumns(listColumns);
        }
        
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> customQFilters = e.getCustomQFilters();
		
		FormShowParameter fsp = this.getView().getFormShowParameter();
		
		// The event may carry no list, so a new one is attached to the event first; otherwise the
		// filters added below would go nowhere.
		if(customQFilters == null) {
			customQFilters = Lists.newArrayList();
			e.setCustomQFilters(customQFilters);
		}
		// 过滤不属于当前合并方案的成员
		Long cslSchmeId = (Long)fsp.getCustomParam("cslscheme");
		// The cslscheme parameter must be a Long, or the cast above throws. No scheme filter is
		// added when it is absent.
		if(cslSchmeId != null) {
			customQFilters.add(QFilter.of("cslscheme = ?", cslSchmeId));
		}
		// 汇率维（不显示无权限成员）
		if (Objects.equals("1", fsp.getCustomParam("isexchangerate"))) {
			// The model id here comes from the model parameter, not the modelId parameter that
			// beforeCreateListDataProvider checks.
			Long modelId = (Long) fsp.getCustomParam("model");
			boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
			if (!adminUserBol) {
				ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch(
						"bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
				Map<String, String> allTmplPermMap = new HashMap<>(tmplPermMap.keySet().size());
				for (String key : tmplPermMap.keySet()) {
					List<Long> ids = tmplPermMap.get(key);
					ids.forEach(id -> allTmplPermMap.put(id.toString(), key));
				}
				// Excludes the ids grouped under the NOPERM key in the permission map returned for
				// this user and model.
				customQFilters.add(new QFilter("id","not in",tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
			}
		}
		
		Object plugin = this.getView().getFormShowParameter().getCustomParam("plugin");
        if (plugin != null && "MemberReferListPlugin".equals(plugin)) {
        	e.setOrderBy("level, dseq");	
        }
        
	}
	
}
