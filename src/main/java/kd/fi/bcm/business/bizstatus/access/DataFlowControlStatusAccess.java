package kd.fi.bcm.business.bizstatus.access;

public class DataFlowControlStatusAccess {

    public static Object getMcStatus(long arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return null;
    }
}
