package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Runs business rules (bcm_bizruleentity) over the model's cube with the members of a BizRuleExecParam: each rule's
 * script (BizRuleScript; the edited "debug" version when a rule is tried from its page, else the committed
 * "content") in turn, each run recorded in bcm_brexecuteinfoentity. The rules of a report are those placed on the
 * parameter's process (bcm_bizrulealloprocess, by execsort) and, when opened or saved, allocated to its template
 * (bcm_brallocateentity).
 */
public class BizRuleExecStarter {

    /** Runs the given rules; a rule that fails is recorded and the others still run. */
    public static void execBizRule(List<Long> bizRuleIds, BizRuleExecParam param, boolean debugVersion) {
        run(bizRuleIds, param, debugVersion, false);
    }

    /**
     * Runs the given rules, or (no ids) the rules placed on the parameter's process whose execution type is the given
     * one or "all"; true when a rule ran.
     */
    public static boolean execBizRule(ArrayList<Long> bizRuleIds, BizRuleExecParam param, ApplicationTypeEnum app,
            BizRuleExecuteTypeEnum executeType) {
        List<Long> ids = bizRuleIds != null ? bizRuleIds : processRules(param, executeType, null, null);
        return run(ids, param, false, false) > 0;
    }

    /** Runs the given rules; with failOnError a failing rule stops the run with its message. True when a rule ran. */
    public static boolean execBizRule(ArrayList<Long> bizRuleIds, BizRuleExecParam param, boolean debugVersion,
            boolean failOnError) {
        return run(bizRuleIds, param, debugVersion, failOnError) > 0;
    }

    /** Runs the process's rules allocated to the template when its extended data is written to the cube. */
    public static void execBizRuleWhenExtData2Olap(long templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        run(processRules(param, BizRuleExecuteTypeEnum.ALL, templateId, null), param, false, false);
    }

    /** Runs the process's rules allocated to the template to run when it opens; true when a rule ran. */
    public static boolean execBizRuleWhenOpen(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        return run(processRules(param, BizRuleExecuteTypeEnum.ALL, templateId, "execwhenopen"), param, false, false) > 0;
    }

    /** Runs the process's rules allocated to the template to run when it is saved; true when a rule ran. */
    public static boolean execBizRuleWhenSave(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        return run(processRules(param, BizRuleExecuteTypeEnum.ALL, templateId, "execwhensave"), param, false, false) > 0;
    }

    /**
     * The rules placed on the parameter's process, in their order there; of the given execution type (or all), and
     * when a template is given, allocated to it (with the execution flag set, when one is named).
     */
    static List<Long> processRules(BizRuleExecParam param, BizRuleExecuteTypeEnum executeType, Object templateId,
            String execFlag) {
        Pair<Long, String> process = param.getCommonParam().getDimMemberPair(DimTypesEnum.PROCESS.getNumber());
        if (process == null) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("model.number", "=", param.getModelNum());
        filter.and(new QFilter("member", "=", process.p1));
        BizRuleExecuteTypeEnum type = executeType == null ? BizRuleExecuteTypeEnum.ALL : executeType;
        filter.and(new QFilter("bizrule.executetype", "in", Arrays.asList(BizRuleExecuteTypeEnum.ALL.getCode(), type.getCode())));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule", filter.toArray(), "execsort")) {
            ids.add(row.getLong("bizrule"));
        }
        if (templateId != null) {
            QFilter allocated = new QFilter("bizrule", "in", ids);
            allocated.and(new QFilter("template", "=", templateId).or(new QFilter("papertemplate", "=", templateId)));
            if (execFlag != null) {
                allocated.and(new QFilter(execFlag, "=", true));
            }
            Set<Long> ofTemplate = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bcm_brallocateentity", "bizrule", allocated.toArray(), "execseq")) {
                ofTemplate.add(row.getLong("bizrule"));
            }
            ids.retainAll(ofTemplate);
        }
        return new ArrayList<>(ids);
    }

    /** Runs the rules in order and records each run; the number of rules that ran. */
    private static int run(List<Long> bizRuleIds, BizRuleExecParam param, boolean debugVersion, boolean failOnError) {
        if (bizRuleIds == null || bizRuleIds.isEmpty()) {
            return 0;
        }
        int ran = 0;
        for (Long bizRuleId : bizRuleIds) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(bizRuleId, "bcm_bizruleentity", "model, number, debug, content, deletestatus");
            String script = rule.getString(debugVersion ? "debug" : "content");
            if (rule.getBoolean("deletestatus") || script == null || script.trim().isEmpty()) {
                continue;
            }
            Date start = new Date();
            String error = null;
            try {
                BizRuleScript.parse(script).run(param);
                ran++;
            } catch (IllegalArgumentException e) {
                error = rule.getString("number") + ": " + e.getMessage();
            }
            record(rule, start, error);
            if (error != null && failOnError) {
                throw new KDBizException(error);
            }
        }
        return ran;
    }

    /** The run's record; its failure text is kept in "errorinfo" (chosen: the field the error-info page shows). */
    private static void record(DynamicObject rule, Date start, String error) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
        info.set("model", rule.get("model"));
        info.set("bizrule", rule.getPkValue());
        info.set("execstatus", error == null ? BRExecStatusEnum.SUCCESS.getIndex() : BRExecStatusEnum.FAILED.getIndex());
        info.set("executor", RequestContext.get().getCurrUserId());
        info.set("starttime", start);
        info.set("endtime", new Date());
        info.set("errorinfo", error);
        info.set("deletestatus", false);
        SaveServiceHelper.save(new DynamicObject[]{info});
    }
}
