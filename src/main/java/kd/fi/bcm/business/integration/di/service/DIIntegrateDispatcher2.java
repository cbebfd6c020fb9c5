package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Runs the data-integration requests of the DI pages: one collection a organisation/scheme pair, each with
 * its own context (the request's custom parameters on it), in the calling thread; true tells that every
 * run was done there (none was left to the background).
 */
public class DIIntegrateDispatcher2 {

    /** Runs the request of the execute detail page (see submitTaskDistribute). */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync) {
        return submitTaskDistribute(intEntity, isSync);
    }

    /** Runs every organisation/scheme pair of the request (IntegrateServiceHelper.collect), whether isSync or not. */
    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync) {
        for (Pair<Pair<Long, String>, Pair<Long, String>> orgScheme : intEntity.getOrgSchemePairs()) {
            IntegrateContext ctx = new IntegrateContext(intEntity.getModel(), orgScheme.p2, intEntity.getCurrency(),
                    intEntity.getScene(), intEntity.getYear(), intEntity.getPeriod(), orgScheme.p1, null);
            intEntity.getCustomParams().forEach(ctx::putCustomParam);
            ctx.putCustomParam("isSync", isSync);
            IntegrateServiceHelper.collect(ctx);
        }
        return true;
    }

}
