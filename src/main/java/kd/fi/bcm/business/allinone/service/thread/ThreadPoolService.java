package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;
import java.util.concurrent.Callable;
import kd.bos.context.RequestContext;

public class ThreadPoolService {

    public static RequestContext createRequestContext() {
        // TODO behaviour
        return null;
    }

    public static void runDataCollectThread(Object arg0) {
        // TODO behaviour
    }

    public static void runExtMergeThread(Object arg0) {
        // TODO behaviour
    }

    public static void runFormularCollectThread(Object arg0) {
        // TODO behaviour
    }

    public static void runInCalAfterIntegrateThread(IRunner arg0) {
        // TODO behaviour
    }

    public static void runInReportExportThread(Object arg0) {
        // TODO behaviour
    }

    public static void runInReportExportThread2(Object arg0) {
        // TODO behaviour
    }

    public static List<Integer> runInWaiting4Thread(Callable[] arg0) {
        // TODO behaviour
        return null;
    }

    public static Object runReportListChkThread(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static void runRulesAsyncThread(Object arg0) {
        // TODO behaviour
    }

    public static void runTemplateFormularsSyncThread(Object arg0) {
        // TODO behaviour
    }
}
