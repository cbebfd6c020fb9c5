package kd.fi.bcm.business.mergecontrol.flow;

public class FlowStepInitHelper {

    public static void initFlowStep(String arg0) {
        // TODO behaviour
    }
}
