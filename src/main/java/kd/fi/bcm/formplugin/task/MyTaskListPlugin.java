/*
 * Drives a task tree list where the status checkboxes (three overdue states and finished, plus an
 * all box) choose which tasks are shown, and a task-name hyperlink opens the matching task in a
 * shared execution tab. The checked keys live in cKeys, but the page cache under cKeysCacheId
 * holds the copy kept between events: afterCreateNewData seeds it, propertyChanged reads and
 * rewrites it, and hyperLinkClick forwards it to the opened form. The filtering itself is done by
 * refresh and search methods of the parent class. Row clicks turn the mark, commit and back
 * buttons on or off by task type.
 */
package kd.fi.bcm.formplugin.task;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TaskStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;

public class MyTaskListPlugin extends AbstractMyTaskListPlugin implements HyperLinkClickListener,RowClickEventListener  {

	/**
	 * The four status checkbox keys, without all; propertyChanged compares the count of checked
	 * keys against their count of four to decide whether all should appear checked.
	 */
	private List<String> arrays = Arrays.asList("hasoverdue", "comingoverdue", "unoverdue", "finish");
	/**
	 * Only a working copy: propertyChanged reloads it from the page cache before changing it, so
	 * the cached JSON is the state carried from one event to the next.
	 */
	private Set<String> cKeys = new HashSet<>();
	private static final String FINISH = "finish";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String TASK_TYPE= "tasktype";
	private static final String TASK_ID= "taskid";
	private static final String ORG_ID= "orgid";
	private static final String MEMBER_ID= "memberid";
	private static final String ROOT_ID = "rootid";
	private static final String TREE_ENTRY_ENTITY = "treeentryentity";
	private static final String TASK_SEQ = "taskkseq";

	@Override
	public void initialize() {
		super.initialize();	
		
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
		treeEntry.addHyperClickListener(this);
		treeEntry.addRowClickListener(this);
	}
	
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The status custom param picks the first selection: empty or all checks every box, and
        // done checks only finished and shows completed tasks. Any other value sets no checkbox
        // and writes no key set to the cache.
        refreshMyTask(true,true);
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        if(StringUtils.isEmpty(status) || "all".equals(status)){
            this.getModel().setValue("all", true);
            isAllChecked(true, arrays);
            cKeys.addAll(arrays);
            getPageCache().put(cKeysCacheId, SerializationUtils.toJsonString(cKeys));
        }else if("done".equals(status)){

            String selectFields = "id";
            // Root tasks of the current user, with only their ids read.
            DynamicObjectCollection myTaskColl = MyTaskServiceHelper.getTaskByUser(RequestContext.get().getUserId(), null, new String[]{String.valueOf(TaskTypeEnum.ROOT.getValue())},selectFields,"number");
            this.getModel().setValue(FINISH, true);
            cKeys.add(FINISH);
            getPageCache().put(cKeysCacheId, SerializationUtils.toJsonString(cKeys));
            // No root tasks means nothing to filter, and because this returns early, the scenario
            // field is hidden for the EB application here as well as after the branch.
            if (myTaskColl.size() == 0){
                if((ModelUtil.queryApp(this.getView())).getAppnum().equals(ApplicationTypeEnum.EB.getAppnum())){
                    this.getView().setVisible(false, "scenario");
                }
                return;
            }
            Set<Long> rootIdSet = new HashSet<>();
            myTaskColl.forEach(root -> rootIdSet.add(root.getLong("id")));

            // Completed tasks under the user's roots are refreshed into the tree, and the ids it
            // returns limit what the search then shows.
            String statusFields = MyTaskTreeUtil.genUniqueKey("id", "entity.id as orgId", "reporttask.id as taskid", "template.id as tempid");
            QFilter rootFilter = new QFilter("root", "in", rootIdSet);
            QFilter statusFilter = new QFilter("taskstatus", "=", TaskStatusEnum.COMPLETE.index);
            QFilter[] filters = {rootFilter, statusFilter};
            List<String> displayIds = refreshByCondition(statusFields, filters);
            searchTaskForCondition(displayIds);
        }
        if((ModelUtil.queryApp(this.getView())).getAppnum().equals(ApplicationTypeEnum.EB.getAppnum())){
            this.getView().setVisible(false, "scenario");
        }

    }

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		DynamicObjectCollection taskcoll = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		DynamicObject taskEntry = taskcoll.get(event.getRowIndex());
		String taskType = taskEntry.getString(TASK_TYPE);
		// Root, parameter and explanation rows skip the organisation check; every other type must
		// carry a numeric orgid whose member still exists and is permitted to the user.
		if(! String.valueOf(TaskTypeEnum.ROOT.getValue()).equals(taskType) && ! String.valueOf(TaskTypeEnum.PARAM.getValue()).equals(taskType)  && ! String.valueOf(TaskTypeEnum.EXPLAIN.getValue()).equals(taskType)) {
			//检查组织成员
			String orgId = taskEntry.getString(ORG_ID);
			QFilter qfId = new QFilter("id", QCP.equals, Long.valueOf(orgId));
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "model",new QFilter[] { qfId});
			// When the organisation member no longer exists, queryOne returns null and the user is
			// asked to refresh.
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("任务数据已变更，请刷新界面。", "MyTaskListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			long modelid = org.getLong("model");
			Long memberId = Long.valueOf(orgId.trim());
			// The member's dimension id and the model read from the member row are both needed for
			// the permission check.
			if (PermissionServiceImpl.getInstance(modelid).hasNoPerm(MemberReader.findMemberById(modelid, "bcm_entitymembertree", memberId).getDimId(), memberId)) {
				getView().showTipNotification(MessageConstant.getMEMBER_NOPERM());
				return;
			}
		}
        // Holds the open parameters of bcm_executetask; each branch below adds its own keys, and a
        // task type matched by no branch opens the form with only formId.
        Map<String, Object> openParameter = new HashMap<String, Object>(16);
        openParameter.put("formId", "bcm_executetask");
        
        // For a root row the member id is itself the root id.
        if(String.valueOf(TaskTypeEnum.ROOT.getValue()).equals(taskType)){
        	Long memberId = taskEntry.getLong(MEMBER_ID);
        	openParameter.put(ROOT_ID, memberId);
        	openParameter.put(TASK_TYPE, TaskTypeEnum.ROOT.getValue());
        }else if(String.valueOf(TaskTypeEnum.PARAM.getValue()).equals(taskType)){//参数和说明的特殊处理
        	Long memberId = taskEntry.getLong(MEMBER_ID);
        	boolean exists = QueryServiceHelper.exists("bcm_taskconfig", memberId);//判断数据是否被删除
        	if (!exists) {
        		//任务参数已变更，请刷新界面。
        		getView().showTipNotification(ResManager.loadKDString("任务参数已变更，请刷新界面。", "MyTaskListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
        		return;
			}
        	Long rootid = taskEntry.getLong(ROOT_ID);
        	openParameter.put(ROOT_ID, rootid);
        	openParameter.put(TASK_TYPE, TaskTypeEnum.PARAM.getValue());
        	openParameter.put("paramid", memberId);
        }else if(String.valueOf(TaskTypeEnum.EXPLAIN.getValue()).equals(taskType)){//参数和说明的特殊处理
        	Long memberId = taskEntry.getLong(MEMBER_ID);
        	Long rootid = taskEntry.getLong(ROOT_ID);
        	openParameter.put(ROOT_ID, rootid);
        	openParameter.put("explainid", memberId);
        	openParameter.put(TASK_TYPE, TaskTypeEnum.EXPLAIN.getValue());
        }else if(String.valueOf(TaskTypeEnum.ORG_DISPLAY.getValue()).equals(taskType)){//组织看板任务特殊处理
        	Long rootid = taskEntry.getLong(ROOT_ID);
        	openParameter.put(ROOT_ID, rootid);
        	Long orgid = taskEntry.getLong(ORG_ID);
        	openParameter.put(ORG_ID, orgid);
        	openParameter.put(TASK_TYPE, TaskTypeEnum.ORG_DISPLAY.getValue());
        }else if(String.valueOf(TaskTypeEnum.LABEL.getValue()).equals(taskType)){//标签任务特殊处理
        	 	Long memberId = taskEntry.getLong(MEMBER_ID);
        	 	boolean exists = QueryServiceHelper.exists("bcm_taskconfig", memberId);//判断数据是否被删除
	        	if (!exists) {
	        		//任务数据已变更，请刷新界面。
	        		getView().showTipNotification(ResManager.loadKDString("任务数据已变更，请刷新界面。", "MyTaskListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
	        		return;
				}
        		QFilter idFilter = new QFilter("id", QCP.equals, memberId);
				DynamicObject task = QueryServiceHelper.queryOne("bcm_taskconfig", "kseq", new QFilter[] { idFilter });
	        	Long rootid = taskEntry.getLong(ROOT_ID);
	        	openParameter.put(ROOT_ID, rootid);
	        	Long orgid = taskEntry.getLong(ORG_ID);
	        	openParameter.put(ORG_ID, orgid);
	        	Long taskid = taskEntry.getLong(TASK_ID);
	        	openParameter.put(TASK_ID, taskid);
	        	openParameter.put(TASK_TYPE, TaskTypeEnum.LABEL.getValue());
	        	openParameter.put(TASK_SEQ, task.getInt("kseq"));
        }else if(String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(taskType)){//填报任务特殊处理
	        	Long memberId = taskEntry.getLong(MEMBER_ID);
	        	//判断数据是否被删除
	        	boolean exists = QueryServiceHelper.exists("bcm_taskconfig", memberId);
	        	if (!exists) {
	        		getView().showTipNotification(ResManager.loadKDString("任务数据已变更，请刷新界面。", "MyTaskListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
	        		return;
				}
	    		QFilter idFilter = new QFilter("id", QCP.equals, memberId);
				DynamicObject task = QueryServiceHelper.queryOne("bcm_taskconfig", "kseq", new QFilter[] { idFilter });

	        	Long rootid = taskEntry.getLong(ROOT_ID);
	        	openParameter.put(ROOT_ID, rootid);
	        	Long orgid = taskEntry.getLong(ORG_ID);
	        	openParameter.put(ORG_ID, orgid);
	        	Long taskid = taskEntry.getLong(TASK_ID);
	        	openParameter.put(TASK_ID, taskid);
	        	openParameter.put(TASK_TYPE, TaskTypeEnum.REPORT.getValue());
	        	openParameter.put(TASK_SEQ, task.getInt("kseq"));
        }else if(String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(taskType)){//待处理任务	特殊处理
        	Long memberId = taskEntry.getLong(MEMBER_ID);
        	//判断数据是否被删除
        	boolean exists = QueryServiceHelper.exists("bcm_taskconfig", memberId);
        	if (!exists) {
        		getView().showTipNotification(ResManager.loadKDString("任务数据已变更，请刷新界面。", "MyTaskListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        		return;
			}
    		QFilter idFilter = new QFilter("id", QCP.equals, memberId);
			DynamicObject task = QueryServiceHelper.queryOne("bcm_taskconfig", "kseq", new QFilter[] { idFilter });

        	Long rootid = taskEntry.getLong(ROOT_ID);
        	openParameter.put(ROOT_ID, rootid);
        	Long orgid = taskEntry.getLong(ORG_ID);
        	openParameter.put(ORG_ID, orgid);
        	Long taskid = taskEntry.getLong(TASK_ID);
        	openParameter.put(TASK_ID, taskid);
        	openParameter.put(TASK_TYPE, TaskTypeEnum.UNFITASK.getValue());
        	openParameter.put(TASK_SEQ, task.getInt("kseq"));
        }else if(String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(taskType)){//分单元任务特殊处理
        	Long memberId = taskEntry.getLong(MEMBER_ID);
        	Long rootid = taskEntry.getLong(ROOT_ID);
        	openParameter.put(ROOT_ID, rootid);
        	openParameter.put("taskList_appoint_templateId", memberId);
        	Long orgid = taskEntry.getLong(ORG_ID);
        	openParameter.put(ORG_ID, orgid);
        	Long taskid = taskEntry.getLong(TASK_ID);
        	if (!QueryServiceHelper.exists("bcm_taskconfig", taskid)) {
        		getView().showTipNotification(ResManager.loadKDString("任务数据已变更，请刷新界面。", "MyTaskListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        		return;
        	}
        	QFilter idFilter = new QFilter("id", QCP.equals, taskid);
			DynamicObject task = QueryServiceHelper.queryOne("bcm_taskconfig", "kseq", new QFilter[] { idFilter });

        	openParameter.put(TASK_ID, taskid);
        	openParameter.put("tempid", memberId);
        	openParameter.put(TASK_TYPE, TaskTypeEnum.REPORT.getValue());
        	openParameter.put(TASK_SEQ, task.getInt("kseq"));
        }
		String menuId = OpenMenuPageUtil.getMarkIdByFormApp("bcm_executetask", getView());
		IFormView mainPageView = getView().getMainView();
		if(mainPageView == null){
            //主视图不存在
            this.getView().showErrorNotification(ResManager.loadKDString("主视图不存在", "MyTaskListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		// The tab page id is the menu id plus the main view's page id, so each main view has one
		// execution tab: the first click creates it and later clicks reuse it.
		String pageid = menuId + mainPageView.getPageId();
        IFormView parentView = getView().getParentView();
        if(mainPageView.getView(pageid) == null){
        	FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        	// The target form gets the current checkbox selection as the cached JSON string.
        	showParameter.setCustomParam("status",getPageCache().get(cKeysCacheId));
        	showParameter.setStatus(OperationStatus.EDIT);
        	showParameter.setPageId(pageid);
        	showParameter.setParentPageId(parentView.getPageId());
        	showParameter.setParentFormId(parentView.getEntityId());
        	showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        	showParameter.getOpenStyle().setTargetKey("_submaintab_");

        	this.getView().showForm(showParameter);
			// The form is shown from this view but goes into the main view's tab area, so the main
			// view's pending actions are sent back with this response.
			this.getView().sendFormAction(mainPageView);
		}else{
			IFormView childFormView = mainPageView.getView(pageid);
			// The open tab is brought to the front but keeps its old parameters; the new row's
			// openParameter is not applied to it.
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		DynamicObjectCollection taskcoll = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		int rowindex = evt.getRow();
		// Guards against a click with no valid row, such as a negative index.
		if(rowindex <0 || rowindex >= taskcoll.size()){
			return;
		}
		DynamicObject taskEntry = taskcoll.get(rowindex);
		String taskType = taskEntry.getString(TASK_TYPE);
		// Mark, unmark, commit and back are turned off for parameter, explanation and per-unit
		// rows and on for all others, so the state follows the last clicked row.
		if(String.valueOf(TaskTypeEnum.PARAM.getValue()).equals(taskType)
				|| String.valueOf(TaskTypeEnum.EXPLAIN.getValue()).equals(taskType)
				|| String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(taskType)
		){
			this.getView().setEnable(false, "itemmark");
			this.getView().setEnable(false, "itemunmark");
			this.getView().setEnable(false, "btn_commit");
			this.getView().setEnable(false, "btn_back");
		}else{
			this.getView().setEnable(true, "itemmark");
			this.getView().setEnable(true, "itemunmark");
			this.getView().setEnable(true, "btn_commit");
			this.getView().setEnable(true, "btn_back");
		}
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        String selectKey = "";
        switch (key) {
            case "all":
            case "hasoverdue":
            case "comingoverdue":
            case "unoverdue":
            case FINISH:
                // Reloaded from the cache, because cKeys on this instance may not reflect earlier
                // changes.
                cKeys = SerializationUtils.fromJsonString(getPageCache().get(cKeysCacheId), Set.class);
                // Only the first entry of the change set is read.
                boolean flag = Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString());
                // All sets or clears the four boxes together: checked gives selectKey all and all
                // four keys, and unchecked gives an empty key and an empty set.
                if ("all".equals(key)) {
                    isAllChecked(flag, arrays);
                    if (flag) {
                        selectKey = "all";
                        cKeys.addAll(arrays);
                    } else {
                        cKeys.clear();
                    }
                    //反选
                }else{
                    if (flag) {
                        cKeys.add(key);
                    } else {
                        cKeys.remove(key);
                    }

                    // The keys are joined with no separator in the set's iteration order. With
                    // hasoverdue and finish checked the key is one of their two concatenations,
                    // and because the size is 2, not 4, all is unchecked.
                    StringBuilder sb = new StringBuilder();
                    cKeys.forEach(p->sb.append(p));
                    isAllCBCheck(arrays.size() == cKeys.size());
                    selectKey = sb.toString();
                }
                getPageCache().put(cKeysCacheId, SerializationUtils.toJsonString(cKeys));
                // The cache is written before the refresh, so the new selection is already stored
                // when the tree reloads.
                refreshByCondition(selectKey);
                break;
        }

    }

    /**
     * beginInit and endInit wrap the update so that setting all from code does not fire
     * propertyChanged again.
     */
    private void isAllCBCheck(boolean flag) {
        this.getModel().beginInit();
        this.getModel().setValue("all",flag);
        this.getModel().endInit();
    }

    /**
     * Sets each listed box to flag without firing propertyChanged for any of them.
     */
    private void isAllChecked(boolean flag,List<String> arrays) {
        this.getModel().beginInit();
        arrays.forEach(p->this.getModel().setValue(p, flag));
        this.getModel().endInit();
    }

}
