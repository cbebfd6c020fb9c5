package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	private boolean isCTRoot = false;

	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		// With no F7 selection, an empty list is shown through a filter that never matches, and
		// the stored rows are left in place.
		if (f7IdMap == null || f7IdMap.isEmpty()) {
			//显示空列表
			doRefreshBillList(new QFilter("1", "=", 0));
		} else {
			// Rows for this group are cleared before the list is rebuilt, so the refresh filtered
			// by groupid shows only the rows inserted in this pass.
			doDeleteReportList();
			if (isShowCTStatus() && isCycleTablesView()) {
				doPrepareReportListByCt(f7IdMap);
			} else {
				doPrepareReportList(f7IdMap);
			}
			doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
			setBtnEnableByPerm(true);
		}
	}

	private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
		setCheckBoxNum(null);
		//默认选中套表页签的节点ID
		if (getPageCache().get("ctselectedNodeId") == null) {
			getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
		}
		String selectCtNode = getPageCache().get("ctselectedNodeId");
		// On the user task tab, or when the cycle table root is chosen, the tree root id is used
		// instead of the cached selection.
		selectCtNode = (isTabUserTask() || isCTRoot) ? getTemplateTreeRootId() : selectCtNode;
		Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode);
		TaskReportHelper.filterTemplateByUserTask(getPageCache(), cycleTablesIds, isTabUserTask(), null);
		if (cycleTablesIds == null || cycleTablesIds.isEmpty()) return;
		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		if (tm == null) {
			getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
		Set<Long> orgIds = getSelectedOrgIds(orgroot);
		Set<Long> orgrange = getOrgRangeBaseMember(orgIds);


		// 组织对应币别及币别过滤条件
		Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
		Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
		QFilter currencyfilter = booleanQFilterPair.p2;
		boolean isEcCurrency = booleanQFilterPair.p1;

		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		QFilter qFilter = null;

		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null) return;
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
		// At the root node, reports are not restricted by cycle table.
		if ("root".equals(templateTreeNode.getNumber())) {
			qFilter = new QFilter("1", "=", 1);
		} else {
			qFilter = new QFilter("cycletable", "in", cycleTablesIds);
		}

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
				"id,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(),
				new QFilter[]{currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap)});
		List<DynamicObject> objectList = new ArrayList<>(16);
		if (!dynamicObjectCollection.isEmpty()) {
			// Reports whose cycle table number is empty are left out.
			objectList = dynamicObjectCollection.stream().filter(e -> kd.bos.util.StringUtils.isNotEmpty(e.getString("cycletable.number"))).collect(Collectors.toList());
		}
		// In EC currency mode, only reports in the org's own currency are kept. Orgs with no
		// currency entry drop all their reports.
		if (isEcCurrency && !objectList.isEmpty() && org_curr != null && !org_curr.isEmpty()) {
			objectList = objectList.stream().filter(dynamicObject -> org_curr.get(dynamicObject.getLong("entity")) != null &&
					dynamicObject.getLong("currency") == org_curr.get(dynamicObject.getLong("entity")).p1).collect(Collectors.toList());
		}

		List<DynamicObject> reportList = new ArrayList<>(10);
		// On the user task tab, the org distribution comes from the task helper rather than the
		// model's cycle table setup.
		Map<Long, Set<Long>> cycleTablesToOrg = isTabUserTask() ?
				TaskReportHelper.getCycleTablesDisByOrg(cycleTablesIds, orgrange) : CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgrange);

		// 结合套表分配的模板处理已生成的套表报表
		dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);

		//  处理任务空间打开
		if (isTabUserTask()) {
			//只取符合条件的套表数据
			List<Long> cycleIdByUserTask = TaskReportHelper.getTemplateByUserTask(getPageCache());
			// On the user task tab, only cycle tables named by the user task stay in the list.
			objectList.removeIf(e -> !cycleIdByUserTask.contains(e.getLong("cycletable")));
		}
		getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
		updateReportList(reportList, true);
	}

	/**
	 * @param cycleTablesToOrg 组织上分配的套表
	 * @param objectList       当前权限、套表下已生成的套表报表
	 * @param cycleTablesIds   选中的套表
	 * @param orgPermFilter    组织范围
	 * @param orgId2CyDys      组织对应币别
	 * @param isEcCurrency     是否本币
	 */
	private void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList, Set<Long> cycleTablesIds, Set<Long> orgPermFilter,
	                                   Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency, QFilter currencyfilter) {
		HashMap<String, Long> f7IdMap = new HashMap<>(16);
		f7IdMap = getF7id(null);
		if (f7IdMap == null) return;

		// 获取套表分配的模板
		Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
		if (cycleTablesDetail == null) return;
		Set<Long> selectTemplateIdSet = new HashSet<>(16);
		cycleTablesDetail.values().forEach(templates -> selectTemplateIdSet.addAll(templates));
		Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);
		//模板与组织上的分配
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(
				getModelId(), selectTemplateIdSet, orgPermFilter);
		distributeMap = delNoOrgMember(distributeMap, orgPermFilter);
		//按版本取对应的模板
		Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), rTempIds);
		List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
		// From here on, template ids are the version-resolved ones for the selected model, year
		// and period, not the ids assigned to the cycle tables.
		rTempIds = new HashSet<>(source2Right.values());
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
		// rTempIds ends up holding only templates where handleTemplateViewPageDim returned false
		// and usage is not FORQUERY. Only reports on those templates are queried below.
		for (TemplateModel templateModel : templateModelList) {
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
				continue;
			}
			rTempIds.remove(templateModel.getId());
		}

		QFilter templateFilter = new QFilter("template", "in", rTempIds);
		QFilter orgPermFilterEntry = new QFilter("entity", "in", orgPermFilter);
		DynamicObjectCollection reportColls =
				QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
						"id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
						new QFilter[]{templateFilter, currencyfilter, orgPermFilterEntry, getFilter(f7IdMap), getReportTypeFilter()}, null);
		List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
		List<Long> idList = new ArrayList<>(16);
		if (!reportColls.isEmpty()) {
			if (isEcCurrency) {
				dynamicObjectList = reportColls.stream().filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null &&
						orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency")).collect(Collectors.toList());
			} else {
				dynamicObjectList = reportColls.stream().collect(Collectors.toList());
			}
			if (!dynamicObjectList.isEmpty()) {
				// Copied to a separate local because distributeMap is reassigned and the lambda
				// needs an effectively final variable.
				Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
				dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
					// Keep a report only if its template is distributed to its org.
					long orgId = dynamicObject.getLong("entity");
					long templateId = dynamicObject.getLong("template");
					if (finalDistributeMap1.get(templateId) != null && finalDistributeMap1.get(templateId).contains(orgId))
						return true;
					return false;
				}).collect(Collectors.toList());
				Map<Pair<Long/*orgId*/, Long/*cycleTablesId*/>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
				if (!dynamicObjectList.isEmpty()) {
					dynamicObjectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long templateId = dyo.getLong("template");
						if (orgPermFilter.contains(orgId) && cycleTablesToOrg.get(orgId) != null) {
							for (Long cycleTablesId : cycleTablesIds) {
								Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
								if (orgDisCt.contains(cycleTablesId)) {
									Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
									Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
									// Only the first template report found for an (org, cycle
									// table) pair is kept, so the order of the query result
									// decides which one counts.
									if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
										orgCtDyoMap.put(pair, dyo);
									}
								}
							}
						}
					});
				}
				List<DynamicObject> dyoList = new ArrayList<>(16);
				if (!objectList.isEmpty()) {
					objectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long ctId = dyo.getLong("cycletable");
						Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
						// Keep a generated report whose (org, cycle table) pair has a template
						// report, and take the pair out of the map. The pairs left over have no
						// cycle table report yet. A generated report with no pair is deleted only
						// while it is WEAVING.
						if (orgCtDyoMap.containsKey(pair)) {
							dyoList.add(dyo);
							orgCtDyoMap.remove(pair);
						} else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
							idList.add(dyo.getLong("id"));
						}
					});
				}
				// Create cycle table report records for the pairs still unmatched. Re-query them
				// with the same fields the existing reports carry so both kinds can be listed
				// together.
				if (!orgCtDyoMap.isEmpty()) {
					List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
					DynamicObjectCollection dynamicObjectCollection =
							QueryServiceHelper.query("bcm_cycletablereport",
									"id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(),
									new QFilter[]{new QFilter("id", "in", records)});
					if (!dynamicObjectCollection.isEmpty()) {
						dynamicObjectCollection.forEach(dyo -> dyoList.add(dyo));
					}
				}
				// The list is replaced by the kept cycle table reports plus the new ones. A report
				// with no matching template report is dropped from the list even when it is not
				// deleted, unless its status is WEAVING.
				objectList.clear();
				objectList.addAll(dyoList);
			}
		} else if (!objectList.isEmpty()) {
			// No template report matched the filters, so every generated cycle table report found
			// is deleted, whatever its status.
			objectList.forEach(dyo -> idList.add(dyo.getLong("id")));
			objectList.clear();
		}
		if (!idList.isEmpty()) {
			DeleteServiceHelper.delete("bcm_cycletablereport", new QFilter[]{new QFilter("id", "in", idList)});
		}
	}

	/**
	 * 按组织和套表生成报表列表记录
	 * @param reportColls      已生成的套表报表
	 * @param reportList       目标报表列表实体
	 * @param selectCtNodes    套表Id集合
	 * @param cycleTablesToOrg 组织上分配的套表
	 */
	private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls, List<DynamicObject> reportList,
	                               Set<Long> selectCtNodes, Set<Long> orgrange, Map<Long, Set<Long>> cycleTablesToOrg,
	                               Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null)
			return;
		if (selectCtNodes == null || selectCtNodes.isEmpty())
			return;

		Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16);
		if (reportColls != null && !reportColls.isEmpty()) {
			reportColls.forEach(ctReport -> {
				long entityId = ctReport.getLong("entity");
				if (!dyoMap.containsKey(entityId)) {
					dyoMap.put(entityId, new HashMap<>(10));
				}
				Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
				dynamicObjectMap.put(ctReport.getLong("cycletable"), ctReport);
			});
		}

		HashMap<String, Long> finalF7idMap = F7idMap;
		// Emit one row for each org in range and each selected cycle table distributed to that
		// org. A matching generated report is consumed from dyoMap. Otherwise the row is created
		// without one.
		orgrange.stream().forEach(orgId -> {
			selectCtNodes.stream().forEach(nodeId -> {
				if (cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
					DynamicObject dynamicObject = null;
					if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
						// Removing the emptied inner map keeps the leftover pass below from
						// running for this org.
						dynamicObject = dyoMap.get(orgId).remove(nodeId);
						if(dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
							dyoMap.remove(orgId);
						}
					}
					// A null report gives a row with UNWEAVE status and no cycle table report
					// link.
					addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
				}
			});
			//该组织下剩余的套表报表也加入列表
			if (dyoMap != null && dyoMap.containsKey(orgId) && dyoMap.get(orgId) != null) {
				Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
				objectMap.entrySet().forEach(entry -> addReportToList(entry.getValue(), finalF7idMap, orgId, entry.getKey(), reportList, isEcCurrency, orgId2CyDys));
			}
		});

	}

	/**
	 * @param dyo            套表报表数据
	 * @param finalF7idMap   体系、场景、年、期间等
	 */
	private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id, List<DynamicObject> reportList,
	                             boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		if (dyo != null) {
			//从其他的报表对象中获取部分属性值,其他的属性值再从读取的基础数据中设置
			reportListObject.set("modifier", dyo.getLong("modifier"));
			reportListObject.set("modifytime", dyo.getDate("modifytime"));
			reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
			reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
			reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
			reportListObject.set("commitor", dyo.getLong("commitor"));
			reportListObject.set("committime", dyo.getDate("committime"));
			reportListObject.set("committimes", dyo.get("committimes"));
			reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
			reportListObject.set("completetime", dyo.getDate("completetime"));
			reportListObject.set("completer", dyo.get("completer"));
			reportListObject.set("cycletablerpt", dyo.getLong("id"));
		}

		reportListObject.set("groupid", gainGroupId());
		reportListObject.set("model", finalF7idMap.get("modelf7id"));
		reportListObject.set("scene", finalF7idMap.get("scenariof7id"));
		reportListObject.set("fyear", finalF7idMap.get("yearf7id"));
		reportListObject.set("period", finalF7idMap.get("periodf7id"));
		// In EC currency mode the org's own currency is used when known. Otherwise the currency
		// chosen in the F7 is used.
		Long currId = (isEcCurrency && orgId2CyDys.get(orgId) != null) ? orgId2CyDys.get(orgId).p1 : finalF7idMap.get("currencyf7id");
		reportListObject.set("currency", currId);
		reportListObject.set("entity", orgId);
		reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));
		reportListObject.set("creator", getUserId());
		reportListObject.set("createtime", new Date());
		reportListObject.set("cycletable", id);
		// Rows built here belong to a cycle table, so no single report is linked.
		reportListObject.set("report", null);
		reportList.add(reportListObject);
	}

	/**
	 * 删除当前分组的报表列表数据
	 */
	private void doDeleteReportList() {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);
	}

	/**
	 * Returns null when the node id is empty or the tree is not cached. The tree read depends on
	 * whether the cycle table view is active.
	 */
	private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
		Set<Long> templateIdSet = new HashSet<>();
		if (selectedNodeId == null || selectedNodeId.isEmpty()) {
			return null;
		}
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
		if (treeModel == null) {
			return null;
		}
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
		return templateIdSet;
	}

	/**
	 * Returns null for the literal id "root", a blank id, an id that is not an existing
	 * bcm_cycletable, a missing tree, or a node not in the tree.
	 */
	private Set<Long> getCycleTablesIds(String selectedNodeId) {
		Set<Long> templateIdSet = new HashSet<>();
		if ("root".equals(selectedNodeId)) {
			return null;
		}
		if (selectedNodeId == null || selectedNodeId.isEmpty() || !QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectedNodeId))) {
			return null;
		}
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null) {
			return null;
		}
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		if (templateTreeNode == null) {
			if (isCycleTablesView()) {
				Label orgLabel = getView().getControl("templatelabel");
				String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
				orgLabel.setText(ctMessage + getTabInfo("ctTabInfo").name);
				// The cached selection falls back to the tree root, so the next refresh starts
				// from there.
				getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
			}
			return null;
		}

		// At the root, the direct children that are not template nodes are collected. Deeper
		// levels are not walked. Any other node yields just its own id.
		if ("root".equals(templateTreeNode.getNumber())) {
			templateTreeNode.getChildren().forEach(childNode -> {
				if (!((TemplateTreeNode) childNode).isIstemplate()) {
					//收集根节点下的非模板节点
					templateIdSet.add(LongUtil.toLong(childNode.getId()));
				}
			});
		} else {
			templateIdSet.add(LongUtil.toLong(templateTreeNode.getId()));
		}
		return templateIdSet;
	}


}
