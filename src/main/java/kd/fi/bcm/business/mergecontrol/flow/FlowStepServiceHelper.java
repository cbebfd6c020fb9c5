package kd.fi.bcm.business.mergecontrol.flow;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FlowStepServiceHelper {

    public static DynamicObjectCollection getBeforeFlowSteps(Long arg0) {
        // TODO behaviour
        return null;
    }
}
