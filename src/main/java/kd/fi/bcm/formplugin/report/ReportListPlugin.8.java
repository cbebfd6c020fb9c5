package kd.fi.bcm.formplugin.report;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

// Report list plugin: builds the list of reports for the selected templates, organisations and
// currency, then writes the rows back and refreshes the check-box counts.
public class ReportListPlugin extends AbstractBaseListPlugin
		implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	private boolean withoutOrgTree = false;

	private Map<String, Integer> permMap = null;

	private IDataEntityProperty rptPKDtProp;

	/**
	 * Returns null when no template is selected or the organisation tree is missing. A null
	 * template set means the templates come from the current tab, and a null orgrange means the
	 * organisations come from the tree.
	 */
	private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
			Set<Long> orgrange) {

		Object modelId = f7IdMap.get("modelf7id");

		Set<Long> selectEntityIdSet = new HashSet<Long>(16);

		boolean templateByCycle = true;
		// The flag stays true only when the caller supplied the templates, and it decides whether
		// the user-task filter applies.
		if (selectTemplateIdSet == null) {
			templateByCycle = false;
			String cycleTableNumberId = isTabUserTask() ? getTemplateTreeRootId() : null;
			selectTemplateIdSet = getSelectTemplateIdSet(cycleTableNumberId);
		}

		if (selectTemplateIdSet == null || selectTemplateIdSet.isEmpty()) {
			return null;
		}

		Set<Long> templateByUserTask = null;
		if (isTabUserTask() && isCycleTablesView() && !isShowCTStatus()) {
			List<Long> tplIds = TaskReportHelper.getTemplateByUserTask(getPageCache());

			templateByUserTask = getSelectTemplateIdSetByList(tplIds);
		}
		TaskReportHelper.filterTemplateByUserTask(getPageCache(), selectTemplateIdSet,
				isTabUserTask() && !templateByCycle, templateByUserTask);

		List<DynamicObject> reportList = new ArrayList<DynamicObject>();

		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");

		if (tm == null) {
			getView().showTipNotification(
					ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
			return null;
		}
		
		ReportListContextProvider provider = new ReportListContextProvider(this, true);
		if(provider.isNeedTip())
			getView().showTipNotification(ResManager.loadKDString("无效的筛选方案（未设置任何有效的过滤条件），不会过滤任何数据。", "ReportListPlugin_155", "fi-bcm-formplugin"));

		Set<Long> orgIds = new HashSet(10);
		if (orgrange == null) {
			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();

			orgIds = getSelectedOrgIds(orgroot);

			if(provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty())
				orgIds.retainAll(provider.getSelectOrgIdByFilter());
			
			ThreadCache.remove("getOrgRangeBaseMember");
			orgrange = getOrgRangeBaseMember(orgIds);
		}else{
			orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
			// orgIds and orgrange now name the same set, so the scheme filter below also narrows
			// orgrange.
			orgIds = orgrange;
			
			if(provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty())
				orgIds.retainAll(provider.getSelectOrgIdByFilter());
		}

		DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
		long defCpId = currencyF7model.getLong("id");
		boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
				|| CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		QFilter currencyfilter = null;
		// For EC or DC with exactly one organisation, reports are filtered by that organisation's
		// default DC currency. Otherwise the "1 = 1" filter leaves currency unrestricted.
		if (!isEcCurrency) {
			currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
		} else {
			boolean flag = true;
			if (orgrange != null && orgrange.size() == 1) {
				DynamicObject currencyDynById = OrgCurrencyServiceHelper.getOrgDefaultCurrency(LongUtil.toLong(modelId),
						orgrange.iterator().next(), "DC");
				if (currencyDynById != null) {
					currencyfilter = new QFilter("currency", "=", currencyDynById.getLong("id"));
					flag = false;
				}
			}

			if (flag) {
				currencyfilter = new QFilter("1", "=", 1);
			}

		}

		if(provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()) {
			selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
		}
		
		if (getValue("screenlist") == null) {
			clearScreenlist();
		}

		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		
		Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
		QFilter templateFilter = new QFilter("template.number", "in", templateNumber2Id.keySet());

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
				"bcm_reportentity",
				"id,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description"
						+ getAddNewSelect(),
				new QFilter[] { templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter() },
				null);

		Set<Long> existReportIds = kd.fi.bcm.business.util.TemplateUtil.getExistReportIds(reportColls, templateNumber2Id);
		
		Set<Long> allReportAndTemps = new HashSet<>(selectTemplateIdSet.size() + existReportIds.size());
		allReportAndTemps.addAll(existReportIds);
		allReportAndTemps.addAll(selectTemplateIdSet);
		Map<Long, Long> allSource2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), allReportAndTemps);
		Map<Long, Long> existSource2Right = new HashMap<>(16);
		Map<Long, Long> source2Right = new HashMap<>(16);
		// An id that is both an existing report template and a selected template goes only into
		// existSource2Right. Selected ids are replaced by the version that is right for the chosen
		// model, year and period.
		for(Map.Entry<Long, Long> entry:allSource2Right.entrySet()) {
			if(existReportIds.contains(entry.getKey()))
				existSource2Right.put(entry.getKey(), entry.getValue());
			else if(selectTemplateIdSet.contains(entry.getKey()))
				source2Right.put(entry.getKey(), entry.getValue());
		}
		// The caller's template set is cleared and refilled here, then cleared again further down.
		// A set passed in by the caller ends up empty.
		selectTemplateIdSet.clear();
		selectTemplateIdSet.addAll(existReportIds);
		selectTemplateIdSet.addAll(source2Right.values());
		
		Collection<DynamicObject> templates = BusinessDataServiceHelper
				.loadFromCache("bcm_templateentity", "id, number, versionnumber, group",
						new QFBuilder("id", "in", selectTemplateIdSet).toArray())
				.values();

		kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(templates);

		selectTemplateIdSet.clear();

		selectTemplateIdSet = templates.stream()
			.map(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t))).collect(Collectors.toSet());

		// Collectors.toMap throws on a duplicate group, so after version filtering each group must
		// keep only one template. The first-version map below has the same rule: at most one
		// version-1 template per group.
		Map<Long, Long> group2Id = templates.stream().collect(
				Collectors.toMap(t -> (t.getLong(getDTProperty("bcm_templateentity", "group", t))),
						t -> t.getLong(getDTProperty("bcm_templateentity", "id", t))));

		kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, getModelId(),
				Long.valueOf(RequestContext.get().getUserId()));
		
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<Long>(selectTemplateIdSet),
				orgrange);
		
		distributeMap = delNoOrgMember(distributeMap, orgrange);

		boolean isFromReportWeave = !(isFromReportQuery());

		List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
		
		Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) modelId, orgrange,
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"));
		boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number",
				"number", "CurrentYear", "bcm_fymembertree",
				String.valueOf(getModelId()));
		Map<Long, Long> orgId2CurId = new HashMap<>();
		org_curr.forEach((k, v) -> orgId2CurId.put(k, v.getLong(getDTProperty("bcm_currencymembertree", "id", v))));
		// 0 stands for no consolidation scheme selected.
		long cslschemeId = getModel().getValue("cslscheme") == null ? 0
				: ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
		
		Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(f7IdMap.get("modelf7id"), orgrange,
				f7IdMap.get("yearf7id"), f7IdMap.get("scenariof7id"), f7IdMap.get("periodf7id"), orgId2CurId,cslschemeId);

		QueryServiceHelper.query("bcm_templateentity", "id,number,group",
				new QFilter[] { new QFilter("group", "in", group2Id.keySet()),
						new QFilter("versionnumber", "=", BigDecimal.ONE) });

		// 分组 -> 第一个版本的模板id
		Map<Long, Long> groupId2FirVerTmpId = QueryServiceHelper.query("bcm_templateentity", "id,number,group",
				new QFilter[] { new QFilter("group", "in", group2Id.keySet()),
						new QFilter("versionnumber", "=", BigDecimal.ONE) }).stream().collect( Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(selectTemplateIdSet,
				getModelId(), false);

		Table<Long, String, DynamicObject> tempId2entityId2rptDys = HashBasedTable.create();
		Table<Long, String, DynamicObject> groupId2entityId2rptDys = HashBasedTable.create();
		Map<Long, Long> rptId2CYIds = new HashMap<>(16);
		Map<Long, Long> rptId2OrgIds = new HashMap<>(16);
		Set<Long> toDel_rpts = new HashSet<>(16);
		for (DynamicObject r : reportColls) {
			// The column key is entity id and currency id joined by "@", e.g. entity 1001 with
			// currency 7 gives "1001@7". The group table lets a report saved under another version
			// of the template in the same group still be found.
			tempId2entityId2rptDys.put(r.getLong(getTemplatepro(r)),
					r.getLong(getEntitypro(r)) + "@" + r.getString(getCurrencypro(r)), r);
			
			groupId2entityId2rptDys.put(r.getLong(getTemplate_grouppro(r)),
					r.getLong(getEntitypro(r)) + "@" + r.getString(getCurrencypro(r)), r);
			
			rptId2CYIds.put(r.getLong(getDTProperty("bcm_reportentity","id",r)), r.getLong(getCurrencypro(r)));
			rptId2OrgIds.put(r.getLong(getDTProperty("bcm_reportentity","id",r)), r.getLong(getEntitypro(r)));
		}
		// The empty delete set is published to the thread cache before the loop so later calls in
		// this thread can add report ids to it. Those ids are then dropped from reportColls before
		// the deleted-distribution pass.
		ThreadCache.put("rptId2CYIds", rptId2CYIds);
		ThreadCache.put("rptId2OrgIds", rptId2OrgIds);
		ThreadCache.put("toDel_rpts", toDel_rpts);
		for (TemplateModel templateModel : templateModelList) {
			long templateId = templateModel.getId();
			// Templates with no existing report are skipped when isNeedShowTemplate returns true;
			// the same test is applied again below when no report row matches.
			if(!existReportIds.contains(templateId)) {
				if(kd.fi.bcm.business.util.TemplateUtil.isNeedShowTemplate(templateModel, isFromReportWeave, group2Id))
					continue;
			}

			long group = templateModel.getGroup();
			
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, isNewModel);
			if (flag) {
				continue;
			}

			Set<Long> entityIdSet = distributeMap.get(templateId);
			if (entityIdSet != null && !entityIdSet.isEmpty()) {
				Map<String, Boolean> iscurrencyinner = new HashMap<>(16);
				for (Long entityId : entityIdSet) {
					if (!orgrange.contains(entityId)) {
						continue;
					}
					if (!handleTemplateFilterDim(entityId, templateModel)) {
						continue;
					}
					boolean istrue = true;
					if (isEcCurrency) {
						istrue = doByCurrency(reportColls, entityId, templateModel, iscurrencyinner, org_curr, defCpId);
					}
					// An organisation with no currency row in org_curr produces no list row.
					if (istrue && org_curr.get(entityId) != null) {
						long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree","id",org_curr.get(entityId)));
						// With EC or DC the key uses the organisation's own currency; otherwise it
						// uses the chosen currency.
						String orgCYId =  isEcCurrency ? entityId + "@" + definiteCurrencyId : entityId + "@" + defCpId;
						DynamicObject rptDy = tempId2entityId2rptDys.get(templateId,orgCYId);
						DynamicObject reportObject = rptDy != null ? rptDy : groupId2entityId2rptDys.get(group,orgCYId);
	
						if (reportObject == null) {
							if(kd.fi.bcm.business.util.TemplateUtil.isNeedShowTemplate(templateModel, isFromReportWeave, group2Id))
								continue;
						} 
						getReportList(f7IdMap, entityId, templateId, reportObject, reportList, statusMap, org_curr,
								isEcCurrency, existSource2Right,groupId2FirVerTmpId.get(group));
					}
				}
			}

		}
		
		Iterator<DynamicObject> iterator = reportColls.iterator();
		while(iterator.hasNext()) {
			DynamicObject r = iterator.next();
			// The id property is resolved from the first row and kept on the instance for later
			// calls.
			if(rptPKDtProp==null) {
				rptPKDtProp = getDTProperty("bcm_reportentity","id",r);
			}
			if(toDel_rpts.contains(r.getLong(rptPKDtProp))) {
					iterator.remove();
			}
		}
		
		if(orgrange!=null) {
			selectEntityIdSet.addAll(orgrange);
		}
		getDeleteDistributionReportList(f7IdMap, statusMap, org_curr, isEcCurrency,groupId2FirVerTmpId, selectTemplateIdSet,
				selectEntityIdSet, reportColls, reportList);

		return reportList;
	}

	private void doPrepareReportList(HashMap<String, Long> f7IdMap) {

		// Counts are reset first so they stay cleared when the result is null or empty.
		setCheckBoxNum(null);
		List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		updateReportList(reportList, true);
	}

	private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
		// Base-member organisation ids are turned back into the original organisation ids before
		// the rows are written.
		change2OriginalEntity(reportList);
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		List<DynamicObject> dynamicObjects = new ArrayList<>(16);
		if (!reportList.isEmpty()) {
			int maxObjects = 10 * 10000;
			int fetchSize = maxObjects;
			// Rows are saved in batches of at most 100,000. For 250,000 rows the batches are
			// 0-100,000, 100,000-200,000 and 200,000-250,000. For exactly 200,000 rows the third
			// pass gets a fetch size of 0, so nothing is saved and the next pass hits the break.
			for (int pos = 0; pos <= reportList.size(); pos += fetchSize) {
				if (fetchSize <= 0) {
					break;
				}
				fetchSize = maxObjects;
				if (fetchSize > (reportList.size() - pos)) {
					fetchSize = reportList.size() - pos;
				}
				if (fetchSize > 0) {
					DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
							reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[] {}));
					// Saved objects are collected only when status is not set, so with isSetStatus
					// true an empty list is returned.
					if (!isSetStatus) {
						dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
					}
				}
			}
		}

		if (isSetStatus) {
			setAllReportStatus4Import(reportList);
			setCheckBoxNum(reportList);
		}

		return dynamicObjects;

	}


	private String getAddNewSelect() {
		return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
	}

	public Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {

		Set<Long> orgIds = getSelectedOri_Org(orgroot);

		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);

		return orgIds;
	}

	protected Set<Long> getSelectedOri_Org(OrgTreeNode orgroot) {

		Set<Long> orgIds = new HashSet<Long>();

		Set<Long> orgIdsWithoutShareNode = new HashSet<Long>();

		getPermOrg(orgroot, orgIds, orgIdsWithoutShareNode);

		// For CM or RPT, organisations whose permission value is 3 are removed. Map keys must
		// parse as Long, and a null map leaves the set unfiltered.
		if (isCM() || isRPT()) {
	        Map<String, Integer> permMap = this.getCachePermMap();
	        if (permMap != null) {
	            Set<Long> permOrgs = (Set)permMap.entrySet().stream().filter((x) -> {
	                return x.getValue() != 3;
	            }).map((x) -> {
	                return Long.valueOf((String)x.getKey());
	            }).collect(Collectors.toSet());
	            orgIds.retainAll(permOrgs);
	        }
		}

		return orgIds;
	}

	private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
		List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair("scenario", "bcm_scenemembertree"),
				Pair.onePair("year", "bcm_fymembertree"), Pair.onePair("period", "bcm_periodmembertree"));

		// Without the organisation tree only scenario, year and period are checked. The currency
		// dimension is added only for currencies other than EC and DC.
		if (withoutOrgTree) {
			return dimensionPairList;
		}

		if (!isEcCurrency) {
			dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
		}

		return dimensionPairList;

	}

	protected Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
		TabInfo tempTabInfo = getTabInfo(isCycleTablesView()? "ctTabInfo" : "tempTabInfo") ;
		// A cycle-table id, when given, takes precedence over the id of the current tab.
		Set<Long> selectTemplateIdSet = getTemplateIds(cycleTablesId == null ? (tempTabInfo.id + "") : cycleTablesId,
				true, false);

		return filterTemplateByPermClass(selectTemplateIdSet);
	}

	protected  Set<Long> filterTemplateByPermClass(Set<Long> selectTemplateIdSet) { 
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		// Model managers keep every template; other users lose the ids listed under "1". When
		// filtering happens a new set is returned, otherwise the same instance.
		if (!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper
					.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds) && selectTemplateIdSet != null) {
				selectTemplateIdSet = selectTemplateIdSet.stream().filter(id -> !noPermIds.contains(id))
						.collect(Collectors.toSet());
			}
		}
		return selectTemplateIdSet;
	}

	protected Set<Long> getSelectTemplateIdSetByList(List<Long> cycleTablesIds) {
		Set<Long> selectTemplateIdSet = new HashSet<Long>(16);
		for (Long cycleTablesId : cycleTablesIds) {
			Set<Long> allTemplateIds = getTemplateIds(String.valueOf(cycleTablesId), true, false);
			selectTemplateIdSet.addAll(allTemplateIds);
		}
		return filterTemplateByPermClass(selectTemplateIdSet);
	}
	
	private void change2OriginalEntity(List<DynamicObject> reportList) {
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		Set<Long> originalOrgIds = getOrgRange(); // 获取投放组织id
		Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds); // key:投放组织id，value:底层组织id
		// The map is inverted. If two original organisations share one base member, the last one
		// read wins.
		Map<Long, Long> base2OrginalMap = new HashMap<>();
		mapIds.entrySet().forEach(e -> {
			base2OrginalMap.put(e.getValue(), e.getKey());
		});

		for (DynamicObject r : reportList) {
			// Depending on the row type, the organisation is stored under "entity" or "entity.id",
			// either as an object or as a bare id.
			String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity" : "entity.id";
			boolean isDynaObject = r.get(field) instanceof DynamicObject;
			Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
			// 底层组织替换回原始投放组织
			if (base2OrginalMap.containsKey(tmpId)) {
				if (isDynaObject) {
					r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
				} else {
					r.set(field, base2OrginalMap.get(tmpId));
				}
			}
		}

	}


}
