package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StepModuleEnum;

/** Data permission helpers. */
public class DataAuthUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The approval order of the model: its merge flow steps (bcm_flowstep) in their order, each as
     * {id, name, sequence}. The data permission pages show the steps before the last two as levels,
     * and the last two as the commit and the send-back step.
     */
    public static DynamicObject[] getApprovalInfo(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("module", "=", StepModuleEnum.MERGE.getCode()));
        return QueryServiceHelper.query("bcm_flowstep", "id,name,sort sequence", new QFilter[]{filter}, "sort")
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] getApprovalInfo(Long modelId) {
        return getApprovalInfo(modelId == null ? 0L : modelId.longValue());
    }
}
