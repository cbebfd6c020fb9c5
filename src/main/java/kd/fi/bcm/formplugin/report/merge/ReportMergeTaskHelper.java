/*
 * Builds and dispatches realtime background jobs for merge summary by report, translation or
 * rule-only runs, and assembles the ExecuteContext objects those jobs consume. createTask
 * serializes a caller-supplied context into the job parameters and picks the task class and close
 * callback from the type code. It then hands the job to the job form under the caller's page. The
 * two context factories fill the same five members (model, org, year, period, scenario) but differ
 * in which checks and rules they switch off.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 *  合并汇总及折算实时任务工具类
 */
public class ReportMergeTaskHelper {
    /**
     * Fully qualified task class names handed to the scheduler as strings, so renaming either task
     * class also requires changing these constants.
     */
    private static final String TASK_CLASS_MERGE_NAME = "kd.fi.bcm.formplugin.report.merge.ReportMergeTask";
    private static final String TASK_CLASS_CONVERT_NAME = "kd.fi.bcm.formplugin.report.merge.ReportConvertTask";
    /**
     * 创建实时任务
     *
     * @param type           1：表示按报表合并汇总；2： 表示折算；3：表示执行规则
     */
    public static void createTask(AbstractFormPlugin plugin, ExecuteContext executeContext, String type) {
        JobInfo jobInfo = new JobInfo();
        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        // A fresh random UUID gives each dispatch its own job identity.
        jobInfo.setId(UUID.randomUUID().toString());
        // Default callback for type "1"; the else branch replaces it, so every other type,
        // including "3", gets convertTaskCloseBack.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "mergeTaskCloseBack");
        String orgNumber = executeContext.getOrg().getNumber();

        // The org number prefix is used only for non-merge job names, e.g. org "A01" gives a job
        // named "A01" followed by the localized translate label.
        StringBuilder sb = new StringBuilder(orgNumber);
        // Only "1" selects the merge task; "2", "3" or any other value falls through to the
        // translate task class.
        if ("1".equalsIgnoreCase(type)) {
            jobInfo.setName(ResManager.loadKDString("按报表合并汇总", "ReportMergeTaskHelper_0", "fi-bcm-formplugin"));
            jobInfo.setTaskClassname(TASK_CLASS_MERGE_NAME);
        } else {
            sb.append(ResManager.loadKDString("折算", "ReportMergeTaskHelper_1", "fi-bcm-formplugin"));
            jobInfo.setName(sb.toString());
            jobInfo.setTaskClassname(TASK_CLASS_CONVERT_NAME);
            closeCallBack = new CloseCallBack(plugin, "convertTaskCloseBack");
        }
        Map<String, Object> params = new HashMap<>();
        // The context travels byte-serialized inside the params map, so ExecuteContext and what it
        // references must stay serializable.
        params.put("executeContext", ObjectSerialUtil.toByteSerialized(executeContext));
        // Added only for type "3"; together with the branch above, a rule-only run uses the
        // translate task class with this flag set.
        if ("3".equalsIgnoreCase(type)) {
            params.put("onlyExecRules", Boolean.TRUE);
        }

        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // The request user id is parsed as a long; a non-numeric id throws NumberFormatException
        // before anything is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        // The user may send the job to the background; it gets a timeout of 3600 and the caller's
        // page as its parent page.
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * 按报表合并汇总上下文
     *
     * @param model    模型
     * @param scenario 场景
     * @param year     年
     * @param period   期间
     * @param org      组织
     */
    public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject org) {
        // Each passed object contributes its id and number as a SimpleItem, and the current
        // request user is recorded on the context.
        ExecuteContext ctx = new ExecuteContext(
                SimpleItem.newOne(model.getLong("id"), model.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                false);
        ctx.setUserId(Long.parseLong(RequestContext.get().getUserId()));
        // Marks the run as report-originated and not a consolidation, and skips the check, the Pc
        // and Ec rules and investment elimination.
        ctx.setFromRpt(true);
        ctx.setCsl(false);
        ctx.setSkipCheck(true);
        ctx.setSkipPcRule(true);
        ctx.setSkipEcRule(true);
        ctx.setSkipInvElim(true);
        return ctx;
    }

    /**
     * 报表统一折算上下文
     */
    public static ExecuteContext getReportCovertContext(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> year,
                                                        Pair<Long, String> period, Pair<Long, String> orgPair) {
        // Built from id/number pairs; unlike the report-list context it sets no user id, fromRpt
        // or csl flag, and it keeps the Pc and Ec rules enabled while still skipping the check and
        // investment elimination.
        ExecuteContext ctx = new ExecuteContext(
                SimpleItem.newOne(model.p1, model.p2),
                SimpleItem.newOne(orgPair.p1, orgPair.p2),
                SimpleItem.newOne(year.p1, year.p2),
                SimpleItem.newOne(period.p1, period.p2),
                SimpleItem.newOne(scenario.p1, scenario.p2),
                false);
        ctx.setSkipCheck(true);
        ctx.setSkipPcRule(false);
        ctx.setSkipEcRule(false);
        ctx.setSkipInvElim(true);
        return ctx;
    }
}
