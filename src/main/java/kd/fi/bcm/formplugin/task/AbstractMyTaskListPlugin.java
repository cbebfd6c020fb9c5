/*
 * Builds the current user's consolidation task tree, shows it in a tree grid, and filters it by
 * deadline, task links or completion. refreshMyTask builds the tree through TaskTreeBulider, sets
 * time and status on its nodes, writes the count labels and caches the tree as JSON in the page
 * cache. refreshByCondition(String) turns a filter key into a list of bcm_taskstatus ids and hands
 * it to searchTaskForCondition, which rebuilds the grid from the cached tree. refreshMyTask must
 * therefore have filled the cache before any filtered refresh runs.
 */
package kd.fi.bcm.formplugin.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TaskStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.tree.task.TaskTreeBulider;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class AbstractMyTaskListPlugin extends AbstractBaseFormPlugin {
	/**
	 * Page-cache key under which cacheTree stores the serialized tree and getCacheTree reads it
	 * back.
	 */
	public static final String TREENODES = "treeNodes";
	private static final String NUMBER = "number";

	private static final String TREEENTRY_ENTITY = "treeentryentity";
	private static final String TASK_STATUS = "taskstatus";
	private static final String REPORT_TASK = "reporttask";
	private static final String HAS_OVERDUE= "hasoverdue";
	private static final String UN_OVERDUE = "unoverdue";

	protected String cKeysCacheId = "cKeys";
	

	
	/**
	 * Clears the grid and rebuilds the whole tree from a fresh query. The grid is refilled only
	 * when isInit is true; otherwise only the labels and the cached tree are updated. If no tree
	 * is built, the method returns with the grid empty and any earlier cached tree left in place.
	 */
	protected void refreshMyTask(boolean isCollapse, boolean isInit) {
		String userId = RequestContext.get().getUserId();
		getModel().deleteEntryData(TREEENTRY_ENTITY);
		// Columns copied from each tree node into the grid rows; searchTaskForCondition builds the
		// same list.
		final List<String> properties = new ArrayList<>();
		properties.add("taskname");
		properties.add("remaintime");
		properties.add("financeyear");
		properties.add("period");
		properties.add("scenario");
		properties.add("reportstatus");
		properties.add("taskstatus");
		properties.add("orgid");
		properties.add("rootid");
		properties.add("taskid");
		properties.add("modifier");
		properties.add("modifytime");
		properties.add("memberid");
		properties.add("tasktype");
		Counter counter = new Counter();
		TaskTreeBulider builder = new TaskTreeBulider();
		TaskTreeNode root = builder.initTree(userId, true, true, true, true, true, ModelUtil.queryApp(getView()));
		if (root == null) {
			return;
		}
		TreeNode virtualRoot = root.toTreeNode();
		// Time info and status are written onto the nodes before counting and caching, so both the
		// labels and the cached JSON reflect them.
		MyTaskTreeUtil.countAllTask(virtualRoot, counter);
		MyTaskTreeUtil.setTimeInfoByTreeNode(virtualRoot);
		MyTaskTreeUtil.setTreeNodeStatus(virtualRoot);
		setFildAmount(virtualRoot);
		cacheTree(virtualRoot);
		if (isInit) {
			MyTaskTreeUtil.fillTreeEntryEntityByTreeNode(getModel(), virtualRoot, properties, counter);
			final TreeEntryGrid treeEntry = (TreeEntryGrid) getControl(TREEENTRY_ENTITY);
			treeEntry.setCollapse(isCollapse);
			// A negative first-task row means no task row was recorded, so nothing is expanded.
			// Either way the first grid row is selected.
			if (counter.getFirstTaskRow() >= 0) {
				int[] eids = TreeEntryEntityUtil.focus(getModel(), counter.getFirstTaskRow());
				treeEntry.expandOne(eids);
			}
			treeEntry.selectRows(0);
		}
	}

	/**
	 * Stores the tree as JSON, so each getCacheTree call returns a new copy, and changes made to
	 * that copy never reach the cache.
	 */
	protected void cacheTree(TreeNode rootNodes) {
		getPageCache().put(TREENODES, SerializationUtils.toJsonString(rootNodes));
	}

	protected TreeNode getCacheTree() {
		return SerializationUtils.fromJsonString(getPageCache().get(TREENODES), TreeNode.class);
	}
	
	/**
	 * Any key containing "all" shows the full cached tree without filtering. Other keys are
	 * matched by substring in getDisplayList, so one key can combine several criteria, and their
	 * id lists are concatenated.
	 */
	protected void refreshByCondition(String selectKey) {
		String userId = RequestContext.get().getUserId();
		List<String> displayIds = new ArrayList<>();
		if(selectKey.contains("all")){
			searchTaskForCondition(null);
			return;
		}
		getDisplayList(selectKey,userId,displayIds);
		searchTaskForCondition(displayIds);
	}
	
	/**
	 * Counts nodes with a fresh Counter and writes each figure into the Label whose key is the map
	 * key, wrapped in full-width parentheses. The total adds done, overdue and not overdue and
	 * leaves out coming overdue: 3 done, 2 overdue and 5 not overdue give "（10）".
	 */
	protected void setFildAmount(TreeNode virtualRoot) {
		Counter count = new Counter();
		MyTaskTreeUtil.countNumber(virtualRoot, count);
		Map<String,Integer> map = new HashMap<>();
		map.put("hasoverduenum",count.getTaskHasOverdue());
		map.put("comingoverduenum", count.getTaskComingOverdue());
		map.put("unoverduenum",count.getTaskUnOverdue());
		map.put("finishnum",count.getTaskDone());
		map.put("allnum",count.getTaskDone() + count.getTaskHasOverdue() + count.getTaskUnOverdue());
		for (Map.Entry<String,  Integer> entry : map.entrySet()) {
			Label label = (Label) getControl(entry.getKey());
			label.setText("（"+entry.getValue().toString()+"）");
		}
	}
	/**
	 * Appends bcm_taskstatus ids for each criterion named in selectKey. An empty task list in the
	 * haspretask, hasaftertask or finish branch returns from the whole method, so criteria checked
	 * after that branch add nothing.
	 */
	protected void getDisplayList(String selectKey,String userId,List<String> displayIds) {
		if(selectKey.contains(HAS_OVERDUE)){
			displayIds.addAll(searchByTime(HAS_OVERDUE));
		}
		if(selectKey.contains("comingoverdue")){
			displayIds.addAll(searchByTime("comingoverdue"));
		}
		if(selectKey.contains(UN_OVERDUE)){
			displayIds.addAll(searchByTime(UN_OVERDUE));
		}
		// Picks the user's report tasks whose pretasks collection is non-empty, then collects the
		// task-status rows of those report tasks.
		if(selectKey.contains("haspretask")){
			String selectFields = "id,pretasks";
			DynamicObject[] myTaskColl = MyTaskServiceHelper.getTaskByUser4Union(userId, null,
					new String[] {String.valueOf(TaskTypeEnum.REPORT.getValue()) }, selectFields,NUMBER);
			if(myTaskColl.length == 0) {
				return;
			}
			Set<Long> taskIds = new HashSet<>();
			taskIds.add(100L);
			for (DynamicObject myTask : myTaskColl) {
				DynamicObjectCollection pretasks = myTask.getDynamicObjectCollection("pretasks");
				if(pretasks.size()>0) {
					taskIds.add(myTask.getLong("id"));
				}
			}
			String statusFields = MyTaskTreeUtil.genUniqueKey("id","entity.id as orgId", "reporttask.id as taskid","template.id as tempid");
			QFilter taskFilter = new QFilter(REPORT_TASK, "in", taskIds);
			QFilter[] filters = {taskFilter};
			displayIds.addAll(refreshByCondition(statusFields,filters));
		}
		// Picks the user's report tasks that appear as ftaskconfid in t_bcm_taskforpre, read with
		// a direct SQL query on the BCM route, and collects their task-status rows.
		if(selectKey.contains("hasaftertask")){
			String selectFields = "id";
			DynamicObjectCollection myTaskColl = MyTaskServiceHelper.getTaskByUser(userId, null,
					new String[] {String.valueOf(TaskTypeEnum.REPORT.getValue()) }, selectFields,NUMBER);
			if(myTaskColl.size() == 0) {
				return;
			}
			Long[] taskIds = new Long[myTaskColl.size()];
			for (int i = 0; i < myTaskColl.size(); i++) {
				taskIds[i]=myTaskColl.get(i).getLong("id");
			}
			StringBuffer baseSql = new StringBuffer();
			baseSql.append("select distinct ftaskconfid from t_bcm_taskforpre where ftaskconfid in (").append(MyTaskTreeUtil.genUniqueLongKey(taskIds)).append(')');
			
			Set<Long> hasAfterIds = new HashSet<>();
			// try-with-resources closes the DataSet even when reading a row throws.
			try (DataSet result = DB.queryDataSet(this.getClass().getName(), BCMConstant.DBROUTE,
					baseSql.toString(), null)) {
				Iterator<Row> memberIt = result.iterator();
				hasAfterIds.add(100L);
				while (memberIt.hasNext()) {
					Row memberRow = memberIt.next();
					Long id = memberRow.getLong("ftaskconfid");
					hasAfterIds.add(id);
				}
			}
			String statusFields = MyTaskTreeUtil.genUniqueKey("id","entity.id as orgId", "reporttask.id as taskid","template.id as tempid");
			QFilter taskFilter = new QFilter(REPORT_TASK, "in", hasAfterIds);
			QFilter[] filters = {taskFilter};
			displayIds.addAll(refreshByCondition(statusFields,filters));
		}
		// Takes the user's root tasks and collects the task-status rows under those roots whose
		// status is COMPLETE.
		if(selectKey.contains("finish")) {
			String selectFields = "id";
			DynamicObjectCollection myTaskColl = MyTaskServiceHelper.getTaskByUser(userId, null,
					new String[] {String.valueOf(TaskTypeEnum.ROOT.getValue()) }, selectFields,NUMBER);
			if(myTaskColl.size()==0) {
				return;
			}
			Set<Long> rootIdSet = new HashSet<>();
			myTaskColl.forEach(root -> {
				rootIdSet.add(root.getLong("id"));
			});
			String statusFields = MyTaskTreeUtil.genUniqueKey("id","entity.id as orgId", "reporttask.id as taskid","template.id as tempid");
			QFilter rootFilter = new QFilter("root", "in", rootIdSet);
			QFilter statusFilter = new QFilter(TASK_STATUS, "=",TaskStatusEnum.COMPLETE.index);
			QFilter[] filters = {rootFilter,statusFilter};
			displayIds.addAll(refreshByCondition(statusFields, filters));
		}
	}
	
	/**
	 * Selects the user's report and UNFITASK tasks by deadline window. It returns the ids of their
	 * task-status rows that are still in UNDO status.
	 */
	private List<String> searchByTime(String key) {
		String userId = RequestContext.get().getUserId();
		String selectFields = "id,endtime,warningbegintime";
		DynamicObjectCollection myTaskColl = MyTaskServiceHelper.getTaskByUser(userId, null,
				new String[] {String.valueOf(TaskTypeEnum.REPORT.getValue()),String.valueOf(TaskTypeEnum.UNFITASK.getValue())}, selectFields,NUMBER);
		if(myTaskColl.size()==0) {
			return new ArrayList<String>();
		}
		Set<Long> taskIds = new HashSet<>();
		taskIds.add(100L);
		for (DynamicObject myTask : myTaskColl) {
			Date endtime = myTask.getDate("endtime");
			Date warningbegintime = myTask.getDate("warningbegintime");
			Date now = TimeServiceHelper.now();
			// Formatting and re-parsing with a day-only pattern drops the time of day, so
			// comparisons are by calendar day. With now in the evening and endtime in the morning
			// of the same day, both become midnight, after() is false, and the task is not yet
			// overdue.
			SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd" );
			String s = sdf.format(now);
			String t = sdf.format(endtime);
			Date nowDate;
			Date endDate;
			try {
				nowDate = sdf.parse(s);
				endDate = sdf.parse(t);
				// hasoverdue keeps tasks whose end day is before today. unoverdue keeps the rest,
				// including tasks that end today.
				if(HAS_OVERDUE.equals(key)){
					if(nowDate.after(endDate)) {
						taskIds.add(myTask.getLong("id"));
					}
				}else if(UN_OVERDUE.equals(key)){
					if(!nowDate.after(endDate)) {
						taskIds.add(myTask.getLong("id"));
					}
				}else {
					// Any other key, such as comingoverdue, keeps tasks where today lies between
					// the warning day and the end day inclusive. Tasks with no warning begin time
					// are skipped.
					if(warningbegintime !=null) {
						String w = sdf.format(warningbegintime);
						Date warningbeginDate = sdf.parse(w);
						if((!nowDate.before(warningbeginDate))&&(!nowDate.after(endDate))) {
							taskIds.add(myTask.getLong("id"));
						}
					}
				}
			} catch (ParseException e) {
				// A parse failure is raised as a business exception with a localized message.
				throw new KDBizException(ResManager.loadKDString("系统日期错误", "AbstractMyTaskListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
		String statusFields = MyTaskTreeUtil.genUniqueKey("id","entity.id as orgId", "reporttask.id as taskid","template.id as tempid");
		QFilter taskFilter = new QFilter(REPORT_TASK, "in", taskIds);
		if(taskIds.size()==0) {
			return new ArrayList<String>();
		}
		QFilter statusFilter = new QFilter(TASK_STATUS, "=",TaskStatusEnum.UNDO.index);
		QFilter[] filters = {taskFilter,statusFilter};
		return refreshByCondition(statusFields, filters);
	}
	
	
	/**
	 * Rebuilds the grid from the cached tree, so refreshMyTask must have run first. A null
	 * displayIds shows every node; otherwise selectDisplay is applied with the given status ids
	 * before counting.
	 */
	protected void searchTaskForCondition(List<String> displayIds) {
		final List<String> properties = new ArrayList<>();
		properties.add("taskname");
		properties.add("remaintime");
		properties.add("financeyear");
		properties.add("period");
		properties.add("scenario");
		properties.add("reportstatus");
		properties.add("taskstatus");
		properties.add("orgid");
		properties.add("rootid");
		properties.add("taskid");
		properties.add("modifier");
		properties.add("modifytime");
		properties.add("memberid");
		properties.add("tasktype");
		getModel().deleteEntryData(TREEENTRY_ENTITY);
		TreeNode virtualRoot = getCacheTree();
		
		Counter count = new Counter();
		if (displayIds != null) {
			MyTaskTreeUtil.selectDisplay(null, virtualRoot, displayIds);
		}
		MyTaskTreeUtil.countAllTask(virtualRoot, count);
		MyTaskTreeUtil.fillTreeEntryEntityByTreeNode(getModel(), virtualRoot, properties, count);
		final TreeEntryGrid treeEntry = (TreeEntryGrid) getControl(TREEENTRY_ENTITY);
		getView().updateView();
		if (count.getFirstTaskRow() >= 0) {
			int[] eids = TreeEntryEntityUtil.focus(getModel(), count.getFirstTaskRow());
			treeEntry.expandOne(eids);
		}
		treeEntry.selectRows(0);
	}
	
	/**
	 * Queries bcm_taskstatus and returns only each row's id as a string. An empty result gives an
	 * empty list.
	 */
	protected List<String> refreshByCondition(String statusFields, QFilter[] filters) {
		DynamicObjectCollection taskStatusColl = QueryServiceHelper.query("bcm_taskstatus", statusFields, filters);
		List<String> displayIds = new ArrayList<>();
		taskStatusColl.forEach(status -> {
			displayIds.add(String.valueOf(status.getLong("id")));
		});
		return displayIds;
	}
	
	
}
