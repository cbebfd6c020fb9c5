package kd.fi.bcm.business.integration.di.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.common.Pair;

/**
 * Runs the data-integration requests of the DI pages: one collection a organisation/scheme pair, each with
 * its own context (the request's custom parameters on it), in the calling thread, each run logged on the DI
 * collection log (di_isschemecollectlog, which the DI collect list's log page lists); true tells that every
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
            long start = System.currentTimeMillis();
            writeLog(ctx, IntegrateServiceHelper.collect(ctx), start);
        }
        return true;
    }

    /** The run's DI log row: its members, state and, for a failed run, the error its collection logged; the cells written otherwise. */
    private static void writeLog(IntegrateContext ctx, DynamicObject record, long start) {
        QFilter ofRun = new QFilter("executerec", "=", record.getPkValue());
        DynamicObject failed = QueryServiceHelper.queryOne(IntegrateServiceHelper.COLLECT_LOG, "error",
                new QFilter[]{ofRun, new QFilter("error", "is not null", null)});
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        IntegrateServiceHelper.setRunMembers(log, ctx);
        log.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
        log.set("collectorstate", Integer.parseInt(record.getString("collectstatus")));
        log.set("error", failed == null ? null : failed.getString("error"));
        log.set("result", failed == null ? String.valueOf(QueryServiceHelper.query(IntegrateServiceHelper.COLLECT_LOG, "id", ofRun.toArray()).size()) : " ");
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("collecttime", new Date());
        log.set("executerec", record.getPkValue());
        log.set("step", "C");
        log.set("spend", IntegrationNewServiceHelper.calculate(System.currentTimeMillis() - start).toString());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
