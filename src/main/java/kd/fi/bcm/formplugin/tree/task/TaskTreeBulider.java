/*
 * Builds the task tree for a user: a virtual "all" root, one node per task catalog, one node per
 * organization under it, then each catalog's configured task hierarchy under each organization.
 * initTree loads the user's task instances, groups them by catalog and narrows each group in turn:
 * by merge structure, by organization permission, by template range over year, period and
 * scenario, and by currency. It then groups the remaining rows by entity and rebuilds each task's
 * ancestor chain from the catalog's config map. The map and isRange fields cache template models
 * and range-check results across catalogs; because the builder is Serializable they also survive
 * page round trips through cache2page and toTreeModel. addReportIdToPair is a separate static
 * helper that fills report ids into a report postman built by buildOrg.
 */
package kd.fi.bcm.formplugin.tree.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

/**
 * 
 * 我的任务树型列表---> 任务信息数据获取
 *
 */
public class TaskTreeBulider
		implements
			Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Page-cache key under which cache2page stores the serialized builder and from which
	 * toTreeModel reads it back.
	 */
	public static final String CACHE_KEY = "key_treebulider";

	/**
	 * Template models keyed by the template id as a string; filled by getAndCacheTemp and read
	 * again in getNoPermRecord for the per-task currency check. It is null on a fresh builder
	 * until initTree creates it.
	 */
	private Map<String, TemplateModel> map;

	/**
	 * Range-check results keyed as "templateId,memberNumber", so template 101 checked against
	 * period number M01 is stored under "101,M01". Each pair is evaluated by TemplateRangeService
	 * only once per builder.
	 */
	private Map<String, Boolean> isRange;

	public Map<String, TemplateModel> getMap() {
		return map;
	}

	public void setMap(Map<String, TemplateModel> map) {
		this.map = map;
	}

	public Map<String, Boolean> getIsRange() {
		return isRange;
	}

	public void setIsRange(Map<String, Boolean> isRange) {
		this.isRange = isRange;
	}

	/**
	 * Returns the root even when no catalog survives filtering; catalog nodes are attached only
	 * when at least one task remains after all filters. The four status flags are unboxed, so none
	 * of them may be null.
	 */
	public TaskTreeNode initTree(String userId, Boolean isoverdue, Boolean isdue, Boolean isundue, Boolean iscomplete,
			Boolean isMyTaskList, ApplicationTypeEnum app) {

		TaskTreeNode root = new TaskTreeNode("0",
				ResManager.loadKDString("全部", "TaskTreeBulider_0", "fi-bcm-formplugin", new Object[0])); // 虚拟节点
		root.setNodetype(TaskTypeEnum.VIRTUAL);
		root.SetIsOpened(true);

		// 任务维度
		List<Long> catalogs = MyTaskServiceHelper.getTaskCataLogByUserAndApplication(userId, app);

		List<DynamicObject> taskstatus0 = getTaskbyFilter(userId, isoverdue, isdue, isundue, iscomplete);

		// Group keys are strings, which is why each catalog id is looked up below through
		// String.valueOf.
		Map<String, List<DynamicObject>> bycatalog = this.group(taskstatus0, "reporttask.taskcatalog.id");

		Map<String, TemplateModel> map = getMap();
		Map<String, Boolean> isRange = getIsRange();
		// Batch-loaded catalog metadata; it supplies the model id and the scenario, year and
		// period used for the merge-structure filter and for organization permissions.
		Map<Long, TaskCataLog> taskCataLogMap = getAllTaskcatalogMsg(catalogs);

		// 将所有的方案任务都去查看模板分配的模型,以及有对应权限的组织
		Set<Long> modelIds = getAllDistributeModel(taskCataLogMap);
		Map<Long, DynamicObjectCollection> idToOrgs = getAllModelHavePermOrg(modelIds);
		for (Long log : catalogs) {

			String catalogid = String.valueOf(log);
			// The per-catalog instance, loaded through single cached lookups, supplies the config
			// map, the currency and the conf root id used to name nodes below.
			TaskCataLog taskCataLog = this.getTaskcatalogMsg(catalogid);

			// Built before any filtering so its id is known, but only attached to the root further
			// down, once tasks are left.
			TaskTreeNode catalog = buildCatalogInfo(catalogid, root, taskCataLog, isMyTaskList);

			List<DynamicObject> listbycatalog = bycatalog.get(catalogid);

			String modelid = "";
			if (listbycatalog == null || listbycatalog.size() == 0) {
				continue;
			}
			// Every task in this catalog group is handled under the model id of its first row.
			modelid = listbycatalog.get(0).getString("model");

			TaskCataLog cataLog2 = taskCataLogMap.get(log);
			// The merge-structure filter takes the year by number but the scenario and period by
			// id.
			FilterOrgStructParam param = new FilterOrgStructParam(cataLog2.getModelId(),
					Long.parseLong(String.valueOf(cataLog2.getScenario().getId())),
					cataLog2.getYear().getNumber().toString(),
					Long.parseLong(String.valueOf(cataLog2.getPeriod().getId())));
			param.setFrom(FilterOrgStructParam.FROM_TASK);
			EntityVersioningUtil.filterOrgsByMergeStruct(param, listbycatalog);

			// The caches are created lazily and written back to the fields so that later catalogs,
			// and a later serialization, share the same maps.
			if (map == null) {
				map = new HashMap<>();
			}
			if (isRange == null) {
				isRange = new HashMap<>();
			}
			setMap(map);
			setIsRange(isRange);
			Map<String, DynamicObject> confmap = taskCataLog.getConfmap();

			// 按权限过滤组织
			filterOrg(listbycatalog, idToOrgs.get(Long.valueOf(modelid)), taskCataLogMap.get(log));

			Set<Object> tempids = new HashSet<>();
			Set<TemplateModel> tempmodels = new HashSet<>();

			// 查询分配的模板并缓存到内存中
			List<TemplateModel> result = getAndCacheTemp(map, Long.parseLong(modelid), listbycatalog, tempids,
					tempmodels);

			// 过滤权限
			Set<String> notintempids = new HashSet<>();
			Set<String> notinstatusids = new HashSet<>();

			// 过滤模板与币种数据权限
			String curnumber = (String) taskCataLog.getCurrency().getNumber();
			Object curId = taskCataLog.getCurrency().getId();
			// Fills notintempids with templates that fail a range check and notinstatusids with
			// individual task rows whose own currency fails.
			getNoPermRecord(map, isRange, taskCataLog, listbycatalog, result, notintempids, notinstatusids, curId,
					curnumber, Long.parseLong(modelid));
			Iterator<DynamicObject> it = listbycatalog.iterator();
			while (it.hasNext()) {
				DynamicObject obj = it.next();
				// A row is dropped when its whole template was rejected or when the row itself was
				// rejected by the per-task currency check.
				if (notintempids.contains(obj.getString("template")) || notinstatusids.contains(obj.getString("id"))) {
					it.remove();
				}
			}
			// Catalogs emptied by filtering never reach the root, although their catalog node was
			// already built.
			if (listbycatalog.size() == 0) {
				continue;
			}

			root.addChild(catalog);
			// 组织纬度分组
			Map<String, List<DynamicObject>> byorg = this.group(listbycatalog, "entity");
			Set<Map.Entry<String, List<DynamicObject>>> byorgset = byorg.entrySet();
			// 使用同一个map 过滤任务,避免不停的申请新对象
			Map<String, DynamicObject> showMap = new HashMap<>(16);
			for (Map.Entry<String, List<DynamicObject>> entry : byorgset) {
				showMap.clear();
				List<DynamicObject> listbyorg = entry.getValue();
				if (listbyorg.size() == 0) {
					continue;
				}
				String orgid = entry.getKey();
				// Prefixing the conf root id keeps the ids of one organization distinct across
				// different catalogs.
				TaskTreeNode org = new TaskTreeNode(taskCataLog.getConfrootid() + "_" + orgid,
						listbyorg.get(0).getString("entity.name"), catalog);
				org.setOrgId(orgid);
				org.setModelId(modelid);
				org.setNodetype(TaskTypeEnum.ORG_DISPLAY);
				org.setOrgId(orgid);
				org.setCatalog(taskCataLog);
				List<DynamicObject> showlist = new ArrayList<>();
				// 跟着设置的模板组织过滤
				for (DynamicObject obj : listbyorg) {
					// 父节点与指定终点节点
					String reporttaskid = obj.getString("reporttask");
					DynamicObject conf = confmap.get(reporttaskid);
					// Task rows whose report task is not in this catalog's config are not shown.
					if (Objects.isNull(conf)) {
						continue;
					}
					// The loop climbs parent links until the "0" sentinel, adding each ancestor,
					// so grouping nodes appear even without task rows of their own. For example,
					// task C with parent B, B with parent A and A with parent "0" adds C, B and A;
					// shared ancestors collapse because the map is keyed by id.
					showMap.put(reporttaskid, conf);
					String pid = conf.getString("parent");
					while (!"0".equals(pid)) {
						conf = confmap.get(pid);
						showMap.put(pid, conf);
						pid = conf.getString("parent");
					}
				}
				Collection<DynamicObject> valueCollection = showMap.values();
				showlist = new ArrayList<>(valueCollection);
				// An organization gets a node only if at least one of its tasks matched the
				// config.
				if (showMap.size() > 0) {
					catalog.addChild(org);
					// Maps a report task id to all instance rows of that task for this
					// organization, one per template.
					Map<String, List<DynamicObject>> bytask = this.group(listbyorg, "reporttask"); // 分组,reporttask会有重复
					if (isMyTaskList) {
						buildOrgForMyTask(org, showlist, taskCataLog.getConfrootid(), orgid, modelid, bytask,
								taskCataLog, taskCataLog.getRootTaskid());
					} else {
						buildOrg(org, showlist, taskCataLog.getConfrootid(), orgid, modelid, bytask, taskCataLog);
					}
				}
			}
		}
		return root;
	}

	/**
	 * 权限过滤
	 * 
	 * @param map 模板缓存,<String,TemplateModel>
	 * @param isRange 模板和维度之间关系的缓存<String,boolean>
	 * @param taskCataLog 方案
	 * @param listbycatalog 该方案下每个组织的任务
	 * @param result 方案绑定的模板
	 * @param notintempids 该方案下不在权限内的模板
	 * @param notinstatusids 该方案下不在权限内的任务
	 * @param curId 当前币种
	 * @param curnumber 当前币种的编码
	 * @param modelid 模型id
	 */
	private void getNoPermRecord(Map<String, TemplateModel> map, Map<String, Boolean> isRange, TaskCataLog taskCataLog,
			List<DynamicObject> listbycatalog, List<TemplateModel> result, Set<String> notintempids,
			Set<String> notinstatusids, Object curId, String curnumber, long modelid) {
		boolean isin;
		// Each template is checked against the catalog's year, period and scenario members. The
		// first failure marks the whole template as not permitted and skips its currency check.
		for (TemplateModel temp : result) {
			isin = true;
			// 权限校验
			Map<String, String> checkmap = new HashMap<>();
			checkmap.put((String) taskCataLog.getYear().getNumber(), "bcm_fymembertree");
			checkmap.put((String) taskCataLog.getPeriod().getNumber(), "bcm_periodmembertree");
			checkmap.put((String) taskCataLog.getScenario().getNumber(), "bcm_scenemembertree");
			Set<Map.Entry<String, String>> checkmapset = checkmap.entrySet();
			boolean isbreak = false;
			for (Map.Entry<String, String> entry : checkmapset) {
				if (isRange.containsKey(temp.getId() + "," + entry.getKey())) {
					// 调用过了，直接获取
					isin = isRange.get(temp.getId() + "," + entry.getKey());
				} else {
					// 进行一次校验，塞入缓存
					isin = TemplateRangeService.isInnerRange(entry.getValue(), temp,
							getIdByNumber(entry.getValue(), entry.getKey(), modelid));
					isRange.put(temp.getId() + "," + entry.getKey(), isin);
				}
				if (!isin) {
					notintempids.add(String.valueOf(temp.getId()));
					isbreak = true;
					break;
				}
			}
			if (isbreak) {
				continue;
			}
			// For any currency other than "EC", the catalog currency is checked once per template,
			// and a failure excludes every task on that template.
			if (!"EC".equals(curnumber)) {
				if (isRange.containsKey(temp.getId() + "," + curnumber)) {
					isin = isRange.get(temp.getId() + "," + curnumber);
				} else {
					isin = TemplateRangeService.isInnerRange("bcm_currencymembertree", temp, curId);
					isRange.put(temp.getId() + "," + curnumber, isin);
				}
				if (!isin) {
					notintempids.add(String.valueOf(temp.getId()));
				}
			}
		}
		// 假如是本位币的话，就需要判断每条任务的币种。
		if ("EC".equals(curnumber)) {
			for (DynamicObject taskEntry : listbycatalog) {
				boolean iscurrencyin = true;
				curnumber = taskEntry.getString("currency.number");
				TemplateModel temp = map.get(taskEntry.getString("template"));

				if (isRange.containsKey(temp.getId() + "," + curnumber)) {
					iscurrencyin = isRange.get(temp.getId() + "," + curnumber);
				} else {
					iscurrencyin = TemplateRangeService.isInnerRange("bcm_currencymembertree", temp,
							taskEntry.getLong("currency.id"));
					isRange.put(temp.getId() + "," + curnumber, iscurrencyin);
				}
				if (!iscurrencyin) {
					notinstatusids.add(taskEntry.getString("id"));
				}
			}
		}
	}

	/**
	 * 根据编码获取该实体的id
	 * 
	 * @param entity 模型数据实体
	 * @param number 实体编码
	 * @param modelid 模型id
	 */
	private Object getIdByNumber(String entity, String number, long modelid) {
		// Looks up a dimension member by number within the given model and returns its id, which
		// is boxed as a Long for the range check.
		QFilter[] filters = new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelid)};
		DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", filters);
		return at.getLong("id");
	}

	/**
	 * 获取分配的所有模板，并维护和缓存map
	 * 
	 * @param map 模板缓存map <String,TemplateModel>
	 * @param modelId 模型id
	 * @param listbycatalog 该方案下的任务
	 * @param tempids 需要查询的模板id
	 * @param tempmodels 已加载缓存的模板
	 */
	private List<TemplateModel> getAndCacheTemp(Map<String, TemplateModel> map, long modelId,
			List<DynamicObject> listbycatalog, Set<Object> tempids, Set<TemplateModel> tempmodels) {
		List<TemplateModel> result;
		// Splits templates into those already in the cache and ids still to query. For tasks on
		// templates 7, 7 and 9 with 7 cached, tempids becomes {9}, the query returns model 9, and
		// the result holds models 9 and 7.
		for (DynamicObject taskEntry : listbycatalog) {
			TemplateModel tem = map.get(taskEntry.getString("template"));
			if (tem != null) {
				tempmodels.add(tem);
			} else {
				tempids.add(taskEntry.getLong("template"));
			}
		}
		result = TemplateRangeService.getTemplateModels(tempids, modelId, false, true);
		result.addAll(tempmodels);
		// Every returned model is recorded in the cache, so later catalogs on the same templates
		// skip the query.
		for (TemplateModel temp : result) {
			map.put(String.valueOf(temp.getId()), temp);
		}
		return result;
	}

	/**
	 * 构建树结构方案信息
	 * 
	 * @param catalogid 方案id
	 * @param root 根节点(全部)
	 * @param taskCataLog 方案
	 * @param isMyTaskList 是否是我的任务树
	 */
	private TaskTreeNode buildCatalogInfo(String catalogid, TaskTreeNode root, TaskCataLog taskCataLog,
			boolean isMyTaskList) {
		// The node id is the catalog's conf root id, which also prefixes organization node ids. An
		// explain child is added only when a config row of task type "2" exists.
		TaskTreeNode catalog = new TaskTreeNode(taskCataLog.getConfrootid(), taskCataLog.getName(), root);
		catalog.setTaskId(taskCataLog.getConfrootid());
		catalog.setCatalog(taskCataLog);
		catalog.setNodetype(TaskTypeEnum.ROOT);
		catalog.SetIsOpened(false);
		if (taskCataLog.isIsshowexplain()) {
			TaskTreeNode explain = new TaskTreeNode(taskCataLog.getConfrootid() + "_explain",
					ResManager.loadKDString("任务说明", "TaskTreeBulider_1", "fi-bcm-formplugin", new Object[0]), catalog);
			explain.setTaskId(taskCataLog.getConfrootdiscribeid());
			explain.setCatalog(taskCataLog);
			explain.setNodetype(TaskTypeEnum.EXPLAIN);
			explain.SetIsOpened(false);
			catalog.addChild(explain);
		}
		// Only the non-my-task tree gets a parameter node; its label is the name of the first
		// config row of task type "1", or empty if there is none.
		if (!isMyTaskList) {
			DynamicObjectCollection taskconf = taskCataLog.getConf();
			String paramname = "";
			for (DynamicObject dynamicObject : taskconf) {
				if ("1".equals(dynamicObject.getString("tasktype"))) {
					paramname = dynamicObject.getString("name");
					break;
				}
			}
			TaskTreeNode param = new TaskTreeNode(taskCataLog.getConfrootid() + "_param", paramname, catalog);
			param.setTaskId(taskCataLog.getConfrootparamid());
			param.setCatalog(taskCataLog);
			param.setNodetype(TaskTypeEnum.PARAM);
			param.SetIsOpened(false);
			catalog.addChild(param);
		} 
		return catalog;
	}
	
	/**
	 * 根据权限过滤组织
	 * @param taskstatus 基本的显示信息
	 * @param orghaveperm 有权限的组织
	 * @param cataLog 方案
	 */
	private void filterOrg(List<DynamicObject> taskstatus, DynamicObjectCollection orghaveperm, TaskCataLog cataLog){
		// The permitted set starts as every organization in the permission rows; any non-leaf ones
		// are also tracked for the pruning below.
		Set<Long> permorgids = new HashSet<>();
		Set<Long> noLeafIds = new HashSet<>();
		if(orghaveperm != null) {
			for (DynamicObject obj : orghaveperm) {
				permorgids.add(obj.getLong("id"));
				if(!obj.getBoolean("isleaf")) {
					noLeafIds.add(obj.getLong("id"));
				}
			}
		}
		Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", cataLog.getModelId());
		// A non-leaf organization is dropped when any permitted organization lies among its
		// descendants. If 10 has children 11 and 12 and both 10 and 11 are permitted, 10 is
		// removed, so tasks on entity 10 vanish while those on 11 stay.
		for (Long noLeafId : noLeafIds) {
			IDNumberTreeNode node = nodeMap.get(noLeafId);
			if (node != null) {
				Set<Long> ids = TreeStructureServiceHelper.getIds(node.getAllChildren());
				for (Long id : permorgids) {
					if (ids.contains(id)) {
						permorgids.remove(noLeafId);
						// Breaking right after the removal stops iteration over permorgids, which
						// was just modified.
						break;
					}
				}
			}
		}
		if(taskstatus!=null){
			// Iterating backward by index lets rows be removed without shifting the rows still to
			// be visited.
			for(int i=taskstatus.size()-1;i>=0;i--){
				if(!permorgids.contains(taskstatus.get(i).getLong("entity"))){
					taskstatus.remove(i);
				}
			}
		}
	}

	/**
	 * 获取每个模型拥有权限的组织
	 * @param models
	 */
	private Map<Long, DynamicObjectCollection> getAllModelHavePermOrg(Set<Long> models) {
		// One permission query is made per model; the result map is keyed by model id for lookup
		// in initTree.
		Map<Long, DynamicObjectCollection> idToOrgs = new HashMap<>(models.size());
		DynamicObjectCollection orghaveperm;
		for (Long modelId : models) {
			orghaveperm = TemplateRangeService.getHavePermOrgSet_task(modelId);
			idToOrgs.put(modelId, orghaveperm);
		}
		return idToOrgs;
	}

	/**
	 * Depth-first build: each pass scans showlist for rows whose parent equals id, attaches a node
	 * for each and recurses with that row's id. Node ids are "orgid_taskid", and report-type nodes
	 * carry a ReportPostmanByEntity as their data.
	 */
	private void buildOrg(TaskTreeNode root, List<DynamicObject> showlist, String id, String orgid, String modelId,
			Map<String, List<DynamicObject>> bytask, TaskCataLog taskCataLog) {
		for (DynamicObject obj : showlist) {
			if (id.equals(obj.getString("parent"))) {

				TaskTreeNode node = new TaskTreeNode(orgid + "_" + obj.getString("id"), obj.getString("name"), root);
				node.setOrgId(orgid);
				node.setTaskId(obj.getString("id"));
				node.setCatalog(taskCataLog);
				node.setModelId(modelId);

				if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(obj.getString("tasktype"))) {
					node.setNodetype(TaskTypeEnum.REPORT);
					// 构造Postman类,传递维度信息并组装
					ReportPostmanByEntity pm = new ReportPostmanByEntity(orgid, taskCataLog.getScenario().getId(),
							taskCataLog.getYear().getId(), taskCataLog.getPeriod().getId(),
							taskCataLog.getCurrency().getId(), modelId);

					List<DynamicObject> list = bytask.get(obj.getString("id"));
					// Sorting by tempnum adds templates to the postman in template-number order;
					// the sort also reorders the list held in bytask.
					list.sort((t1, t2) -> t1.getString("tempnum").compareTo(t2.getString("tempnum")));
					for (DynamicObject tem : list) {
						// The second half of each pair starts empty; addReportIdToPair can later
						// replace it with the matching report id.
						pm.addPair(tem.get("template"), null);
					}

					node.setData(pm);
				} else if (String.valueOf(TaskTypeEnum.LABEL.getValue()).equals(obj.getString("tasktype"))) {
					// 标签节点
					node.setNodetype(TaskTypeEnum.LABEL);
				}

				root.addChild(node);
				buildOrg(node, showlist, obj.getString("id"), orgid, modelId, bytask, taskCataLog);
			}
		}
	}

	/**
	 * Same recursive walk as buildOrg, but with detail maps for a grid view. Report and UNFITASK
	 * rows also get one REPORT_UNIT child per instance row for the organization.
	 */
	private void buildOrgForMyTask(TaskTreeNode root, List<DynamicObject> showlist, String parentId, String orgid,
			String modelId, Map<String, List<DynamicObject>> bytask, TaskCataLog taskCataLog, Long rootTaskId) {
		for (DynamicObject obj : showlist) {
			if (parentId.equals(obj.getString("parent"))) {

				TaskTreeNode node = new TaskTreeNode(orgid + "_" + obj.getString("id"), obj.getString("name"), root);
				node.setOrgId(orgid);
				node.setTaskId(obj.getString("id"));
				node.setCatalog(taskCataLog);
				node.setModelId(modelId);
				node.setRootid(rootTaskId);
				if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(obj.getString("tasktype"))
						|| String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(obj.getString("tasktype"))) {
					List<DynamicObject> list = bytask.get(obj.getString("id"));
					// Zero-based position of each instance within its task, stored as its seq
					// value.
					int k = 0;
					for (DynamicObject tem : list) {
						TaskTreeNode childNode = new TaskTreeNode(tem.getString("id"),
								tem.getString("tempName"),root);
						childNode.setNodetype(TaskTypeEnum.REPORT_UNIT);
						childNode.setOrgId(orgid);
						childNode.setTaskId(obj.getString("id"));
						childNode.setModelId(modelId);
						childNode.setRootid(rootTaskId);
						
						Map<String,Object> childObject=new HashMap<>(16);
						childObject.put("remaintime",null);
						childObject.put("financeyear",tem.getString("fyname"));
						childObject.put("period",tem.getString("periodname"));
						childObject.put("scenario",tem.getString("scenarioname"));
						childObject.put("taskstatus",tem.getString("taskstatus"));
						childObject.put("orgid",orgid);
						childObject.put("taskname",tem.getString("tempName"));
						childObject.put("tempnum",tem.getString("tempNum"));
						childObject.put("id",tem.getLong("id"));
						childObject.put("rootid",rootTaskId);
						childObject.put("taskid",tem.getLong("reporttask"));
						childObject.put("modifier",tem.getString("modifier"));
						childObject.put("modifytime",tem.getDate("modifytime"));
						childObject.put("reportstatus",tem.getString("reportstatus"));
						childObject.put("tasktype",TaskTypeEnum.REPORT_UNIT.getValue());
						childObject.put("memberid",tem.getLong("template"));
						childObject.put("seq",k);
						// The due and warning times are taken from the config row, so all
						// instances of one task share them.
						childObject.put("endtime",obj.getDate("endtime"));//任务到期时间
						childObject.put("warningbegintime",obj.getDate("warningbegintime"));//任务预警时间
						childNode.setDetailData(childObject);
						k++;
						node.addChild(childNode);
					}
				}
				// The node type is resolved from the integer task type for every row, whatever its
				// kind.
				TaskTypeEnum taskType=TaskTypeEnum.getTaskTypeByVal(obj.getInt("tasktype"));
				node.setNodetype(taskType);
				
				// Task-level rows carry empty template fields; memberid and taskid both hold the
				// config row id.
				Map<String,Object> currentObject=new HashMap<>();
				currentObject.put("tasktype",obj.getInt("tasktype"));
				currentObject.put("orgid",orgid);
				currentObject.put("taskname",obj.getString("name"));
				currentObject.put("tempnum","");
				currentObject.put("tempid","");
				currentObject.put("seq",obj.getInt("kseq"));
				currentObject.put("memberid",obj.getLong("id"));
				currentObject.put("rootid",rootTaskId);
				currentObject.put("taskid", obj.getLong("id"));
				currentObject.put("id",node.getId());
				currentObject.put("endtime",obj.getDate("endtime"));//任务到期时间
				currentObject.put("warningbegintime",obj.getDate("warningbegintime"));//任务预警时间
				node.setDetailData(currentObject);
				root.addChild(node);
				buildOrgForMyTask(node, showlist, obj.getString("id"), orgid, modelId, bytask, taskCataLog, rootTaskId);
			}
		}
	}

	// 分组
	private Map<String, List<DynamicObject>> group(List<DynamicObject> oldlist, String groupBy) {
		// Rows keep their input order within each group, and groups keep the order in which their
		// keys first appear.
		Map<String, List<DynamicObject>> gop = new LinkedHashMap<String, List<DynamicObject>>(16);
		for (DynamicObject obj : oldlist) {
			String org = obj.getString(groupBy);
			List<DynamicObject> list = gop.get(org);
			if (list == null) {
				list = new ArrayList<>();
			}
			list.add(obj);
			gop.put(org, list);
		}
		return gop;
	}

	/**
	 * 根据条件获取任务实例
	 */
	private List<DynamicObject> getTaskbyFilter(String userId, Boolean isoverdue, Boolean isdue, Boolean isundue,
			Boolean iscomplete) {

		// Only "complete" selected returns done tasks; no flag selected, or "complete" with any
		// other flag, returns all tasks; any other mix returns pending tasks. The status codes are
		// passed through unchanged.
		if (!isoverdue && !isdue && !isundue && iscomplete) {
			return MyTaskServiceHelper.getDoneTaskNum(userId, new String[]{"3", "5"});
		} else if ((!isoverdue && !isdue && !isundue) || iscomplete) {
			return MyTaskServiceHelper.getALLTaskNum(userId, new String[]{"3", "5"});
		} else {
			return MyTaskServiceHelper.getPendingTaskNum(userId, new String[]{"3", "5"});
		}
	}

	/**
	 * Builds a single catalog the same way getAllTaskcatalogMsg does, but without a model id and
	 * with its config rows taken from the common cache.
	 */
	public TaskCataLog getTaskcatalogMsg(String id) {
		TaskCataLog task = new TaskCataLog(id);
		// 1.获取维度
		QFilter qf = new QFilter("id", "=", ConvertUtil.convertStrToLong(id));
		QFilter[] qfs = new QFilter[]{qf};
		// Every lookup here tolerates a missing row by leaving the corresponding catalog field
		// unset.
		DynamicObject dcs = BusinessDataServiceHelper.loadSingleFromCache("bcm_taskcatalog", "number,name", qfs);
		if (dcs != null) {
			task.setName(dcs.getString("name"));
			task.setNumber(dcs.getString("number"));
		}
		QFilter qftask = new QFilter("taskcatalog", "=", ConvertUtil.convertStrToLong(id));
		QFilter qfnum = new QFilter("number", "=", "root");
		QFilter[] qfsTask = new QFilter[]{qftask, qfnum};
		DynamicObject rootTask = BusinessDataServiceHelper.loadSingleFromCache("bcm_taskconfig", "id", qfsTask);
		if (rootTask != null) {
			task.setRootTaskid(rootTask.getLong("id"));
		}

		qf = new QFilter("taskcatalog", "=", ConvertUtil.convertStrToLong(id));
		qfs = new QFilter[]{qf};
		dcs = BusinessDataServiceHelper.loadSingleFromCache("bcm_taskexplain", "text", qfs);
		if (dcs != null) {
			task.setExplain(dcs.getString("text"));
		}

		qf = new QFilter("taskcatalog", "=", ConvertUtil.convertStrToLong(id));
		qfs = new QFilter[]{qf};
		dcs = BusinessDataServiceHelper.loadSingleFromCache("bcm_taskparam",
				MyTaskServiceHelper.getTaskParamAllSelector(), qfs);
		if (dcs != null) {
			task.setYear(new TaskParam(dcs.get("year.id"), dcs.get("year.number"), dcs.get("year.name")));
			task.setPeriod(new TaskParam(dcs.get("period.id"), dcs.get("period.number"), dcs.get("period.name")));
			task.setScenario(new TaskParam(dcs.get("scenario.id"), dcs.get("scenario.number"), dcs.get("scenario.name")));
			task.setCurrency(
					new TaskParam(dcs.get("currency.id"), dcs.get("currency.number"), dcs.get("currency.name")));
		}
		DynamicObjectCollection dcss = this.getOrLoadTaskConfig(id);
		task.setConf(dcss);

		Map<String, DynamicObject> confmap = new HashMap<>();
		task.setIsshowexplain(false);
		// If several config rows share a task type of "0", "1" or "2", the last one read wins.
		for (DynamicObject dynamicObject : dcss) {
			confmap.put(dynamicObject.getString("id"), dynamicObject);
			if ("0".equals(dynamicObject.getString("tasktype"))) {
				task.setConfrootid(dynamicObject.getString("id"));
			}
			if ("1".equals(dynamicObject.getString("tasktype"))) {
				task.setConfrootparamid(dynamicObject.getString("id"));
			}
			if ("2".equals(dynamicObject.getString("tasktype"))) {
				task.setIsshowexplain(true);
				task.setConfrootdiscribeid(dynamicObject.getString("id"));
			}
		}
		task.setConfmap(confmap);

		return task;
	}

	public DynamicObjectCollection getOrLoadTaskConfig(String taskCatalogId) {
		// Cached under "bcm_taskconfig_" plus the catalog id; the query runs only through the
		// loader that is given for when the key is absent.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("bcm_taskconfig_" + taskCatalogId, () -> {
			QFilter[] qfs = new QFilter[]{new QFilter("taskcatalog", "=", ConvertUtil.convertStrToLong(taskCatalogId))};
			return QueryServiceHelper.query("bcm_taskconfig",
					MyTaskServiceHelper.getTaskSelectFields(), qfs);
		});

	}

	public DynamicObjectCollection getOrLoadTaskCatalogs(String entityName, String field, List<Long> catalogs) {
		// The key uses List.toString, so catalogs [1, 2] for "bcm_taskparam" give
		// "bcm_taskparam_[1, 2]". The same ids in another order are cached under a different key.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(entityName + "_" + catalogs.toString(), () -> {
			QFilter[] qfs = new QFilter[]{new QFilter("taskcatalog", "in", catalogs)};
			return QueryServiceHelper.query(entityName, field, qfs);
		});
	}

	/**
	 * 序列化对象saveToCache
	 * 
	 * @param cache
	 */
	public void cache2page(IPageCache cache) {
		// Serializes the whole builder, including the template and range caches, into the page
		// cache.
		cache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
	}

	/**
	 * 获取对象
	 * 
	 * @param cache
	 */
	public static TaskTreeBulider toTreeModel(IPageCache cache) {
		// A missing or empty entry yields a fresh builder whose caches stay null until initTree
		// creates them.
		final String serial = cache.get(CACHE_KEY);
		if (StringUtils.isNotEmpty(serial)) {
			// 反序列化
			return (TaskTreeBulider) ObjectSerialUtil.deSerializedBytes(serial);

		}
		return new TaskTreeBulider();
	}

	/**
	 * 获取所有方案的模型分配信息
	 * 
	 * @param taskCataLogMap
	 */
	private Set<Long> getAllDistributeModel(Map<Long, TaskCataLog> taskCataLogMap) {
		// The set collapses catalogs that share a model, so each model's permissions are fetched
		// only once.
		Set<Long> modelIds = new HashSet<>(taskCataLogMap.size());
		for (TaskCataLog taskCataLog : taskCataLogMap.values()) {
			modelIds.add(taskCataLog.getModelId());
		}
		return modelIds;
	}

	/**
	 * 批量获取所有方案基本信息
	 * 
	 * @param catalogs
	 */
	public Map<Long, TaskCataLog> getAllTaskcatalogMsg(List<Long> catalogs) {
		// Reads the catalogs and their root configs directly and the explain, parameter and config
		// rows through the common cache, then matches rows to catalogs by taskcatalog.id with
		// nested scans. Cost therefore grows with catalogs times rows.
		QFilter qf = new QFilter("id", "in", catalogs);
		QFilter[] qfs = new QFilter[]{qf};
		DynamicObjectCollection taskCatalogs = QueryServiceHelper.query("bcm_taskcatalog", "id,number,name,model.id",
				qfs);
		QFilter qftask = new QFilter("taskcatalog", "in", catalogs);
		QFilter qfnum = new QFilter("number", "=", "root");
		QFilter[] qfsTask = new QFilter[]{qftask, qfnum};
		DynamicObjectCollection rootTasks = QueryServiceHelper.query("bcm_taskconfig", "id,taskcatalog.id", qfsTask);

		DynamicObjectCollection taskExplains = getOrLoadTaskCatalogs("bcm_taskexplain", "text,taskcatalog.id", catalogs);

		DynamicObjectCollection taskParams = getOrLoadTaskCatalogs("bcm_taskparam",
				MyTaskServiceHelper.getTaskParamAllSelector(), catalogs);

		DynamicObjectCollection taskConfigs = getOrLoadTaskCatalogs("bcm_taskconfig",
				MyTaskServiceHelper.getTaskSelectFields(), catalogs);

		Map<Long, TaskCataLog> taskCataLogIdMap = new HashMap<>();

		for (DynamicObject taskCatalog : taskCatalogs) {
			if (taskCatalog == null) {
				continue;
			}
			TaskCataLog task = new TaskCataLog(taskCatalog.getString("id"));
			task.setName(taskCatalog.getString("name"));
			task.setNumber(taskCatalog.getString("number"));
			task.setModelId(taskCatalog.getLong("model.id"));
			// When several rows match a catalog, the last one read sets the value.
			for (DynamicObject rootTask : rootTasks) {
				if (rootTask == null) {
					continue;
				}
				if (rootTask.getLong("taskcatalog.id") != taskCatalog.getLong("id")) {
					continue;
				}
				task.setRootTaskid(rootTask.getLong("id"));
			}
			for (DynamicObject taskExpalin : taskExplains) {
				if (taskExpalin == null) {
					continue;
				}
				if (taskExpalin.getLong("taskcatalog.id") != taskCatalog.getLong("id")) {
					continue;
				}
				task.setExplain(taskExpalin.getString("text"));
			}
			for (DynamicObject taskParam : taskParams) {
				if (taskParam == null) {
					continue;
				}
				if (taskParam.getLong("taskcatalog.id") != taskCatalog.getLong("id")) {
					continue;
				}
				task.setYear(new TaskParam(taskParam.get("year.id"), taskParam.get("year.number"), taskParam.get("year.name")));
				task.setPeriod(new TaskParam(taskParam.get("period.id"), taskParam.get("period.number"), taskParam.get("period.name")));
				task.setScenario(new TaskParam(taskParam.get("scenario.id"), taskParam.get("scenario.number"), taskParam.get("scenario.name")));
				task.setCurrency(new TaskParam(taskParam.get("currency.id"), taskParam.get("currency.number"), taskParam.get("currency.name")));
			}
			task.setIsshowexplain(false);
			// Holds only this catalog's config rows, taken from the batch loaded for all catalogs.
			DynamicObjectCollection dcs = new DynamicObjectCollection();
			Map<String, DynamicObject> confmap = new HashMap<>();
			for (DynamicObject taskConfig : taskConfigs) {
				if (taskConfig == null) {
					continue;
				}
				if (taskConfig.getLong("taskcatalog.id") != taskCatalog.getLong("id")) {
					continue;
				}
				dcs.add(taskConfig);
				confmap.put(taskConfig.getString("id"), taskConfig);
				if ("0".equals(taskConfig.getString("tasktype"))) {
					task.setConfrootid(taskConfig.getString("id"));
				}
				if ("1".equals(taskConfig.getString("tasktype"))) {
					task.setConfrootparamid(taskConfig.getString("id"));
				}
				if ("2".equals(taskConfig.getString("tasktype"))) {
					task.setIsshowexplain(true);
					task.setConfrootdiscribeid(taskConfig.getString("id"));
				}
			}
			task.setConfmap(confmap);
			task.setConf(dcs);
			taskCataLogIdMap.put(taskCatalog.getLong("id"), task);
		}
		return taskCataLogIdMap;
	}

	/**
	 * 根据pats实体查询获取报告报告id
	 * 
	 * @param pm
	 */

	public static void addReportIdToPair(ReportPostmanByEntity pm) {
		// Finds report entities matching the postman's scenario, period, year, entity and resolved
		// organization currency, then swaps each (template, null) pair for (template, report id).
		QFilter sceneid = new QFilter("scene", "=", pm.getScenarioPK());
		QFilter periodid = new QFilter("period", "=", pm.getPeriodPK());
		QFilter fyearid = new QFilter("fyear", "=", pm.getYearPK());
		DynamicObject curr = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id,number",
				new QFilter[]{new QFilter("id", "=", pm.getCurrencyPK())});
		// The currency filter uses the value from DimensionUtil.getOrgCurrency for this entity,
		// year and period rather than the postman's currency id directly.
		QFilter currencyid = new QFilter("currency", "=", DimensionUtil.getOrgCurrency(curr,
				Long.valueOf(pm.getEntityPK(null).toString()), Long.valueOf(pm.getYearPK().toString()),
				Long.valueOf(pm.getPeriodPK().toString())));
		QFilter entityid = new QFilter("entity", "=", LongUtil.toLong(pm.getEntityPK(null)));
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_reportentity", "id,template",
				new QFilter[]{sceneid, periodid, fyearid, currencyid, entityid});
		List<Pair<Object, Object>> pairs = new ArrayList<>();
		if (docs != null) {
			for (DynamicObject rpt : docs) {
				for (Pair<Object, Object> pair : pm.getPairs()) {
					if (pair.p1.toString().equals(rpt.getString("template"))) {
						pairs.add(Pair.onePair(pair.p1, rpt.getString("id")));
					}
				}
			}
		}
		List<Pair<Object, Object>> old = pm.getPairs();
		// Each replacement is removed and then inserted at the same index, so the order is kept.
		// For example, [(7,null),(9,null)] with a report 500 on template 9 becomes
		// [(7,null),(9,"500")].
		for (int i = 0; i < old.size(); i++) {
			Pair<Object, Object> op = old.get(i);
			for (Pair<Object, Object> pair : pairs) {
				if (op.p1.toString().equals(pair.p1.toString())) {
					old.remove(op);
					old.add(i, pair);
					break;
				}
			}
		}
	}
}
