/*
 * Helpers for a task tree in which each TreeNode carries a Map of row data: they roll completion
 * status up to parents, count tasks and reports, prune report units that are not displayed, and
 * flatten the tree into rows of the "treeentryentity" entry of a form model.
 * fillTreeEntryEntityByTreeNode relies on the Counter's node total, which countAllTask builds
 * while it writes each parent's "count" string. Other methods query bcm_taskconfig and
 * bcm_taskstatus to decide whether prerequisite or dependent tasks block a deletion, to write
 * remaining or overdue time text into task nodes, and to add done, overdue and soon-overdue items
 * into a shared Counter.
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TaskStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 工具类
 */
public class MyTaskTreeUtil {

	/**
	 * Entry key used for every row creation and row lookup in the fill methods below.
	 */
	public final static String treeentryentity = "treeentryentity";
	public final static long PARAM = 100L;// 多维度明细附件tab node
	public final static long EXPLAIN = 101L;// 多维度单据说明tab node

	/**
	 * 梳理树的完成状态，子节点均完成时父节点才完成
	 *
	 * @param virtualRoot
	 */
	public static void setTreeNodeStatus(TreeNode virtualRoot) {
		// A missing root, or one without children, leaves the tree unchanged.
		if (virtualRoot == null || virtualRoot.getChildren() == null || !(virtualRoot.getChildren().size() > 0)) {
			return ;
		}
		// Each top-level node resolves its own subtree; the virtual root's data is never written.
		for (int i = 0; i < virtualRoot.getChildren().size(); i++) {
			TreeNode rootNode = virtualRoot.getChildren().get(i);
			MyTaskTreeUtil.setStatus(rootNode);
		}
	}

	/**
	 * 梳理树的完成状态
	 *
	 * @param node
	 * @return
	 */
	private static TaskStatusEnum setStatus(TreeNode node) {
		// Tab nodes count as complete and their data is neither read nor written, so they never
		// hold a parent back.
		if (String.valueOf(TaskTypeEnum.PARAM.getValue()).equals(node.getType()) || String
				.valueOf(TaskTypeEnum.EXPLAIN.getValue()).equals(node.getType())) {
			return TaskStatusEnum.COMPLETE;
		}
		// A leaf keeps the status already in its data, so a leaf's data must hold "taskstatus" or
		// the toString call at the end throws a NullPointerException.
		Map<String, Object> data = (Map<String, Object>) node.getData();
		// Every child is resolved before the parent decides, so all subtrees are updated even
		// after an UNDO child is found. One UNDO child makes the parent UNDO, and any other mix
		// makes it COMPLETE; for example, children COMPLETE and UNDO give UNDO.
		if (node.getChildren() != null && node.getChildren().size() > 0) {
			List<String> childstatus = new ArrayList<>(10);
			for (TreeNode child : node.getChildren()) {
				childstatus.add(MyTaskTreeUtil.setStatus(child).index);
			}
			if (childstatus.contains(TaskStatusEnum.UNDO.index)) {
				data.put("taskstatus", TaskStatusEnum.UNDO.index);
			} else {
				data.put("taskstatus", TaskStatusEnum.COMPLETE.index);
			}
		}
		// The index string is mapped back to the enum, and the parent's list collects that value's
		// index.
		return TaskStatusEnum.getTaskStatus(data.get("taskstatus").toString());
	}

	/**
	 * 统计节点和任务的个数
	 *
	 * @param parentNode
	 * @param count
	 */
	public static int[] countAllTask(TreeNode parentNode, Counter count) {
		// Returns a pair {tasks, report units} for the subtree and writes the same pair as
		// "tasks,reports" into each parent's "count" entry. Leaves get no "count" entry.
		if (parentNode.getChildren() != null && parentNode.getChildren().size() > 0) {
			List<TreeNode> children = parentNode.getChildren();
			int taskNum = 0;
			int temNum = 0;
			for (TreeNode node : children) {
				int[] c = countAllTask(node, count);
				taskNum += c[0];
				temNum += c[1];
				// One is added per child of any type, so after a call on the virtual root the
				// counter holds the number of descendant nodes. That is exactly the number of rows
				// the fill methods write.
				count.setNum(count.getNum() + 1);
			}
			// A REPORT node counts as one task no matter what lies below it, while other parents
			// sum their children's task counts. Example: a group holding two REPORT nodes with 3
			// report units each stores "1,3" on each REPORT and "2,6" on the group.
			if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(parentNode.getType())) {
				Map<String, Object> data = (Map<String, Object>) parentNode.getData();
				data.put("count", "1," + temNum);
				return new int[] {1,temNum};
			} else {
				Map<String, Object> data = (Map<String, Object>) parentNode.getData();
				data.put("count", taskNum + "," + temNum);
				return new int[] {taskNum,temNum};
			}
		}else {
			// A childless report unit is one report. Any other leaf, including a REPORT node
			// without children, returns {0,0}.
			if (String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(parentNode.getType())) {
				return new int[] {0,1};
			}
			return new int[] {0,0};
		}
	}

	/**
	 * 根据树节点填充分录数据
	 *
	 * @param model
	 * @param virtualRoot
	 * @param propertyList
	 * @param count
	 */
	public static void fillTreeEntryEntityByTreeNode(IDataModel model, TreeNode virtualRoot, List<String> propertyList,Counter count) {
		// Nothing is created while the counter is zero, so the node total must be counted before
		// this call.
		if (count.getNum() == 0) {
			return;
		}
		// 直接形成树，预先设定节点数;
		count.setFirstTaskRow(0);// 前N个页签的行号都要加1，找到第一个task，从第N+1行开始给row
		// Rows are created in one batch up front; each node then writes into the row at its
		// depth-first position, so that position must stay below the counter's total.
		model.batchCreateNewEntryRow(MyTaskTreeUtil.treeentryentity, count.getNum());
		if (virtualRoot != null && virtualRoot.getChildren().size() > 0) {
			// rowNum holds the last row written. Starting at -1 puts the first top-level node in
			// row 0, and each later top-level node resumes after the rows its subtree used.
			int rowNum = -1;
			for (int i = 0; i < virtualRoot.getChildren().size(); i++) {
				rowNum++;
				TreeNode root = virtualRoot.getChildren().get(i);
				Map<String, Object> data = (Map<String, Object>) root.getData();
				DynamicObject rowObj = model.getEntryRowEntity(MyTaskTreeUtil.treeentryentity, rowNum);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					// Only the name column gets the count summary; top-level nodes always use the
					// "tasks and reports" wording.
					if ("taskname".equals(property)) {
						Object value = getValue(data, "count");
						String str = "";
						if (value != null) {
							str = (String) value;
						}
						if (StringUtils.isNotEmpty(str)) {
							// The "count" string is "tasks,reports" as written by countAllTask;
							// for "2,6" the name is followed by 2 tasks and 6 reports.
							String[] countNumber = str.split(",");
							rowObj.set(property, String.format(ResManager.loadKDString("%1$s。共有%2$s个任务和%3$s张报表。", "MyTaskTreeUtil_0", "fi-bcm-formplugin", new Object[0]), getValue(data, property), countNumber[0],countNumber[1]));
						} else {
							rowObj.set(property, getValue(data, property));
						}
					} else {
						rowObj.set(property, getValue(data, property));
					}
				}
				// The node id must be a numeric string, since it is parsed as a long.
				rowObj.set("id", Long.valueOf(root.getId()));
				// Top-level rows get parent id 0.
				rowObj.set("pid", 0);
				rowNum = expandNextLevelByTreeNode(model, propertyList, rowNum, root, count);
			}
		}
	}

	/**
	 * 根节点默认展开，根据节点扩展子节点
	 *
	 * @param model
	 * @param propertyList
	 * @param rowNum
	 * @param parentNode
	 * @param count
	 * @return
	 */
	private static int expandNextLevelByTreeNode(IDataModel model, List<String> propertyList, int rowNum,
			TreeNode parentNode,Counter count) {
		// Rows are written in pre-order: a child's row comes before its own children's rows, so
		// row order matches the tree's display order.
		if (parentNode.getChildren() != null && parentNode.getChildren().size() > 0) {
			List<TreeNode> children = parentNode.getChildren();
			for (TreeNode child : children) {
				rowNum++;
				Map<String, Object> data = (Map<String, Object>) child.getData();
				// 记录第一个task在什么画面
				if (count.getFirstTaskRow() == 0 && String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(child.getType())) {
					count.setFirstTaskRow(rowNum);
				}
				DynamicObject rowObj = model.getEntryRowEntity(MyTaskTreeUtil.treeentryentity, rowNum);
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);
					// Report-unit rows skip the status column, so it keeps the default of the
					// freshly created row.
					if ("taskstatus".equals(property) && String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(child.getType())) {
						continue;
					}
					if ("taskname".equals(property)) {
						Object value = getValue(data, "count");
						String str = "";
						if (value != null) {
							str = (String) value;
						}
						if (StringUtils.isNotEmpty(str)) {
							String[] countNumber = str.split(",");
							// A REPORT node's task count is always 1, so only its report count is
							// shown.
							if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(child.getType())) {
								rowObj.set(property, String.format(ResManager.loadKDString("%1$s（共%2$s张报表）。", "MyTaskTreeUtil_2", "fi-bcm-formplugin", new Object[0]), getValue(data, property), countNumber[1]));
							} else {
								rowObj.set(property, String.format(ResManager.loadKDString("%1$s。共有%2$s个任务和%3$s张报表。", "MyTaskTreeUtil_0", "fi-bcm-formplugin", new Object[0]), getValue(data, property), countNumber[0],countNumber[1]));
							}
						} else {
							rowObj.set(property, getValue(data, property));
						}
					} else {
						rowObj.set(property, getValue(data, property));
					}
				}
				rowObj.set("id", Long.valueOf(child.getId()));
				// The parent id comes from the node's own parent id, which must be numeric.
				rowObj.set("pid", Long.valueOf(child.getParentid()));
				rowNum = expandNextLevelByTreeNode(model, propertyList, rowNum, child,count);
			}
		}
		// Returns the last row used by this subtree, or the incoming row if the node has no
		// children.
		return rowNum;
	}

	/**
	 * 从map中取值，取不到时按大写键取值
	 *
	 * @param data
	 * @param property
	 * @return
	 */
	private static Object getValue(Map<String, Object> data, String property) {
		// Falls back to the upper-case key when the lower-case value is null, e.g. "taskname" then
		// "TASKNAME". Locale.ENGLISH keeps the upper-casing independent of the default locale.
		Object value = data.get(property) == null ? data.get(property.toUpperCase(Locale.ENGLISH)) : data.get(property);
		// Modify times are turned into Date values; a value that does not parse yields the current
		// time instead of failing.
		if (value != null && "modifytime".equals(property)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = sdf.parse(value.toString());
				return date;
			} catch (ParseException e) {
				return new Date();
			}
		}
		return value;
	}

	/**
	 * Joins the parts with commas, e.g. ("a","b","c") gives "a,b,c". At least one argument is
	 * needed, because the first element is read without a length check.
	 */
	public static String genUniqueKey(String... strings) {
		StringBuilder key = new StringBuilder();
		key.append(strings[0]);
		for (int i = 1; i < strings.length; i++) {
			key.append(',');
			key.append(strings[i]);
		}
		return key.toString();
	}

	/**
	 * Same joining for Long values, e.g. (12L, 34L) gives "12,34", and a null element prints as
	 * "null". Order matters: (entity, task) and (task, entity) give different keys, which is why
	 * the status caches always put the entity first.
	 */
	public static String genUniqueLongKey(Long... strings) {
		StringBuilder key = new StringBuilder();
		key.append(strings[0]);
		for (int i = 1; i < strings.length; i++) {
			key.append(',');
			key.append(strings[i]);
		}
		return key.toString();
	}


	/**
	 * 勾选分配类型的记录，删除未显示的报表节点及由此变空的父节点
	 *
	 * @param ancestorNode
	 * @param parentNode
	 * @param displayIds
	 */
	public static List<String> selectDisplay(TreeNode ancestorNode, TreeNode parentNode, List<String> displayIds) {
		// Collects the id of every node removed anywhere in the subtree, in removal order.
		List<String>  deleteList = new ArrayList<>();
		if (parentNode.getChildren() != null) {
			// Walks backwards so that removing a child, here or inside the recursive call, does
			// not shift the indexes still to be visited.
			for (int i = parentNode.getChildren().size() - 1; i >= 0; i--) {
				TreeNode child = parentNode.getChildren().get(i);
				// A report unit stays only when its id is in displayIds. Any other node is
				// recursed with the current node as its ancestor, so it can remove itself once it
				// is empty.
				if (String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(child.getType())) {
					if (!displayIds.contains(child.getId())) {
						deleteList.add(child.getId());
						parentNode.deleteChildNode(child.getId());
					}
				} else {
					deleteList.addAll(selectDisplay(parentNode, child, displayIds));
				}
			}
		}
		// A top-level call passes a null ancestor, so the starting node itself is never removed.
		if (ancestorNode != null) {
			// Any non-tab node left without children is removed from its parent, including a node
			// that had no children to begin with.
			if ((parentNode.getChildren() == null || parentNode.getChildren().size() == 0) &&
					(!String.valueOf(TaskTypeEnum.PARAM.getValue()).equals(parentNode.getType())) &&
					(!String.valueOf(TaskTypeEnum.EXPLAIN.getValue()).equals(parentNode.getType())))
					{
				deleteList.add(parentNode.getId());
				ancestorNode.deleteChildNode(parentNode.getId());
			}
		}
		return deleteList;
	}

	/**
	 * 在删除前判断依赖任务是否完成，未完成不能删除
	 *
	 * @param key
	 * @param taskid
	 * @param orgid
	 * @return
	 */
	public static boolean doCheck(String key, Long taskid, Long orgid) {
		// "itemmark" checks the task's prerequisites; any other key checks the tasks that depend
		// on it.
		if (("itemmark").equals(key)) {
			// 任务页签
			QFilter idFilter = new QFilter("id", "=", taskid);
			QFilter[] filters = { idFilter };
			DynamicObject[] taskColl = BusinessDataServiceHelper.load("bcm_taskconfig",
					"pretasks.taskconf", filters, "");
			// An unknown task id raises a business exception asking for a page refresh, not a
			// false result.
			if (taskColl.length > 0) {
				DynamicObjectCollection pretasks = taskColl[0].getDynamicObjectCollection("pretasks");
				// A task without prerequisites can always be deleted.
				if (pretasks.size() > 0) {
					HashSet<Long> preTaskIds = new HashSet<>();
					pretasks.forEach(pretask -> {
						preTaskIds.add(pretask.getDynamicObject("taskconf").getLong("id"));
					});
					QFilter rootFilter = new QFilter("reporttask", "in", preTaskIds);
					QFilter orgFilter = new QFilter("entity", "=", orgid);
					QFilter statusFilter = new QFilter("taskstatus", "=", TaskStatusEnum.UNDO.getOIndex());
					QFilter[] taskStatusfilters = { rootFilter, orgFilter, statusFilter };
					// Deletion is blocked when any prerequisite still has an UNDO status row for
					// this org.
					boolean exists = QueryServiceHelper.exists("bcm_taskstatus", taskStatusfilters);
					if (exists) {
						// 不能删除报表
						return false;
					} else {
						return true;
					}
				} else {
					return true;
				}
			} else {
				throw new KDBizException(ResManager.loadKDString("页面数据发生变化，请重新刷新界面。", "MyTaskTreeUtil_3", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			// 影响的后续任务
			StringBuilder baseSql = new StringBuilder();
			// Finds dependent tasks as the rows that list this task as their prerequisite.
			baseSql.append(
					"select distinct fid from t_bcm_taskforpre where ftaskconfid = ? ");
			Set<Long> afterTaskIds = new HashSet<>();
			// try-with-resources closes the DataSet even if reading a row fails.
			try (DataSet result = DB.queryDataSet("MyTaskTreeUtil", BCMConstant.DBROUTE, baseSql.toString(),
					new Object[] { taskid })) {
				for (final Iterator<Row> memberIt = result.iterator(); memberIt.hasNext();) {
					final Row memberRow = memberIt.next();
					final Long id = memberRow.getLong("fid");
					afterTaskIds.add(id);
				}
			}
			// Deletion is blocked when any dependent task is already COMPLETE for this org; with
			// no dependents it is allowed.
			if (afterTaskIds.size() > 0) {
				QFilter rootFilter = new QFilter("reporttask", "in", afterTaskIds);
				QFilter orgFilter = new QFilter("entity", "=", orgid);
				QFilter statusFilter = new QFilter("taskstatus", "=", TaskStatusEnum.COMPLETE.getOIndex());
				QFilter[] taskStatusfilters = { rootFilter, orgFilter, statusFilter };
				boolean exists = QueryServiceHelper.exists("bcm_taskstatus", taskStatusfilters);
				if (exists) {
					// 不能删除报表
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}

	}

	/**
	 *  依赖任务是否完成，返回未完成任务
	 * @param key
	 * @param taskid
	 * @param orgid
	 * @return
	 */
	public static DynamicObjectCollection doCheckPre(String key, Long taskid, Long orgid) {
		// Uses the same selection as doCheck, but returns the blocking status rows (their
		// reporttask field) instead of a boolean; null means nothing blocks.
		if (("itemmark".equals(key))) {
			// 任务页签
			QFilter idFilter = new QFilter("id", "=", taskid);
			QFilter[] filters = { idFilter };
			DynamicObject[] taskColl = BusinessDataServiceHelper.load("bcm_taskconfig",
					"pretasks.taskconf", filters, "");
			if (taskColl.length > 0) {
				DynamicObjectCollection pretasks = taskColl[0].getDynamicObjectCollection("pretasks");
				if (pretasks.size() > 0) {
					HashSet<Long> preTaskIds = new HashSet<>();
					pretasks.forEach(pretask -> {
						preTaskIds.add(pretask.getDynamicObject("taskconf").getLong("id"));
					});
					QFilter rootFilter = new QFilter("reporttask", "in", preTaskIds);
					QFilter orgFilter = new QFilter("entity", "=", orgid);
					QFilter statusFilter = new QFilter("taskstatus", "=", TaskStatusEnum.UNDO.getOIndex());
					QFilter[] taskStatusfilters = { rootFilter, orgFilter, statusFilter };
					DynamicObjectCollection dot = QueryServiceHelper.query("bcm_taskstatus", "reporttask", taskStatusfilters);
					// An empty result is turned into null, so callers test for null rather than
					// size.
					if (dot != null && dot.size() > 0) {
						return dot;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				throw new KDBizException(ResManager.loadKDString("页面数据发生变化，请重新刷新界面。", "MyTaskTreeUtil_3", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			// 影响的后续任务
			StringBuilder baseSql = new StringBuilder();
			baseSql.append(
					"select distinct fid from t_bcm_taskforpre where ftaskconfid = ? ");
			Set<Long> afterTaskIds = new HashSet<>();
			try (DataSet result = DB.queryDataSet("MyTaskTreeUtil", BCMConstant.DBROUTE, baseSql.toString(),
					new Object[] { taskid })) {
				for (final Iterator<Row> memberIt = result.iterator(); memberIt.hasNext();) {
					final Row memberRow = memberIt.next();
					final Long id = memberRow.getLong("fid");
					afterTaskIds.add(id);
				}
			}
			if (afterTaskIds.size() > 0) {
				QFilter rootFilter = new QFilter("reporttask", "in", afterTaskIds);
				QFilter orgFilter = new QFilter("entity", "=", orgid);
				QFilter statusFilter = new QFilter("taskstatus", "=", TaskStatusEnum.COMPLETE.getOIndex());
				QFilter[] taskStatusfilters = { rootFilter, orgFilter, statusFilter };
				// Dependent-task branch: returns the COMPLETE status rows of dependents for this
				// org, or null when there are none.
				DynamicObjectCollection dot = QueryServiceHelper.query("bcm_taskstatus", "reporttask", taskStatusfilters);
				if (dot != null && dot.size() > 0) {
					return dot;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

	}

	/**
	 * 为任务节点设置剩余时间及前置任务信息
	 *
	 * @param root
	 */
	public static void setTimeInfoByTreeNode(TreeNode root) {
		// Loads the current user's REPORT and UNFITASK tasks with their prerequisites and end
		// times.
		String userId = RequestContext.get().getUserId();
		String selectFieldsForUnion = "id,name,pretasks.taskconf,endtime";
		DynamicObject[] myTaskArray = MyTaskServiceHelper.getTaskByUser4Union(userId, null,
				new String[]{String.valueOf(TaskTypeEnum.REPORT.getValue()),
						String.valueOf(TaskTypeEnum.UNFITASK.getValue())},
				selectFieldsForUnion, "number");
		// preStatus maps "entity,task" to "1" (complete) or "0" (not complete); preTasksCatch maps
		// a task id to its prerequisite ids; endTimeCatch maps a task id to its end time.
		Map<String, String> preStatus = new HashMap<>();
		Map<String, Date> modifyTimeCatch = new HashMap<>();
		Map<Long, Set<Long>> preTasksCatch = new HashMap<>(16);
		Map<Long, Date> endTimeCatch = new HashMap<>(16);
		// Holds both the prerequisite ids and the user's own task ids, so that one status query
		// covers both lookups.
		HashSet<Long> preTaskIds = new HashSet<>();
		for(DynamicObject myTask : myTaskArray) {
			Long id = myTask.getLong("id");
			Date endtime = myTask.getDate("endtime");
			Set<Long> currentPreTaskIds = new HashSet<>();
			DynamicObjectCollection pretasks = myTask.getDynamicObjectCollection("pretasks");
			if (pretasks.size() > 0) {
				// Prerequisite entries without a task reference are skipped.
				pretasks.stream().filter(pretask -> pretask.getDynamicObject("taskconf") != null)
						.forEach(pretask -> preTaskIds.add(pretask.getDynamicObject("taskconf").getLong("id")));
				pretasks.stream().filter(pretask -> pretask.getDynamicObject("taskconf") != null)
						.forEach(pretask -> currentPreTaskIds.add(pretask.getDynamicObject("taskconf").getLong("id")));
			}
			preTasksCatch.put(id, currentPreTaskIds);
			endTimeCatch.put(id, endtime);
			preTaskIds.add(id);
		}
		String statusFields = "reporttask.id as taskid,entity.id as entityid,taskstatus,modifytime";
		QFilter rootFilter = new QFilter("reporttask", "in", preTaskIds);
		QFilter[] filters = {rootFilter};
		DynamicObjectCollection taskStatusColl = QueryServiceHelper.query(
				"bcm_taskstatus", statusFields, filters, "taskstatus");
		//这部分数据也要缓存，每一行缓存布尔值
		for (DynamicObject taskStatus : taskStatusColl){
			Long taskId = taskStatus.getLong("taskid");
			Long entityid = taskStatus.getLong("entityid");
			Date modifyTime = taskStatus.getDate("modifytime");
			String status = taskStatus.getString("taskstatus");
			// Keys join entityid and taskId as a pair, so each org/task pair has its own entry.
			String key = genUniqueLongKey(entityid, taskId);
			// A pair starts as "1" and turns "0" once any of its rows is UNDO, and a later row
			// never turns it back, so one UNDO row among several marks the pair incomplete.
			if (!preStatus.containsKey(key)) {
				preStatus.put(key, "1");
			}
			if (TaskStatusEnum.UNDO.index.equals(status)) {
				preStatus.put(key, "0");
			}
			// Keeps the latest modify time per org/task key. Rows with a null modify time are
			// skipped, so a key can be missing here even when its status is complete.
			if (modifyTime != null) {
				if (!modifyTimeCatch.containsKey(key)) {
					modifyTimeCatch.put(key, modifyTime);
				} else {
					if (modifyTimeCatch.get(key).before(modifyTime)) {
						modifyTimeCatch.put(key, modifyTime);
					}
				}
			}
		}
		// The recursive method fills nodes below each top-level child; the top-level children
		// themselves do not get a remaining-time entry here.
		if (root.getChildren() != null && root.getChildren().size() > 0) {
			for (int i = 0; i < root.getChildren().size(); i++) {
				MyTaskTreeUtil.expandNextLevelByTreeNode(root.getChildren().get(i), preStatus, preTasksCatch,modifyTimeCatch, endTimeCatch);
			}
		}
	}

	/***
	 * 赋值剩余时间，超期天数个人任务中心
	 */
	private static void expandNextLevelByTreeNode(TreeNode treeNode,Map<String, String> preStatus, Map<Long, Set<Long>> preTasksCatch,Map<String, Date> modifyTimeCatch,Map<Long, Date> endTimeCatch ) {
		// Nodes without a task type are not changed but are still descended, so tasks at any depth
		// are reached.
		if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
			for (TreeNode childNode : treeNode.getChildren()) {
				Map<String, Object> child = (Map<String, Object>)childNode.getData();
				if (child.get("tasktype") != null) {
					int taskType = Integer.parseInt(child.get("tasktype").toString());
					if (TaskTypeEnum.REPORT.getValue()==taskType || TaskTypeEnum.UNFITASK.getValue()==taskType) {
						StringBuffer timeMessage = new StringBuffer();
						// memberid is the task id used for the end-time and prerequisite caches
						// and must be stored as a Long; orgid is the entity half of the status
						// keys.
						Long memberid = (Long)child.get("memberid");
						Long entityid = Long.valueOf(child.get("orgid").toString());
						String currentStatus = (String)child.get("taskstatus");
						Date endTime = endTimeCatch.get(memberid);
						// Looked up with the same org/task key built in setTimeInfoByTreeNode. For a
						// complete task with no stored modify time this is null and no time
						// message is set.
						Date completime = modifyTimeCatch.get(genUniqueLongKey(entityid, memberid));
						// Formatting to yyyy-MM-dd and parsing back cuts the compared time down to
						// midnight of its day.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						// For a completed task the gap is measured from its latest completion day
						// to the end time; positive means it finished that many days late.
						if (TaskStatusEnum.COMPLETE.index.equals(currentStatus) && completime != null) {
							String ctimeStr = formatter.format(completime);
							Date ctime;
							try {
								ctime = formatter.parse(ctimeStr);
							} catch (ParseException e) {
								throw new KDBizException(e.getMessage());
							}
							// Integer division truncates toward zero. A completion day 3 days
							// after the end time gives 3, while a completion day ending less than
							// a day before the end time gives 0 and falls in the "remaining"
							// branch.
							int diff = (int) ((ctime.getTime() - endTime.getTime()) / (1000 * 60 * 60 * 24));
							if (diff > 0) {
								timeMessage.append(ResManager.loadKDString("超期", "MyTaskTreeUtil_4", "fi-bcm-formplugin", new Object[0])).append(diff).append(ResManager.loadKDString("天时完成", "MyTaskTreeUtil_5", "fi-bcm-formplugin", new Object[0]));
							} else {
								timeMessage.append(ResManager.loadKDString("剩余", "MyTaskTreeUtil_6", "fi-bcm-formplugin", new Object[0])).append(Math.abs(diff)).append(ResManager.loadKDString("天时完成", "MyTaskTreeUtil_5", "fi-bcm-formplugin", new Object[0]));
							}
						} else if (!TaskStatusEnum.COMPLETE.index.equals(currentStatus)) {
							String ctimeStr = formatter.format(TimeServiceHelper.getCurrentSystemTime());
							Date ctime;
							try {
								ctime = formatter.parse(ctimeStr);
							} catch (ParseException e) {
								throw new KDBizException(e.getMessage());
							}
							int diff = (int) ((ctime.getTime() - endTime.getTime()) / (1000 * 60 * 60 * 24));
							if (diff > 0) {
								timeMessage.append(String.format(ResManager.loadKDString("已超期%s天，", "MyTaskTreeUtil_7", "fi-bcm-formplugin", new Object[0]), diff));
							} else {
								timeMessage.append(String.format(ResManager.loadKDString("剩余%s天，", "MyTaskTreeUtil_8", "fi-bcm-formplugin", new Object[0]), Math.abs(diff)));
							}
							Set<Long> preTasks = preTasksCatch.get(memberid);
							boolean isComplete = true;
							if (preTasks != null && !preTasks.isEmpty()) {
								for (Long preTaskID : preTasks) {
									// Only a "0" marks a prerequisite as unfinished; a
									// prerequisite with no status row for this org reads as null
									// and counts as complete.
									if ("0".equals(preStatus.get(genUniqueLongKey(entityid, preTaskID)))) {
										isComplete = false;
									}
								}
								if (isComplete) {
									timeMessage.append(ResManager.loadKDString("前置任务已完成。", "MyTaskTreeUtil_10", "fi-bcm-formplugin", new Object[0]));
								} else {
									timeMessage.append(ResManager.loadKDString("前置任务未完成。", "MyTaskTreeUtil_11", "fi-bcm-formplugin", new Object[0]));
								}
							} else {
								timeMessage.append(ResManager.loadKDString("没有前置任务", "MyTaskTreeUtil_9", "fi-bcm-formplugin", new Object[0]));
							}
						}
						// Stores the StringBuffer itself, not a String; for a complete task
						// without a completion time it stays empty.
						child.put("remaintime", timeMessage);
					}
				}
				expandNextLevelByTreeNode(childNode,preStatus,preTasksCatch,modifyTimeCatch,endTimeCatch);
			}
		}
	}


	/**
	 * Returns null when the org/task pair has no status rows, false when any row has status 0, and
	 * true otherwise.
	 */
	public static Boolean getTaskStausIsCompleteForLong(Long orgId, Long taskId) {
		QFilter filter1 = new QFilter("entity", "=", orgId);
		QFilter filter2 = new QFilter("reporttask", "=", taskId);
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskstatus", "taskstatus", new QFilter[] {filter1, filter2});
		if (CollectionUtils.isEmpty(dys)) {
			return null;
		}
		for (DynamicObject dy : dys) {
			if (dy.getInt("taskstatus") == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 统计任务和报表的完成及超期数量
	 * @param virtualRoot
	 * @param count
	 */
	public static void countNumber(TreeNode virtualRoot,Counter count) {
		// REPORT nodes are counted as tasks and then descended into. Report units are counted as
		// reports and not descended. Every other node is only descended.
		List<TreeNode> children = virtualRoot.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(child.getType())) {
					Map<String, Object> result = (Map<String, Object>) child.getData();
					String taskStatus = (String) result.get("taskstatus");
					if(TaskStatusEnum.COMPLETE.index.equals(taskStatus)){
						count.setTaskDone(count.getTaskDone() + 1);
					}else{
						count.setTaskUndone(count.getTaskUndone() + 1);
						// Only unfinished tasks are sorted into overdue, not overdue and coming
						// overdue.
						countTaskAndReport(count, result);
					}
					countNumber(child,count);
				}else {
					if (String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(child.getType())) {
						Map<String, Object> result = (Map<String, Object>) child.getData();
						String taskStatus = (String) result.get("taskstatus");
						if (TaskStatusEnum.COMPLETE.index.equals(taskStatus)) {
							count.setReportDone(count.getReportDone() + 1);
						} else {
							// Today and the end time are both reduced to yyyy-MM-dd before
							// comparing, so time of day is ignored; a String end time must already
							// be in that form.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String t;
							if (result.get("endtime") instanceof String) {
								String endtime = (String) result.get("endtime");
								t = endtime;
							} else {
								Date endtime = (Date) result.get("endtime");
								t = sdf.format(endtime);
							}
							Date now = TimeServiceHelper.now();
							String s = sdf.format(now);
							try {
								Date nowDate = sdf.parse(s);
								Date endDate = sdf.parse(t);
								// Exactly one of the two overdue counters rises; the end day
								// itself counts as not overdue.
								if (nowDate.after(endDate)) {
									count.setReportHasOverdue(count.getReportHasOverdue() + 1);
								}
								if (!nowDate.after(endDate)) {
									count.setReportUnOverdue(count.getReportUnOverdue() + 1);
								}
								if (result.get("warningbegintime") != null) {
									String w;
									if (result.get("warningbegintime") instanceof String) {
										w = (String) result.get("warningbegintime");
									} else {
										Date warningbegintime = (Date) result.get("warningbegintime");
										w = sdf.format(warningbegintime);
									}
									Date warningbeginDate = sdf.parse(w);
									// Today within the warning start and the end day, both
									// inclusive, counts as coming overdue on top of not overdue.
									// Example: warning on day 5, end on day 10, today day 7 gives
									// one not overdue and one coming overdue.
									if (!nowDate.before(warningbeginDate) && !nowDate.after(endDate)) {
										count.setReportComingOverdue(count.getReportComingOverdue() + 1);
									}
								}
							} catch (ParseException e) {
								// A date string that does not parse raises a business exception
								// instead of skipping the report.
								throw new KDBizException(ResManager.loadKDString("系统日期错误", "MyTaskTreeUtil_12", "fi-bcm-formplugin", new Object[0]));
							}
						}
					}else {
						countNumber(child,count);
					}
				}
			}
		}
	}


	/**
	 * Applies the same day-level overdue rules as the report-unit branch of countNumber, but adds
	 * to the task counters; it runs only for unfinished REPORT nodes.
	 */
	private static void countTaskAndReport(Counter count, Map<String, Object> result) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String t;
		if(result.get("endtime") instanceof String){
			String endtime = (String) result.get("endtime");
			t = endtime;
		}else{
			Date endtime = (Date) result.get("endtime");
			t = sdf.format(endtime);
		}
		Date now = TimeServiceHelper.now();
		String s = sdf.format(now);
		try {
			Date nowDate = sdf.parse(s);
			Date endDate = sdf.parse(t);
			if(nowDate.after(endDate)){
				count.setTaskHasOverdue(count.getTaskHasOverdue()+1);
			}
			if(!nowDate.after(endDate)){
				count.setTaskUnOverdue(count.getTaskUnOverdue()+1);
			}
			if(result.get("warningbegintime")!=null){
				String w;
				if(result.get("warningbegintime") instanceof String){
					w = (String)result.get("warningbegintime");
				}else {
					Date warningbegintime = (Date) result.get("warningbegintime");
					w = sdf.format(warningbegintime);
				}
				Date warningbeginDate = sdf.parse(w);
				if(!nowDate.before(warningbeginDate) && !nowDate.after(endDate)){
					count.setTaskComingOverdue(count.getTaskComingOverdue()+1);
				}
			}
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("系统日期错误", "MyTaskTreeUtil_12", "fi-bcm-formplugin", new Object[0]));
		}
	}
}
