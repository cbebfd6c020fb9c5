package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;

public class AbortThreadHelper {

    public static void setMergerProcessAbortFlag(List<Long> arg0) {
        // TODO behaviour
    }
}
