package kd.fi.bcm.formplugin.invest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资关系查询插件
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

	/**
	 * 校验节点数据
	 */

	private boolean validatorMergeData() {
		// Without the "changedOrgMerge" page-cache entry the merge status is not checked at all
		// and the result is false.
		Object object = getPageCache().get("changedOrgMerge");
		if (null == object) {
			return Boolean.FALSE;
		}
		return checkMergeNodeStatus();
	}

	private boolean checkMergeNodeStatus() {
		String modelId = getPageCache().get("KEY_MODEL_ID");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		// A missing scenario, year, period or model id counts as not submitted.
		if (scenario == null || year == null || period == null || modelId == null)
			return Boolean.FALSE;
		// Only the first row of "mergeentry" is read, so the entry must hold at least one row.
		DynamicObject mergeEntryData = getModel().getEntryRowEntity("mergeentry", 0);
		String orgid = mergeEntryData.getString("orgid");
		McStatus mcStatus = McStatus.getMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(orgid),
				scenario.getPkValue(), year.getPkValue(), period.getPkValue());

		return mcStatus.getFlow().isSubmit();
	}

	/**
	 * 删除列表
	 */
	private void openDeleteStockRadioList() {

		String selectedNodeId = getPageCache().get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
			return;
		}
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);

		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		if (model == null || year == null || scenario == null || period == null) {
			return;
		}

		// 过滤条件
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		qFilter.and(new QFilter("year", "=", year.getLong("id")));
		qFilter.and(new QFilter("scenario", "=", scenario.getLong("id")));
		qFilter.and(new QFilter("period", "=", period.getLong("id")));
		qFilter.and(new QFilter("merge", "=", selectedOrgId));// 单位
		qFilter.and(new QFilter("level", "=", 2));
		// Only level-2 rows with status "1" for the selected org and the current model, year,
		// scenario and period are listed.
		qFilter.and(new QFilter("status", "=", "1"));// 已删除


		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invdyratiodellist");
		showParameter.getListFilterParameter().setFilter(qFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	private void openDeleteList(String itemKey) {
		// The relation type is the item key minus its "showdelete" prefix, for example
		// "showdelete2" gives "2".
		String invrelationType = itemKey.replace("showdelete", "");
		String orgId = getPageCache().get("nodeSelected");
		if (StringUtils.isEmpty(orgId)) {
			return;
		}
		IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(
				MemberReader.findModelNumberById(Long.valueOf(getModelId())), Long.valueOf(Long.parseLong(orgId)));

		// An org id with no member in the model's entity tree opens nothing.
		if (orgTree.equals(IDNumberTreeNode.NotFoundTreeNode)) {
			return;
		}
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invrelationdellist");
		QFilter dimQFilter = getDimFilter(false);
		dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
		dimQFilter.and("invrelatype", "=", invrelationType);
		dimQFilter.and("isdelete", "=", "1");
		showParameter.getListFilterParameter().setFilter(dimQFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 数据导出
	 */
	private void exportNodeData(String exportType) {

		String selectedNodeId = getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
			getView().showTipNotification(
					ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin"));
			return;
		}

		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
		String parentNumber = parent.getString("number");
		String parentLongNumber = parent.getString("longnumber");

		Set<String> orgNumbers = new HashSet<>(); // 导出的组织编码
		List<DynamicObject> allorgs = new ArrayList<>(); // 导出的组织

		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");

		// 父节点也需要导出。
		orgNumbers.add(parentNumber);
		allorgs.add(parent);

		// Type "2" also exports non-leaf descendants; the "!%" pattern matches any longnumber
		// under the parent's, since "!" separates levels.
		if ("2".equals(exportType)) {// 包含子节点
			QFBuilder unitOrgQf = new QFBuilder("model", "=", getModelId());
			unitOrgQf.add("isleaf", "=", false);
			unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");

			Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper
					.loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();

			// Descendants are kept only if the user can read and write them; the parent is added
			// without this check.
			allorgs.addAll(unitOrgs.stream()
					.filter(org -> checkOrgMemberIsReadWrite(String.valueOf(org.get("id"))))
					.collect(Collectors.toList()));
			// 按合并结构过滤组织
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			FilterOrgStructParam param = new FilterOrgStructParam(model.getLong("id"), scenario.getLong("id"), yearNum,
					period.getLong("id"));
			EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
			Set<String> numbers = allorgs.stream().map(dy -> (String) dy.get("number")).collect(Collectors.toSet());
			orgNumbers.addAll(numbers);
		}

		Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers, getModelId());
		// Orgs with no saved merge setting are exported with data source "1".
		String mergedatasource = "1";
		DynamicObject[] mergeobj;
		QFBuilder qf = new QFBuilder("org", "in", orgIds);
		qf.add("model", "=", model.getPkValue());
		qf.and("scenario", "=", scenario.getPkValue());
		qf.and("year", "=", year.getPkValue());
		qf.and("period", "=", period.getPkValue());
		mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
				"org, mergedatasource, modifier, modifytime", qf.toArray());
		// If two settings share an org number, the first one loaded wins.
		Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj)
				.collect(Collectors.toMap(m -> (String) m.getDynamicObject("org").get("number"), t -> t, (t, o) -> t));

		// The array is sized to allorgs and the index rises once per org, so every slot is filled.
		DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
		AtomicInteger index = new AtomicInteger();
		allorgs.forEach(org -> {
			String number = (String) org.get("number");
			DynamicObject dynamicObject = BusinessDataServiceHelper
					.newDynamicObject("bcm_mergesetentity");
			dynamicObject.set("model", model);
			dynamicObject.set("scenario", scenario);
			dynamicObject.set("year", year);
			dynamicObject.set("period", period);
			dynamicObject.set("org", org);
			if (mcMap.containsKey(number)) {
				dynamicObject.set("mergedatasource",
						mcMap.get(number).getString("mergedatasource"));
			} else {
				dynamicObject.set("mergedatasource", mergedatasource);
			}
			resultDy[index.get()] = dynamicObject;
			index.getAndIncrement();
		});
		exportAndLog(resultDy, "bcm_mergesetentity");
	}

	/**
	 * 导出合并结构
	 *
	 * @param allChild 包含子节点
	 */
	private void exportStructData(boolean allChild) {
		Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));

		HookFunction hookFunction = new HookFunction(
				() -> getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！",
						"InvRelationSearchPlugin_15", "fi-bcm-formplugin")),
				() -> getView().showTipNotification(ResManager.loadKDString("没有查询到组织子级数据！",
						"InvRelationSearchPlugin_16", "fi-bcm-formplugin")),

				(qf, parent) -> {
					// Direct children of the selected org; with allChild, every descendant in the
					// same model is ORed in by longnumber prefix.
					qf.add("parent", "=", parent.getLong("id"));// 父节点
					if (allChild) {
						QFBuilder allQf = new QFBuilder("longnumber", "like",
								parent.getString("longnumber") + "!%");
						allQf.and("model", "=", modelId);
						qf.or(allQf);// 包含子节点
					}
				},
				(parentNumber, orgList) -> {
					// Saved structure rows under the selected org, plus, with allChild, rows whose
					// parent is any loaded org.
					QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
					if (allChild) {
						sqf.or("orgpnumber", "in", orgList); // 包含子节点
					}
					return sqf;
				});

		Pair<Collection<DynamicObject>, Set<String>> results = buildMergeStructInfoDys(hookFunction, param -> {
			List<DynamicObject> allOrgs = param.getAllOrgs();
			DynamicObject parent = param.getParent();
			// 用于通过判断父级是否保存数据
			allOrgs.add(0, parent);
			int sz = allOrgs.size();
			List<DynamicObject> resultList = new ArrayList<>(sz);
			int plevel = parent.getInt("level");
			DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo")
					.getDynamicObjectType();
			Set<Long> parentIdSet = new HashSet<>(16);
			for (int i = 0; i < sz; i++) {
				DynamicObject orgDy = allOrgs.get(i);
				String oNumber = orgDy.getString("number");
				String oPNumber = orgDy.getString("parent.number");
				String orgName = (String) param.getOrgNameByFYAndPeriod().get(oNumber);
				int level = orgDy.getInt("level");
				// The key must use the same "parent|number" form that mcMap is built with.
				String key = oPNumber + "|" + oNumber;
				boolean hadSave = param.getMcMap().containsKey(key);
				String yearNum = param.getYear().getString("number");
				Date firstDate = param.getFirstDate();
				Date lastDate = param.getLastDate();
				OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
				// 单位上级是父的可处理数据
				long pId = orgDy.getLong("parent.id");
				// An org with no saved structure row is skipped when it has no business change
				// type or the change type is "处置且已跨财年".
				if (!hadSave && (orgToStruct.getOrgBizChangeType() == null
						|| orgToStruct.getOrgBizChangeType().equals("处置且已跨财年"))) {
					continue;
				}
				// Once a row is kept, later rows are kept only if their parent was kept; this
				// relies on parents coming before children in allOrgs. If every earlier row was
				// skipped, the set is still empty and the next kept row seeds it.
				if (!parentIdSet.isEmpty() && !parentIdSet.contains(pId)) {
					continue;
				}
				parentIdSet.add(orgDy.getLong("id"));
				DynamicObject rowObj = new DynamicObject(entityType);
				if (hadSave) {
					DynamicObject msi = (DynamicObject) param.getMcMap().get(key);
					rowObj.set("ismerge", msi.get("ismerge"));
					rowObj.set("mergemethod", msi.get("mergemethod"));
					rowObj.set("userdefined1", msi.get("userdefined1"));// 自定义指标1
					rowObj.set("userdefined2", msi.get("userdefined2"));// 自定义指标2
					rowObj.set("userdefined3", msi.get("userdefined3"));// 自定义指标3
				}
				String oName = orgToStruct.getMergeOrgName(); // 组织名称

				StringBuilder pre = new StringBuilder();
				// Two spaces per level below the selected org, for example parent level 2 and org
				// level 4 give four spaces.
				for (int j = 0; j < level - plevel; j++) {
					pre.append("  ");
				}
				rowObj.set("orgnumber", pre.append(oNumber).toString());
				// Removes the number but keeps the indent, so the name gets the same prefix.
				pre.delete(pre.length() - oNumber.length(), pre.length());
				rowObj.set("orgname", pre.append(oName).toString());
				rowObj.set("orgpnumber", oPNumber);
				rowObj.set("model", param.getModel());
				rowObj.set("scenario", param.getScenario());
				rowObj.set("year", param.getYear());
				rowObj.set("period", param.getPeriod());
				resultList.add(rowObj);
			}
			return resultList;
		});
		// Nothing is exported when no rows were built; the hook tips have already been shown where
		// they apply.
		if (results.p1.isEmpty()) {
			return;
		}
		exportAndLog(results.p1.toArray(new DynamicObject[0]), "bcm_mergestructinfo");
	}

	/**
	 * 构建 bcm_mergestructinfo
	 */
	private Pair<Collection<DynamicObject>, Set<String>> buildMergeStructInfoDys(
			HookFunction hookFunction, Function<BuildResultCtx, Collection<DynamicObject>> renderDataCompute) {
		String selectedNodeId = getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
			hookFunction.getCheckErrorTipFun().run();
			return Pair.onePair(Collections.emptyList(), Collections.emptySet());
		}
		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		long periodId = period.getLong("id");
		String modelId = getPageCache().get("KEY_MODEL_ID");

		String yearNum = year.getString("number");
		// 取期间的起止日期
		DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
		DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
		Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
		Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
		// If the period's start or end date cannot be worked out, the result is empty and no tip
		// is shown.
		if (firstDate == null || lastDate == null) {
			return Pair.onePair(Collections.emptyList(), Collections.emptySet());
		}

		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");

		String selectStr = "id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate, currencychangerds.currencyrds,"
				+ " currencychangerds.currencyeffdate, currencychangerds.currencyexpdate,longnumber,level,parent";
		QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
		if (getModel().getValue("cslscheme") != null) {
			qf.add("cslscheme", "=", ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id"));
		}
		qf.add("status", "!=", "A");
		hookFunction.getAllChildFun().accept(qf, parent);

		DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(),
				"longnumber,level");
		if (orgs.length == 0) {
			hookFunction.getNullOrgTipFun().run();
			return Pair.onePair(Collections.emptyList(), Collections.emptySet());
		}
		List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
		List<String> orgnumbers = allorgs.stream().map(o -> o.getString("number")).collect(Collectors.toList());

		Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(
				model.getString("number"), orgnumbers, year.getString("number"), period.getString("number"),
				scenario.getLong("id"));

		String parentNumber = parent.getString("number");
		List<String> orgnumblst = Arrays.stream(orgs).map(t -> t.getString("number")).collect(Collectors.toList());
		String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1,"
				+ " userdefined2, userdefined3";
		QFilter dqf = getDimFilter(false);
		QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
		QFilter orQf = (QFilter) hookFunction.getIncludeChildStructInfoFun().apply(parentNumber, orgnumblst);
		if (Objects.nonNull(orQf)) {
			sqf.or(orQf); // 包含子节点
		}
		sqf.and(dqf);
		DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo", selectField, sqf.toArray());
		// On a duplicate "parent|number" key the first row loaded is kept.
		Map<String, DynamicObject> mcMap = Arrays.stream(msis).collect(Collectors
				.toMap(m -> m.getString("orgpnumber") + "|" + m.getString("orgnumber"), t -> t, (t, o) -> t));

		// 已有合并结构设置的组织
		Set<String> orgSettings = Arrays.stream(msis)
				.map(m -> m.getString("orgpnumber") + "_" + m.getString("orgnumber"))
				.collect(Collectors.toSet());
		// This set is taken before filterOrgsByMergeStruct trims allorgs, so orgs that already
		// have a saved structure but are dropped by the version filter can be added back below as
		// expired ones.
		Set<DynamicObject> orgDySettings = allorgs.stream()
				.filter(dy -> orgSettings.contains(dy.getString("parent.number") + "_" + dy.getString("number")))
				.collect(Collectors.toSet());

		FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), scenario.getLong("id"), yearNum,
				periodId);
		param.setCheckStructInfo(false);
		EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
		List<String> versionedLongNumbers = allorgs.stream().map(dy -> dy.getString("longnumber"))
				.collect(Collectors.toList());
		// 本期失效的多版本单位
		Set<String> outTimeOrgNumbers = new HashSet<>(16);
		// peek fills outTimeOrgNumbers for every org that passes the filter, because the sorts and
		// collect consume the whole stream. The second sort is stable, so orgs end up ordered by
		// level (compared as strings), with ties kept in longnumber order.
		List<DynamicObject> outTimeOrgs = orgDySettings.stream()
				.filter(dy -> !versionedLongNumbers.contains(dy.getString("longnumber")))
				.peek(dy -> outTimeOrgNumbers.add(dy.getString("number")))
				.sorted(Comparator.comparing(dy -> dy.getString("longnumber"))) // 编码排序
				.sorted(Comparator.comparing(dy -> dy.getString("level"))).collect(Collectors.toList()); // 层级排序
		// Expired orgs are appended after the versioned ones, not merged into their tree order.
		allorgs.addAll(outTimeOrgs);

		// 排除当前查询组织无权限组织
		Set<Long> parentOrgIds = allorgs.stream().map(orgDy -> orgDy.getLong("parent.id"))
				.collect(Collectors.toSet());
		Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId))
				.matchNoPermMembers(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity"),
						"bcm_entitymembertree", parentOrgIds);
		// An org is dropped when the user lacks permission on its parent, not on the org itself.
		allorgs.removeIf(orgDy -> noPermOrgNodes.contains(orgDy.getLong("parent.id")));

		BuildResultCtx buildResultCtx = new BuildResultCtx();
		buildResultCtx.setModel(model).setYear(year).setScenario(scenario).setPeriod(period).setFirstDate(firstDate)
				.setLastDate(lastDate).setParent(parent).setAllOrgs(allorgs).setOrgNameByFYAndPeriod(orgNameByFYAndPeriod)
				.setMcMap(mcMap);
		Collection<DynamicObject> results = renderDataCompute.apply(buildResultCtx);
		return Pair.onePair(results, outTimeOrgNumbers);
	}

	private void exportAndLog(DynamicObject[] results, String entityName) {
		try {
			String routeAppId = getView().getFormShowParameter().getServiceAppId();
			String url = ExportUtil.export(results, routeAppId, entityName);
			// The download action and the success log happen only when the export returns a
			// non-empty url; an empty url writes no log.
			if (StringUtils.isNotEmpty(url)) {
				// 给前端增加下载标识，action名称为：download
				getClientViewProxy().addAction("download", url);
				writeOperationLog(getOperationExport(), getOperationStstusSuccess());
			}
		} catch (Exception e) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("业务规则导出失败，错误信息：%s。", "InvRelationSearchPlugin_17",
							"fi-bcm-formplugin"),
					e.getMessage()));
			writeOperationLog(getOperationExport(), getOperationStstusFail());
		}
	}
}
