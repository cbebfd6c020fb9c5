package kd.fi.bcm.business.mergecontrol.flow;

public class FlowStepInitHelper {

    public static void initFlowStep(String modelIdText) {
        // A model without merge flow steps (bcm_flowstep, module "merge") gets its two preset steps, the submit step
        // (flow status "B") and the send-back after submit ("A"), as start steps ordered after the at most ten steps
        // of the step setting page (sort 11, 12): the data permission page shows the last two steps as its submit and
        // send-back columns. The step page lists and saves only normal and end steps, and calls this just before it
        // saves its rows: a preset it lists would be saved beside them.
        if (modelIdText == null || modelIdText.trim().isEmpty()) {
            return;
        }
        long modelId = Long.parseLong(modelIdText.trim());
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("module", "=", kd.fi.bcm.common.enums.StepModuleEnum.MERGE.getCode()));
        if (kd.bos.servicehelper.QueryServiceHelper.exists("bcm_flowstep", new kd.bos.orm.query.QFilter[]{filter})) {
            return;
        }
        String[][] defaults = {{"提交", "B", kd.fi.bcm.common.enums.FlowStepTypeEnum.START.getValue()},
            {"提交后打回", "A", kd.fi.bcm.common.enums.FlowStepTypeEnum.START.getValue()}};
        kd.bos.dataentity.entity.DynamicObject[] steps = new kd.bos.dataentity.entity.DynamicObject[defaults.length];
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        for (int i = 0; i < defaults.length; i++) {
            kd.bos.dataentity.entity.DynamicObject step = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            step.set("name", defaults[i][0]);
            step.set("flowstatus", defaults[i][1]);
            step.set("steptype", defaults[i][2]);
            step.set("sort", 11 + i);
            step.set("model", modelId);
            step.set("module", kd.fi.bcm.common.enums.StepModuleEnum.MERGE.getCode());
            step.set("creator", user);
            step.set("createtime", now);
            step.set("modifier", user);
            step.set("modifytime", now);
            steps[i] = step;
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(steps);
    }
}
