/*
 * Scheduled task that runs a calculation for each organisation in a deserialized FixedItem, one at
 * a time. It feeds back progress while it runs and per-organisation success and failure sets at
 * the end, then writes an operation log. One ExecuteContext, deserialized from the task map, is
 * shared across the loop. Before each service call it is switched to the current organisation,
 * forced into single calculation and given a progress id. A failing organisation is recorded and
 * the loop moves on to the next one.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 即时计算任务
 *
 */
public class RealTimeJobCalculateHandler extends AbstractTask {

    private final static Log log = LogFactory.getLog(RealTimeJobCalculateHandler.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Progress 0 is reported before any input is deserialized.
        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobCalculateHandler_0", "fi-bcm-formplugin", new Object[0]), null);
        String fixeItemSerial = (String)map.get("fixedItem");
        // The fixedItem and executeContext entries must be strings that ObjectSerialUtil can turn
        // back into these types.
        FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
        String executeContextSerial = (String)map.get("executeContext");
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextSerial);
        List<SimpleItem> orgList = fixedItem.getOrgList();
        //返回值
        Set<String> successOrgList = new HashSet<>(orgList.size());
        Set<String> failOrgList = new HashSet<>(orgList.size());
        // The organisation count is the progress denominator; with an empty list the loop never
        // runs, so no division by zero occurs.
        int time = orgList.size();

        Map<String ,String> errorInfo = new HashMap<>(time);
        for(int i = 0;i < orgList.size();i ++) {
            // The stop flag is checked once per organisation, before its work starts.
            if(isStop()) {
                this.stop();
            }
            SimpleItem org = orgList.get(i);
            ctx.setOrg(org);
            String desc = String.format(ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s", "RealTimeJobCalculateHandler_1", "fi-bcm-formplugin", new Object[0]), i + 1, time ,org.getNumber());
            // Integer progress before each organisation: with 4 organisations this gives 0, 25, 50
            // and 75.
            int progress = 100* i / time;
            this.feedbackProgress(progress, desc, null);
            //强制单个计算
            ctx.setSingleCalc(true);
            try {
                // The progress id is filled into the shared context for the current organisation
                // before the context is passed on as a string.
                MergeControlService.getInstance().fillCtxProgressIdByLeafOrg(fixedItem, ctx, MergeTaskTypeEnum.Calculate.getCode());
                MsServiceHelper.invokeMcCalculateService(ctx.toString());
                successOrgList.add(org.getNumber());
            } catch (Exception e) {
                //一个出错不影响下一个的运行
                errorInfo.put(org.getNumber(),e.getMessage());
                failOrgList.add(org.getNumber());
                log.error(org.getNumber() + " Calculate error:" + e.getMessage());
                log.error(e);
            }
        }
        HashMap<String,Object> result = new HashMap<>(4);
        // Success means no organisation threw; an empty organisation list also counts as success.
        boolean success = errorInfo.isEmpty();
        result.put("success",success);
        result.put("successOrgList",successOrgList);
        result.put("error",errorInfo);
        result.put("failOrgList",failOrgList);
        this.feedbackCustomdata(result);
        //日志写入
        String op = MergeTaskTypeEnum.Calculate.getText();
        StringBuilder detail = new StringBuilder();
        // The log detail starts with the scenario, year and period numbers looked up from the
        // context ids, e.g. "S1 FY2 P3: ".
        detail.append(MemberReader.findScenaMemberById(ctx.getModel().getId(), ctx.getScenario().getId()).getNumber()).append(" ")
                .append(MemberReader.findFyMemberById(ctx.getModel().getId(), ctx.getFy().getId()).getNumber()).append(" ")
                .append(MemberReader.findPeriodMemberById(ctx.getModel().getId(), ctx.getPeriod().getId()).getNumber()).append(": ");
        // On full success only the successful organisations are listed, followed by the operation
        // and the success status. When any organisation failed, only the failed ones are listed.
        if (success) {
            if (successOrgList.size() > 0){
                for (Object org: successOrgList) {
                    detail.append(org).append(" ");
                }
                detail.append(op).append(ResultStatusEnum.SUCCESS.getName()).append(";");
            }
        }
        else if (failOrgList.size() > 0){
            for (Object org: failOrgList) {
                detail.append(org).append(" ");
            }
            detail.append(op).append(ResultStatusEnum.FAIL.getName()).append(";");
        }
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log is tied to the model and bcm_mergecontrollist; the client type and the client
        // name both come from loginClient.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(op, detail.toString(), ctx.getModel().getId(), "bcm_mergecontrollist");
        logInfo.setClientType((String) map.get("loginClient"));
        logInfo.setClientName((String) map.get("loginClient"));
        logInfo.setClientIP((String) map.get("loginClientIP"));
        logService.addLog(logInfo);
    }
}
