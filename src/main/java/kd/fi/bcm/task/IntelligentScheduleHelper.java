/*
 * Records the lifecycle of a scheduled plan run in bcm_intelschedule_log records, starts plan runs
 * in the background, and sends notices to a plan's receivers. A caller first gets a saved log
 * array from logBegin, then closes it with logSuccess, logSuccessForMergeEndTime or logFail, each
 * stamping an end time, a status of 1 or 0 and a description capped at 500 characters. execPlan
 * hands a new IntelligentSchedulePlan to an async task with the caller's language, and sendMessage
 * sends one message over every channel listed in the plan's sendtype.
 */
package kd.fi.bcm.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.enums.MessageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: 任务计划日志类
 *
 */
public class IntelligentScheduleHelper {

    /**
     * Longer descriptions are cut to their first 500 characters, e.g. 620 characters keep
     * positions 0 to 499; a text of exactly 500 goes through substring(0, 500) and comes back
     * whole.
     */
    private static final int MAX_LENGTH_DESC = 500;

    /**
     * 添加执行日志
     *
     * @param plan 计划单据对象
     * @param execType 执行布置类型
     * @param operationName 操作名称
     * @return 保存后的日志对象
     */
    public static DynamicObject [] logBegin(DynamicObject plan,String execType,String operationName){
        //新增日志单据
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bcm_intelschedule_log");
        newObj.set("model", plan.getLong("model.id"));
        newObj.set("plan", plan.getLong("id"));
        newObj.set("executor", RequestContext.get().getUserId());
        newObj.set("operationname", operationName);
        newObj.set("execoperation", execType);
        newObj.set("begintime", new Date());

        // The array returned by save is what callers should keep and later pass to the closing
        // calls.
        DynamicObject[] updateObj = new DynamicObject []{newObj};
        return SaveServiceHelper.save(updateObj);
    }

    /**
     * 日志执行状态：成功
     *
     * @param updateObj 日志
     * @param desc 描述
     */
    public static void logSuccess(DynamicObject [] updateObj,String desc){
        // A null array makes the call a no-op, so a caller can close a log that was never opened.
        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj :updateObj) {
            obj.set("endtime", new Date());
            obj.set("execstatus", 1);//成功
            obj.set("desc", StringUtils.isEmpty(desc) || desc.length() < MAX_LENGTH_DESC ? desc : desc.substring(0, MAX_LENGTH_DESC));
        }
        SaveServiceHelper.save(updateObj);
    }

    /**
     * 日志执行状态：成功
     *
     * @param updateObj 日志
     * @param desc 描述
     * @param endtime 结束时间
     */
    public static void logSuccessForMergeEndTime(DynamicObject [] updateObj,String desc,String endtime){
        if (updateObj == null) {
            return;
        }
        // endtime must be a numeric string; a non-numeric one throws NumberFormatException before
        // any record is changed.
        Long time = Long.parseLong(endtime);
        for (DynamicObject obj :updateObj) {
            obj.set("endtime", time);
            obj.set("execstatus", 1);//成功
            obj.set("desc", StringUtils.isEmpty(desc) || desc.length() < MAX_LENGTH_DESC ? desc : desc.substring(0, MAX_LENGTH_DESC));
        }
        SaveServiceHelper.save(updateObj);
    }


    /**
     * 日志执行状态：失败
     *
     * @param updateObj 日志
     * @param desc 描述
     */
    public static void logFail(DynamicObject [] updateObj,String desc){
        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj :updateObj) {
            obj.set("endtime", new Date());
            obj.set("execstatus", 0);//失败
            obj.set("desc", StringUtils.isEmpty(desc) || desc.length() < MAX_LENGTH_DESC ? desc : desc.substring(0, MAX_LENGTH_DESC));
        }
        SaveServiceHelper.save(updateObj);
    }

    public static void execPlan(Long planId,String appId) {
        // The language is read here, on the calling thread, and passed into the task together with
        // appId in param.
        Lang lang = RequestContext.get().getLang();
        Map<String ,Object> param = new HashMap<>(8);
        param.put("appId",appId);
        BatchProcessHelper.handleAsync(()-> new IntelligentSchedulePlan().process(planId, true, lang, param));
    }

    public static void sendMessage(DynamicObject plan,String msg) {
        if (plan==null){
            return;
        }

        // Empty pieces, e.g. from "a,,b" or a trailing comma, are filtered out.
        List<String> sendTypeList = Arrays.stream(plan.getString("sendtype").split(","))
                .filter(r -> !StringUtil.isEmptyString(r))
                .collect(Collectors.toList());

        DynamicObjectCollection receivers = plan.getDynamicObjectCollection("receiver");
        List<Long> receiverList = receivers.stream().map(receiver -> receiver.getLong("fbasedataid.id")).collect(Collectors.toList());

        // Nothing is sent when the plan has no receivers or no message types.
        if (receiverList.isEmpty()||sendTypeList.isEmpty()){
            return;
        }

        // Phone and email for all receivers are fetched in one query; the other two channels take
        // the user ids directly.
        DynamicObjectCollection receiverDyCol = QueryServiceHelper.query("bos_user",
                "phone,email", new QFBuilder("id", "in",receiverList).toArray());


        for (String sendType : sendTypeList) {
            if (StringUtil.isEmptyString(sendType)){
                continue;
            }
            // Each listed type sends once through its channel; for email and system messages msg
            // is passed twice.
            switch (MessageTypeEnum.searchByType(sendType)) {
                // 消息通知
                case MSG_YZJ:
                    MessageBcmServiceHelper.sendYZJMessage(receiverList,msg);
                    break;
                case MSG_SHORT:
                    //短信息通知
                    MessageBcmServiceHelper.sendShortMessage(
                            receiverDyCol.stream().map(receiver -> receiver.getString("phone")).collect(Collectors.toList()),
                            msg);
                    break;
                case MSG_EMAIL:
                    // 邮件通知
                    MessageBcmServiceHelper.sendEmailMessage(
                            receiverDyCol.stream().map(receiver -> receiver.getString("email")).collect(Collectors.toList()),
                            msg,msg);
                    break;
                case MSG_SYS:
                    //系统消息
                    MessageBcmServiceHelper.sendSystemMessage(msg,msg,receiverList,null);
                    break;
                default:
                    break;
            }
        }
    }

}
