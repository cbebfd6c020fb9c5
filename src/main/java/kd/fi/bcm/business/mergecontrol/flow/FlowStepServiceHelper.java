package kd.fi.bcm.business.mergecontrol.flow;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FlowStepServiceHelper {

    public static DynamicObjectCollection getBeforeFlowSteps(Long modelId) {
        // The model's merge flow steps (bcm_flowstep, module "merge") an approval is made at: its normal steps and the
        // end step (not the preset submit and send-back start steps), in order.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId == null ? 0L : modelId);
        filter.and(new kd.bos.orm.query.QFilter("module", "=", kd.fi.bcm.common.enums.StepModuleEnum.MERGE.getCode()));
        filter.and(new kd.bos.orm.query.QFilter("steptype", "!=", kd.fi.bcm.common.enums.FlowStepTypeEnum.START.getValue()));
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_flowstep", "id,name,number,flowstatus,sort,steptype",
                new kd.bos.orm.query.QFilter[]{filter}, "sort");
    }
}
