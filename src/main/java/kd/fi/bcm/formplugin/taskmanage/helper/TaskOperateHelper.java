/*
 * Submits ("finishes") and cancels activity nodes of a user task, then saves the new node, user
 * task and task record statuses together with their finish counters. checkFinishByActivity only
 * runs the ordering checks, while finishByActivity and the public finish both go through the
 * private finish, which checks write permission and dispatches to doFinish or doCancel. Those run
 * each node's related operation through a StatusContext, stopping at the first failure, and
 * saveStatus then writes all affected rows in one new transaction. It also builds and saves a user
 * selection model from a task record's scenario, year and period filter members and the
 * organisation.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class TaskOperateHelper {

    /**
     * Thread cache key read by getBizAppId to pick the application id used for merge-control
     * proxies.
     */
    public static final String KEY_APPID = "appId";

    /**
     * Parses the request user id as a long, so a non-numeric id throws NumberFormatException; used
     * for every modifier stamp.
     */
    private static long getUserId(){
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 选中实体一条或多条，判断是否可操作：流程提报，取消提报
     * @param usertaskinfoId
     * @param isFinishOper true-流程提报，false-取消提报
     * @return
     */
    public static TaskOperateResult checkFinishByActivity(Long usertaskinfoId,boolean isFinishOper){

        // Starts empty and gathers the messages added by checkFinishByDependlast or checkCancel;
        // the caller reads them to decide whether the operation may proceed.
        TaskOperateResult result = TaskOperateResult.of();
        //当前操作节点
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);

        // The parent user task is loaded because the dependency check needs its id to fetch
        // sibling nodes.
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());

        if(isFinishOper){//流程提报
            //依赖末节点且前前活动未完成，判断需要完成的活动
            checkFinishByDependlast(userTaskModel,usertaskinfo,result);
        }else{//取消提报
            // The boolean result of checkCancel is ignored here; only the messages added to result
            // carry the outcome.
            checkCancel(usertaskinfo,result);
        }
        return result;
    }

    /**
     * 活动完成、取消
     * @param usertaskinfoId
     * @param isFinishOper :true-流程提报，false-取消提报。
     */
    public static TaskOperateResult finishByActivity(long orgId, Long usertaskinfoId, boolean isFinishOper){
        // An invalid id yields an empty result instead of an exception, so callers can pass
        // unselected rows.
        if(!LongUtil.isvalidLong(usertaskinfoId)){
            return TaskOperateResult.of();
        }
        //当前操作节点
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        // Activities with no related operation are left untouched here and return an empty result.
        if(TaskRelaOperEnum.NULL == usertaskinfo.getActivityModel().getRelevantop()){
            return TaskOperateResult.of();
        }
        //2 提报或取消
        TaskOperateResult result = finish(orgId,usertaskinfo,isFinishOper,false);

        // The description is only set when at least one node changed state, so an empty
        // description means nothing was saved and no log is written.
        if(StringUtils.isNotEmpty(result.getOperDescriotion())){
            // The chosen name fills the "%s" that getOpDescriotion leaves in front of the success
            // text, e.g. "...活动[A|B]，" followed by the finish name and the success word.
            String opName = isFinishOper ? OpItemEnum.FINISH.getName() : OpItemEnum.CANCEL.getName();
            //3.记录日志
            Long modelId = TaskRecordModel.dynObjToTaskRecordModel(
                    Long.valueOf(usertaskinfo.getUserTaskModel().getTaskrecord())).getModelId();

            // The log is attributed to the menu form of the activity type, not to a fixed entity.
            String entityNumber  = usertaskinfo.getActivityModel().getActType().getMenuFormId();

            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(OperationLogUtil.buildLogInfo(opName,
                    String.format(result.getOperDescriotion(),opName), modelId, entityNumber));
        }
        return result;
    }

    /**
     * 活动单选完成，完成、取消。
     * @param orgId
     * @param userTaskInfoId
     * @param isFinishOper :true-流程提报，false-取消提报。
     */
    public static TaskOperateResult finish(long orgId, Long userTaskInfoId, boolean isFinishOper){
        // Same guard as finishByActivity, but this entry passes doRelevantop=true so the current
        // node's related operation also runs.
        if(!LongUtil.isvalidLong(userTaskInfoId)){
            return TaskOperateResult.of();
        }
        //当前操作节点
        UserTaskInfoModel userTaskInfo = UserTaskInfoModel.dynToModel(userTaskInfoId);
        //2 提报或取消
        return  finish(orgId,userTaskInfo,isFinishOper,true);
    }

    /**
     * @param usertaskinfo : 当前操作节点
     * @param isFinishOper :true-流程提报，false-取消提报。
     * @return
     */
    private static TaskOperateResult finish(long orgId,UserTaskInfoModel usertaskinfo, boolean isFinishOper, boolean doRelevantop){

        // All further state comes from the node's parent user task and its task record, whose
        // model id scopes the permission check.
        Long usertaskId = usertaskinfo.getUsertask();
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskId);

        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());

        //选中维度成员填报权限
        Set<Long> hasPermIds = PermissionServiceImpl.getInstance(taskRecord.getModelId())
                .matchWritePermMembers(userTaskModel.getDimension()
                        , userTaskModel.getDimensiontype(), Collections.singletonList(userTaskModel.getMember()));
        // Only the user task's own member is checked; without write permission on it nothing is
        // changed and NO_PERM names the member.
        if(!hasPermIds.contains(userTaskModel.getMember())){
            TaskOperateResult result = TaskOperateResult.of();
            result.add(TaskOperateMsgEnum.NO_PERM,userTaskModel.getMemberName());
            return result;
        }

        TaskOperateResult result;
        List<UserTaskInfoModel> usertaskinfoList = null;
        String usertaskStatus = userTaskModel.getStatus();
        String newUsertaskStatus = "";
        String newRecordStatus = "";
        // Only nodes that doFinish or doCancel report as successful are persisted; statuses on the
        // models were changed in memory only.
        if (isFinishOper) {//流程提报
            //依赖末节点且前前活动未完成，完成活动
            result = doFinish(orgId,taskRecord, userTaskModel, usertaskinfo,doRelevantop);

            // A user task already marked finished is not re-evaluated, so its status and the
            // record's status stay unchanged.
            usertaskinfoList = result.getSuccessList();
            //不是都完结才需要更新
            if (CollectionUtils.isNotEmpty(usertaskinfoList) && ! Objects.equals(usertaskStatus,TaskStatusEnum.FINISH.getCode())){
                //是否完成下发数据
                boolean usertaskFinish = UserTaskHelper.userTaskFinish(usertaskId, usertaskinfoList);
                // An empty string means "keep the status"; saveStatus only writes a status when it
                // is non-empty.
                newUsertaskStatus = usertaskFinish ? TaskStatusEnum.FINISH.getCode() : "";

                // The task record is only checked for completion when this user task has just
                // completed.
                boolean recordFinish = usertaskFinish ? UserTaskHelper.taskRecordFinish(usertaskId, Long.valueOf(userTaskModel.getTaskrecord())) : false;
                newRecordStatus = recordFinish ? TaskStatusEnum.FINISH.getCode() : "";
            }
        } else {            //取消提报
            result = doCancel(orgId,taskRecord, userTaskModel, usertaskinfo,doRelevantop);
            // Cancelling a node of a finished user task reopens both the user task and the task
            // record to processing; otherwise their statuses stay.
            usertaskinfoList = result.getSuccessList();
            //都完结才需要更新
            if(CollectionUtils.isNotEmpty(usertaskinfoList) && Objects.equals(usertaskStatus,TaskStatusEnum.FINISH.getCode())){
                newUsertaskStatus = TaskStatusEnum.PROCESSING.getCode();
                newRecordStatus = TaskStatusEnum.PROCESSING.getCode();
            }
        }

        // Nothing succeeded (checks failed or the first related operation failed), so nothing is
        // saved and the messages are returned as they are.
        if(CollectionUtils.isEmpty(usertaskinfoList)){
            return result;
        }

        //找出当前节点(流程提报取可操作的最后一个 ,流程取消提报取操作的最后一个)
        UserTaskInfoModel curUsertaskinfo = usertaskinfoList.get(usertaskinfoList.size()-1);
        Long curActivityId = curUsertaskinfo.getActivity();
        //流程提报情况下，最后一个完成活动，下一个要开始的活动
        Long nextUsertaskinfoId = null;
        // After a submit, the user task's current activity moves to the next node after the last
        // finished one, and that node is set to processing; with no next node the last finished
        // activity stays current.
        if(isFinishOper){
            List<UserTaskInfoModel> nextList = UserTaskHelper.nextUserTaskInfo(userTaskModel.getId(),curUsertaskinfo.getExecuteseq());
            if(CollectionUtils.isNotEmpty(nextList)){
                curActivityId = nextList.get(0).getActivity();
                nextUsertaskinfoId =nextList.get(0).getId();
            }
        }

        //批量保存状态
        saveStatus(userTaskModel,usertaskinfoList,curActivityId,newUsertaskStatus,newRecordStatus,nextUsertaskinfoId);

        // The user task's new status, possibly empty, is what is reported to the caller.
        result.setNewRecordStatus(newUsertaskStatus);

        result.setCurActivityId(curActivityId);

        // The description holds a trailing "%s" for the operation name, filled in by
        // finishByActivity.
        result.setOperDescriotion(getOpDescriotion(taskRecord, userTaskModel, usertaskinfoList));
        return result;
    }

    /**
     * 依赖末节点且前前活动未完成
     *
     * @param usertask         下发数据模型
     * @param curUsertaskinfo  当前执行节点
     * @return
     */
    private static List<UserTaskInfoModel> checkFinishByDependlast(UserTaskModel usertask, UserTaskInfoModel curUsertaskinfo,TaskOperateResult result) {

        //当前操作节点已完成：“完成”工作流
        if (Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())) {
            // A node that is already finished cannot be submitted again; the empty list makes
            // doFinish process nothing.
            result.add(TaskOperateMsgEnum.FINISHED);
            return Collections.emptyList();
        }

        //用户任务节点大于当前节点的未完成节点
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(Long.valueOf(usertask.getId()), Integer.valueOf(curUsertaskinfo.getExecuteseq()));
        if(CollectionUtils.isEmpty(usertaskinfoList)){
            return usertaskinfoList;
        }

        // Finished nodes are dropped, and the order of the loaded list is kept, so doFinish
        // processes the remaining nodes in that order.
        List<UserTaskInfoModel> noFinishList = usertaskinfoList.stream().filter(e -> !Objects.equals(TaskStatusEnum.FINISH.getCode(), e.getStatus()))
                .collect(Collectors.toList());
        //当前以外未完成的节点
        if (noFinishList.size() > 1){
            for (UserTaskInfoModel e : noFinishList) {
                //排除当前节点
                if(Objects.equals(e.getId(),curUsertaskinfo.getId())){
                    continue;
                }
                // 节点中有依赖末尾节点：且此依赖关系活动未完成，不允许活动完成
                if (Objects.equals("1",e.getActivityModel().getIsdependlast())) {
                    result.add(TaskOperateMsgEnum.NEED_FINISH_BEFORE, e.getActivityModel().getActName().getLocaleValue());
                    break;
                }
            }
        }
        return noFinishList;
    }

    /**
     * 最后一个提报的节点才允许被取消提报
     *
     * @param curUsertaskinfo
     * @return
     */
    private static boolean checkCancel(UserTaskInfoModel curUsertaskinfo, TaskOperateResult result) {

        //当前操作节点未完成：“完成”工作流
         if (!Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())) {
             // Only finished nodes can be cancelled; an unfinished one is reported as already
             // cancelled.
             result.add(TaskOperateMsgEnum.CANCELED);
             return false;
        }

        Long usertaskId = curUsertaskinfo.getUsertask();
        //用户任务的全部节点
        List<UserTaskInfoModel> list = UserTaskHelper.loadUserTaskInfo(usertaskId, null);

        //最后一个完成，或下一个未完成
        int index = 0;
        boolean flag = false;
        for (UserTaskInfoModel e : list) {
            if(Objects.equals(e.getId(),curUsertaskinfo.getId())){
                //最后一个完成(都完成，或只有当前完成)
                if(index ==list.size()-1 || (index+1<list.size() && !Objects.equals(TaskStatusEnum.FINISH.getCode(),list.get(index+1).getStatus()))){
                    flag = true;
                }
                break;
            }
            index++;
        }
        // Also false when the node is not found in the list, which reports NO_LAST_FINISH.
        if(!flag){
            result.add(TaskOperateMsgEnum.NO_LAST_FINISH,curUsertaskinfo.getActivityModel().getActName().getLocaleValue());
        }
        return flag;
    }

    /**
     * @param orgId
     * @param taskRecord
     * @param usertask
     * @param curUsertaskinfo : 当前完成节点
     */
    private static TaskOperateResult doFinish(long orgId, TaskRecordModel taskRecord, UserTaskModel usertask, UserTaskInfoModel curUsertaskinfo, boolean doRelevantop) {

        TaskOperateResult result = TaskOperateResult.of();

        // Reuses the check so a direct call to finish enforces the same dependency rule as
        // checkFinishByActivity.
        List<UserTaskInfoModel> noFinishList = checkFinishByDependlast(usertask,curUsertaskinfo,result);
        if(!result.getResult().isSuccess()){
            return result;
        }

        int index = 0;

        String newStatus;
        StatusContext ctx = new StatusContext();
        // An explicit orgId wins; otherwise the user task's member is used only when its dimension
        // is the entity tree, else 0.
        ctx.setEntityMemberId(orgId > 0 ? orgId: getEntityMemberId(usertask));
        // Must follow setEntityMemberId because setFixedItem reads the entity id back from the
        // context.
        setFixedItem(ctx, usertask, taskRecord);

        for(UserTaskInfoModel e:noFinishList){

            TaskRelaOperEnum operEnum = e.getActivityModel().getRelevantop();

            //当前节点/此关联操作节点能处理数据    不是提尾节点，链式提报后续节点
            boolean relevantop =  Objects.equals(e.getId(),curUsertaskinfo.getId())?
                    operEnum != TaskRelaOperEnum.NULL && doRelevantop
                    : operEnum != TaskRelaOperEnum.NULL;

            newStatus = TaskStatusEnum.FINISH.getCode();

            if (relevantop) {
                // One context is shared by all nodes and reinitialised per activity, so the node
                // id must be set again each time.
                ctx.init(e.getActivityModel(),null);
                ctx.setUserTaskInfoId(e.getId());

                //关联操作处理数据
                ResultBox statusResult = doRelevantop(ctx, operEnum, true, f-> AbstractStatus.getInstance(ctx).finish());
                result.setLastStatusResult(statusResult);
                result.setOperName(operEnum.getName());
                //处理结束
                if(null == statusResult.getData() || !(Boolean) statusResult.getData() ){
                    break;
                }
            }
            // Status changes are only in memory here; saveStatus persists them later.
            e.setStatus(newStatus);
            index++;
        }
        // Only the nodes before the failing one count as successes. Example: three pending nodes
        // where the second's operation returns false gives index 1, so only the first is saved.
        result.setSuccessList(noFinishList.subList(0,index));

        return result;
    }

    /**
     * @param orgId
     * @param taskRecord
     * @param usertask
     * @param curUsertaskinfo
     * @return
     */
    private static TaskOperateResult doCancel(long orgId, TaskRecordModel taskRecord, UserTaskModel usertask, UserTaskInfoModel curUsertaskinfo, boolean doRelevantop) {

        TaskOperateResult result = TaskOperateResult.of();

        TaskRelaOperEnum operEnum =curUsertaskinfo.getActivityModel().getRelevantop();
        String newStatus;

        // Without a related operation, or when called with doRelevantop false, the node is simply
        // reopened.
        if (operEnum != TaskRelaOperEnum.NULL && doRelevantop) {
            StatusContext ctx = new StatusContext();
            ctx.setEntityMemberId(orgId > 0 ? orgId: getEntityMemberId(usertask));
            setFixedItem(ctx, usertask, taskRecord);

            ctx.init(curUsertaskinfo.getActivityModel(),null);
            ctx.setUserTaskInfoId(curUsertaskinfo.getId());

            //关联操作处理数据
            ResultBox statusResult = doRelevantop(ctx, operEnum, false, f-> AbstractStatus.getInstance(ctx).cancel());
            result.setLastStatusResult(statusResult);
            result.setOperName(operEnum.getName());
            //处理结束
            if(null == statusResult.getData() || !(Boolean) statusResult.getData()){
                return result;
            }
        }
        // A cancelled node goes back to processing, not to an initial state.
        newStatus =TaskStatusEnum.PROCESSING.getCode();
        curUsertaskinfo.setStatus(newStatus);

        List<UserTaskInfoModel> list = new ArrayList<>(1);
        list.add(curUsertaskinfo);
        result.setSuccessList(list);

        return result;
    }


    private static void saveStatus(UserTaskModel userTaskModel, List<UserTaskInfoModel> usertaskinfoModelList,
                                   Long curActivityId, String newUsertaskStatus, String newRecordStatus, Long nextUsertaskinfoId) {

        // Node ids must be distinct, otherwise Collectors.toMap below throws
        // IllegalStateException.
        Set<Long> usertaskinfoIds = usertaskinfoModelList.stream().map(e -> e.getId()).collect(Collectors.toSet());
        Map<Long,String> updateStatusMap = usertaskinfoModelList.stream().collect(Collectors.toMap(e -> e.getId(),e-> e.getStatus()));

        // Only the columns that change are loaded, which keeps the save limited to status and
        // modifier stamps.
        DynamicObject[] usertaskinfoList =BusinessDataServiceHelper.load("bcm_usertaskinfo",
                "id,status,modifier,modifytime",
                new QFilter("id", "in", usertaskinfoIds).toArray()
        );
        for (DynamicObject e : usertaskinfoList){
            e.set("modifier", getUserId());
            e.set("modifytime", TimeServiceHelper.now());
            e.set("status",updateStatusMap.get(e.getLong("id")));
        }

        //下个需要活动提报或取消节点
        DynamicObject nextUsertaskinfo = null;
        // The next node is reopened to processing so the flow can continue from it after a submit.
        if (null != nextUsertaskinfoId) {
            nextUsertaskinfo = BusinessDataServiceHelper.loadSingle(nextUsertaskinfoId,
                    "bcm_usertaskinfo","id,status,modifier,modifytime");
            nextUsertaskinfo.set("modifier", getUserId());
            nextUsertaskinfo.set("modifytime", TimeServiceHelper.now());
            nextUsertaskinfo.set("status",TaskStatusEnum.PROCESSING.getCode());
        }

        //已打开节点改变
        int recordFinishnumUpdate = 0;
        Pair<Integer,Integer> recordProgress = null;

        // All nodes in the list share one direction, so the first node's status gives the sign.
        // Example: two nodes finished with finishnum 3 gives 5; one node cancelled with finishnum
        // 3 gives 2.
        int usertaskFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(),usertaskinfoModelList.get(0).getStatus())?
                usertaskinfoModelList.size() : -usertaskinfoModelList.size();

        // Progress is read before anything is saved, so the delta is applied to the stored count.
        Pair<Integer,Integer> progress = UserTaskHelper.getUserTaskFinishProgress(userTaskModel.getId());

        DynamicObject usertaskDyn =BusinessDataServiceHelper.loadSingle(userTaskModel.getId(),
                "bcm_usertask","id,activity,status,modifier,modifytime,finishnum");

        usertaskDyn.set("activity",curActivityId);
        usertaskDyn.set("finishnum",progress.p1 +usertaskFinishnumUpdate);

        usertaskDyn.set("modifier", getUserId());
        usertaskDyn.set("modifytime", TimeServiceHelper.now());

        // The record counter moves by one only when the user task's own status changes: +1 when it
        // finishes, -1 when it is reopened.
        if(StringUtils.isNotEmpty(newUsertaskStatus)){
            usertaskDyn.set("status",newUsertaskStatus);

            recordFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(), newUsertaskStatus)? 1: -1;
            recordProgress = UserTaskHelper.getTaskRecordFinishProgress(userTaskModel.getTaskrecord());
        }

        DynamicObject recordDyn = null;
        // The task record is loaded and saved only when the user task's status changed; its status
        // is written only when a new record status was chosen.
        if(null != recordProgress){
            recordDyn =BusinessDataServiceHelper.loadSingle(userTaskModel.getTaskrecord(),
                    "bcm_taskrecord","id,status,modifier,modifytime,finishnum");
            if(StringUtils.isNotEmpty(newRecordStatus)){
                recordDyn.set("status",newRecordStatus);
            }

            recordDyn.set("finishnum",recordProgress.p1 + recordFinishnumUpdate);
            recordDyn.set("modifier", getUserId());
            recordDyn.set("modifytime",TimeServiceHelper.now());
        }

        // All saves run in a new transaction independent of any outer one; any failure rolls it
        // back and is rethrown as KDBizException carrying the original message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(usertaskinfoList);

                if(null != nextUsertaskinfo){
                    SaveServiceHelper.save(new DynamicObject[]{nextUsertaskinfo});
                }
                SaveServiceHelper.save(new DynamicObject[]{usertaskDyn});
                if(null != recordDyn){
                    SaveServiceHelper.save(new DynamicObject[]{recordDyn});
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }

    }


    /**
     * Accepts either a DynamicObject or a UserTaskModel; any other type, or a dimension that is
     * not the entity tree, yields 0.
     */
    public static long getEntityMemberId(Object usertaskObj) {

        long defValue = 0;
        if(usertaskObj instanceof DynamicObject){
            DynamicObject usertask =   (DynamicObject)usertaskObj;
            return Objects.equals(usertask.getString("dimensiontype"), SysDimensionEnum.Entity.getMemberTreemodel()) ?
                    usertask.getLong("member_id") : defValue;

        }else if(usertaskObj instanceof UserTaskModel){
            UserTaskModel usertask =   (UserTaskModel)usertaskObj;
            //上下文记录实体成员
            return Objects.equals(usertask.getDimensiontype(), SysDimensionEnum.Entity.getMemberTreemodel()) ?
                    usertask.getMember(): defValue;

        }
        return defValue;
    }

    /**
     * Fixes the model, the record's scenario, year and period members and the organisation item on
     * the context, which the related operations use to locate data.
     */
    private static void setFixedItem(StatusContext ctx, UserTaskModel usertask, TaskRecordModel taskRecord) {
        Long modelId = taskRecord.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);

        SimpleItem orgItem = SimpleItem.newOne(ctx.getEntityMemberId(),usertask.getMemberNumber());
        //场景、年、期间保存状态
        ctx.setFilterMembers(modelId, taskRecord.getFilterMemberInfo(true), modelNumber, orgItem);
    }

    /**
     * 关联操作处理数据
     * @param ctx
     * @param operEnum
     * @param isFinishOper
     * @param status
     */
    private static ResultBox doRelevantop(StatusContext ctx, TaskRelaOperEnum operEnum, boolean isFinishOper, Function<Object,ResultBox> status) {
        ResultBox result;
        //合并控制
        if(operEnum.isWatchable()) {
            StageOpTypeEnum stageOpEnum = isFinishOper ? StageOpTypeEnum.COMMIT : StageOpTypeEnum.BACK;

            result = MethodOpProxy.createInstance(getBizAppId(), ctx.getFixedItem().getModelNum(),
                    MergeControlListPlugin.class, stageOpEnum.getItem())
                    .executeWithResult(() -> status.apply(null));
        }else{
            result = status.apply(null);
        }
        return result;
    }

    /**
     * 从线程缓存取应用ID，未设置时默认为 cm
     * @return
     */
    public static String getBizAppId(){
        // Falls back to "cm" when the thread cache holds no non-empty id.
        String appId = (String)ThreadCache.get(KEY_APPID);
        return StringUtils.isNotEmpty(appId)? appId: "cm";
    }

    /**
     *提示信息
     * @param taskRecord
     * @param usertask
     * @param usertaskinfoList
     * @return
     */
    private static String getOpDescriotion(TaskRecordModel taskRecord, UserTaskModel usertask, List<UserTaskInfoModel> usertaskinfoList) {

        // Four placeholders: template name, member name, activity names and a status text.
        String opDescriotion = ResManager.loadKDString("任务[%1$s]，组织[%2$s]，活动[%3$s]，%4$s", "TaskOperateHelper_2",
                "fi-bcm-formplugin");

        //任务
        String templateName = taskRecord.getTaskTemplateModel().getName();
        //人工节点填写维度成员
        String orgName = usertask.getMemberName();
        // Activity names are joined with "|", e.g. "A|B" for two finished nodes.
        String actNames  = org.apache.commons.lang3.StringUtils.join(usertaskinfoList.stream().map(e -> e.getActivityModel().getActNameString())
                .collect(Collectors.toList()),"|");

        // The fourth argument is "%s" plus the success name, so the returned text still contains
        // one "%s" for a later String.format.
        return String.format(opDescriotion, templateName, orgName, actNames, "%s" + ResultStatusEnum.SUCCESS.getName());

    }

    /**
     * 构造数据检索模型
     * @param formView
     * @param modelId
     * @param usertaskinfo
     * @param orgId
     * @return
     */
    public static UserSelectModel builtUserSelectModel(IFormView formView, Long modelId, UserTaskInfoModel usertaskinfo, Long orgId) {

        // The user task and its record are loaded to get the organisation member and the filter
        // members of the task.
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());

        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());

        //构造数据检索模型
        String modelIdStr = String.valueOf(modelId);

        //组织成员
        String entityId =  LongUtil.isvalidLong(orgId) ? String.valueOf(orgId)
                :   Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), userTaskModel.getDimensiontype()) ?
                String.valueOf(userTaskModel.getMember()) : null;

        //合并方案
        String cslScheme = null;

        // 从任务记录的过滤成员中，获取场景、年、期间维度
        Map<String, Tuple<Long, String, String>>  filterMemberMap= taskRecord.getFilterMemberInfo(false);
        String sceneId =getMemberId(filterMemberMap, SysDimensionEnum.Scenario);
        String yearId =getMemberId(filterMemberMap, SysDimensionEnum.Year);
        String periodId =getMemberId(filterMemberMap, SysDimensionEnum.Period);

        // The consolidation scheme is only looked up when an organisation is known; without one it
        // stays null.
        if(StringUtils.isNotEmpty(entityId)) {
            //组织成员
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId,Long.valueOf(entityId));
            //合并方案
            cslScheme = String.valueOf((Long) node.getProperty("cslscheme.id"));
        }

        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(formView));
        userModel.setModel(modelIdStr);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        userModel.setCslScheme(cslScheme);
        // getOrCreate is used here, unlike getUserId, and the id is kept as a string.
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        return userModel;
    }

    private static String getMemberId(Map<String, Tuple<Long, String, String>> filterMemberMap, SysDimensionEnum dimensionEnum) {
        Tuple<Long,String,String> t =  filterMemberMap.get(dimensionEnum.getNumber());
        // Returns null when the record has no filter member for that dimension, which leaves the
        // model field null.
        return  null != t ? String.valueOf((Object) t.p1) : null;
    }

    /**
     * 保存数据检索对象
     * @param userModel
     */
    public static void saveUserSelect(UserSelectModel userModel) {

        // The model string must be numeric, since it is parsed to a Long after the save.
        UserSelectUtil.savetUserSelect(userModel);
        Long modelId =Long.valueOf(userModel.getModel());
        String entityId =  userModel.getOrg();

        // The user's entity is only updated when the model has an organisation.
        if(StringUtils.isNotEmpty(entityId)){
            UserSelectServiceHelper.setEntity(getUserId(), modelId, entityId);
        }
    }

}
