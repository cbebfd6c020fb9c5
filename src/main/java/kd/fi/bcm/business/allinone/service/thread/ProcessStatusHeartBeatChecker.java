package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;

public class ProcessStatusHeartBeatChecker {

    public static List<Long> maybeAbortProcess(List<Long> arg0) {
        // TODO behaviour
        return null;
    }
}
