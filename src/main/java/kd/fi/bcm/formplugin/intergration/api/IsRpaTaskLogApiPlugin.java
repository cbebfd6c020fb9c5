/*
 * Receives status callbacks from RPA runs and records each one on the scheme task row that matches
 * taskId and organization number. It then recomputes the status summary of the RPA scheme that
 * owns the task. Validation messages collect in one builder, and an empty builder at the end means
 * success. The task update and the scheme recalculation run in one new transaction, so an
 * exception rolls back both and its message is returned to the caller.
 */
package kd.fi.bcm.formplugin.intergration.api;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.OpenApiUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @descripition:接收RPA状态的API接口
 */
public class IsRpaTaskLogApiPlugin extends AbstractBillWebApiPlugin {

    /**
     * Pattern used to parse executionTime into the task's enddate.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String STATUS = "status";
    private static final String SELECT_PROPERTIES = "rpascheme,taskid,status,executiondate,executionrobot,notice,noticedate,scenario,year,period,enddate,modeid";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,IsRpaTaskLogApiPlugin.class);
    /**
     * Passed to OpenApiUtil.getAuthStatus to decide whether the model permission check is enforced
     * for this endpoint.
     */
    private static final String appUrl = "/app/cm/RpaLogUpdate";

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // The context variant delegates to the map variant with the request data.
        return doCustomService(ctx.getData());
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        //入参包装在request中时取出其内容
        Object request = params.get("request");
        // The payload may be nested under "request" as JSON text or as a map; either form replaces
        // params entirely, so other top-level keys are then ignored.
        if (request != null) {
            if (request instanceof String) {
                params = (Map<String, Object>) JSONObject.parseObject(request.toString(), Map.class);
            } else {
                params = (Map<String, Object>) request;
            }
        }
        logger.info("into IsRpaTaskLogApiPlugin " + JacksonUtils.toJson(params));

        // Every failed check appends here instead of returning early, so the caller sees all
        // missing fields at once; notice is the only optional input.
        StringBuilder msg = new StringBuilder();
        // * 任务ID	String
        String taskId = (String) params.get("taskId");
        // * 组织编码	String
        String entityNumber = (String) params.get("entityNumber");
        // * 执行状态	String
        String status = (String) params.get("status");
        // * 执行时间	String Date	yyyy-MM-dd HH:mm:ss
        String execTime = (String) params.get("executionTime");
        // * 执行机器人	String
        String execRobot = (String) params.get("executionRobot");
        // * 任务执行中的提示 String 如:错误信息
        String notice = (String) params.get("notice");

        if (StringUtils.isEmpty(taskId)) {
            msg.append(ResManager.loadKDString("任务id不能为空。", "RpaReportTaskService_3",
                    FI_BCM_FORMPLUGIN));
        }
        if (StringUtils.isEmpty(entityNumber)) {
            msg.append(ResManager.loadKDString("组织编码。", "RpaReportTaskService_4",
                    FI_BCM_FORMPLUGIN));
        }
        if (StringUtils.isEmpty(status)) {
            msg.append(ResManager.loadKDString("执行状态不能为空。", "RpaReportTaskService_5",
                    FI_BCM_FORMPLUGIN));
        }
        if (StringUtils.isEmpty(execTime)) {
            msg.append(ResManager.loadKDString("执行时间不能为空。", "RpaReportTaskService_6",
                    FI_BCM_FORMPLUGIN));
        }
        if (StringUtils.isEmpty(execRobot)) {
            msg.append(ResManager.loadKDString("执行机器人不能为空。", "RpaReportTaskService_7",
                    FI_BCM_FORMPLUGIN));
        }

        // Data is only touched when no validation message was produced.
        if (StringUtils.isEmpty(msg.toString())) {
            QFBuilder qf = new QFBuilder()
                    .and("taskid", "=", taskId).and("entity.number", "=", entityNumber);
            // requiresNew keeps this work independent of any caller transaction; markRollback in
            // the catch undoes both the task save and the scheme update.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DynamicObject  schemeTask = BusinessDataServiceHelper.loadSingle("bcm_rpaschemetask",
                            "rpascheme,taskid,status,executiondate,executionrobot,notice,noticedate,"
                                    + "scenario,year,period,enddate,modeid",
                            qf.toArray());
                    // No matching row produces a message but writes nothing.
                    if (schemeTask == null) {
                        msg.append(String.format(ResManager.loadKDString("组织%1$s不存在任务%2$s。", "RpaReportTaskService_8",
                                FI_BCM_FORMPLUGIN), entityNumber, taskId));
                        logger.error(msg.toString());
                    } else {

                        // Permission is checked only when auth is enabled for appUrl; the thrown
                        // KDBizException is caught below, so its text becomes the response
                        // message.
                        if (OpenApiUtil.getAuthStatus(appUrl) && !ModelPermHelper.hasModelPerm(schemeTask.getLong("modeid_id"))) {
                            String info = String.format(ResManager.loadKDString("用户无%s体系使用权限。",
                                    "RpaIniFileRulePlugin_9", FI_BCM_FORMPLUGIN), MemberReader.findModelSNumberById(schemeTask.getLong("modeid_id")));
                            throw new KDBizException(info);
                        }

                        // Text that does not match DATE_FORMAT throws ParseException, which fails
                        // the request through the catch. enddate takes the reported time, while
                        // noticedate takes the server's current time.
                        schemeTask.set("enddate", DateUtils.parseDate(execTime, DATE_FORMAT));
                        schemeTask.set("executionrobot", execRobot);
                        schemeTask.set("notice", notice);
                        schemeTask.set("noticedate", TimeServiceHelper.now());
                        schemeTask.set(STATUS, status);
                        SaveServiceHelper.save(new DynamicObject[]{schemeTask});

                        // The save comes first so the recalculation's query can include this
                        // task's new status.
                        long schemeId = schemeTask.getLong("rpascheme.id");
                        updateRpaSchemeExecStatus(schemeId);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    msg.append(e.getMessage());
                    logger.error(e);
                }
            }

        }
        String message = msg.toString();
        ApiResult result = new ApiResult();
        result.setSuccess(StringUtils.isEmpty(message));
        result.setMessage(message);
        return result;

    }


    /**
     * Derives the scheme's excstatus from the current task of each organization listed in the
     * scheme's rpataskid entries.
     */
    private void updateRpaSchemeExecStatus(long schemeId) {

        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isrpascheme");
        String execStatus = rpaScheme.getString("excstatus");
        DynamicObjectCollection rpaTasks = rpaScheme.getDynamicObjectCollection("rpataskid");
        Map<Long, String> orgTaskMap = new HashMap<>(16);
        // Maps organization id to its current task id; if an organization appears twice, the later
        // entry wins.
        rpaTasks.forEach(e -> orgTaskMap.put(e.getLong("orgid.id"), e.getString("task")));
        String rpastatus = null;
        QFBuilder builder = new QFBuilder("rpascheme", "=", schemeId);
        // taskid and entity are filtered independently, so a row can pair one organization with
        // another organization's task id; the check below discards such rows.
        builder.add("taskid", "in", orgTaskMap.values());
        builder.add("entity", "in", orgTaskMap.keySet());
        //查询方案下各组织当前任务的执行状态
        DynamicObjectCollection logs =  QueryServiceHelper.query("bcm_rpaschemetask",
                "entity,taskid,status", builder.toArray());
        for(DynamicObject log: logs){
            long entity = log.getLong("entity");
            String task = log.getString("taskid");
            if (!task.equals(orgTaskMap.get(entity))) {
                continue;
            }
            String temp = log.getString(STATUS);
            // Precedence: "3" wins at once, "2" overrides anything else, and otherwise the first
            // status seen is kept. For example, statuses 1,2,1 give "2"; 1,3 give "3"; 4,1 give
            // "4".
            if("3".equals(temp)){
                rpastatus = temp;
                break;
            }
            else if("2".equals(temp)){
                rpastatus = temp;
            }
            else if(rpastatus == null){
                rpastatus = temp;
            }
        }
        // With no matching task rows the scheme falls back to "0".
        if (rpastatus == null) {
            rpastatus = "0";
        }
        // The scheme is saved only when the derived status differs from the stored one.
        if(!execStatus.equals(rpastatus)){
            rpaScheme.set("excstatus",rpastatus);
            SaveServiceHelper.save(new DynamicObject[]{rpaScheme});
        }
    }
}
