/*
 * Builds and dispatches realtime scheduled jobs from a merge-control form plugin. Each create
 * method fills a JobInfo with the form's app id, a random job id, a title and the fully qualified
 * class name of the handler to run. It then serializes the FixedItem and an ExecuteContext derived
 * from the condition into parameters under PARAM_FIXEDITEM and PARAM_CTX, which the handlers
 * deserialize. The login client and IP are taken from the current RequestContext so the handlers
 * can put them into the operation log. A JobFormInfo wraps the job with a close callback id for
 * the plugin, a one-hour timeout and permission to run in the background.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 实时执行合并控制的任务帮助类
 *
 */
public class RealTimeJobHelper {

    /**
     * 任务参数-存放任务依赖的实际执行功能的参数信息
     */
    public static final String PARAM_FIXEDITEM = "fixedItem";
    /**
     * Parameter keys shared with the handlers, which read the same names back from their execute
     * map.
     */
    public static final String PARAM_CTX = "executeContext";

    /**
     * 任务结束的回调标识
     */
    public static final String CLOSE_CALLBACK_CALCULATE = "calculateTaskCloseBack";
    /**
     * Action ids of the CloseCallBack registered on the calling plugin, one per job kind.
     */
    public static final String CLOSE_CALLBACK_CONVERT = "convertTaskCloseBack";
    public static final String CLOSE_CALLBACK_MERGE_SUM = "mergeSumTaskCloseBack";

    /**
     * 任务类型对应的处理类
     */
    private static final String CALCULATE_HANDLER_CLASS_NAME  = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobCalculateHandler";
    /**
     * Handler classes are given by name only, so a rename or package move of a handler breaks
     * dispatch at runtime, not at compile time.
     */
    private static final String CONVERT_HANDLER_CLASS_NAME    = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler";
    private static final String MERGE_SUM_HANDLER_CLASS_NAME  = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobMergeSumHandler";


    /**
     * 创建实时任务
     *
     * @param plugin  父插件
     * @param condition 执行条件
     * @param fixedItem 执行时依赖的组织生效信息
     * @param type 执行类型："1" 为计算，其他为折算
     */
    public static void createTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem, String type) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());

        String jobTitle;
        // Only "1" selects calculation. Any other value, including null, selects conversion, since
        // "1".equals tolerates null.
        if ("1".equals(type)) {
            jobTitle = ResManager.loadKDString("报表计算", "RealTimeJobHelper_0", "fi-bcm-formplugin");
            jobInfo.setTaskClassname(CALCULATE_HANDLER_CLASS_NAME);
        } else {
            jobTitle = ResManager.loadKDString("报表折算", "RealTimeJobHelper_1", "fi-bcm-formplugin");
            jobInfo.setTaskClassname(CONVERT_HANDLER_CLASS_NAME);
        }
        jobInfo.setName(jobTitle);

        // 添加依赖的参数
        Map<String, Object> params = new HashMap<>();
        // The context is derived from fixedItem and condition here. Both objects are then
        // serialized separately, so the handler receives two independent copies.
        ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);

        params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put(PARAM_CTX,ObjectSerialUtil.toByteSerialized(executeContext)); // 序列化
        params.put("loginClient", RequestContext.get().getClient());
        params.put("loginClientIP", RequestContext.get().getLoginIP());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // Long.parseLong throws NumberFormatException if the user id string is not numeric, and
        // the job is then never dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());

        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        // 注册任务关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "1".equals(type) ? CLOSE_CALLBACK_CALCULATE : CLOSE_CALLBACK_CONVERT);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        // The timeout is in seconds: 60 * 60 = 3600, one hour.
        clientJobInfo.setTimeout(60*60); // 60 * 60s
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * 创建合并汇总实时任务
     *
     */
    public static void createMergeSumTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem) {
        // Repeats the steps of createTask with the merge-sum handler and callback fixed. Parameter
        // changes must be made in both methods, because all handlers read the same keys.
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());

        String jobTitle = ResManager.loadKDString("合并汇总", "RealTimeJobHelper_2", "fi-bcm-formplugin");
        jobInfo.setTaskClassname(MERGE_SUM_HANDLER_CLASS_NAME);

        jobInfo.setName(jobTitle);

        // 添加依赖的参数
        Map<String, Object> params = new HashMap<>();
        ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);

        params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put(PARAM_CTX,ObjectSerialUtil.toByteSerialized(executeContext)); // 序列化
        params.put("loginClient", RequestContext.get().getClient());
        params.put("loginClientIP", RequestContext.get().getLoginIP());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());

        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        // 注册任务关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(plugin, CLOSE_CALLBACK_MERGE_SUM);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(60*60); // 60 * 60s
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

}
