/*
 * Web API entry point that wraps the request parameters in a BIFetchContext, runs
 * BIReportFetchServiceHelper.execute and returns a success result holding both the parameters and
 * the fetched data. Any Throwable is caught and turned into a failed result, so callers get a
 * message rather than an exception.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.bifetch.BIReportFetchServiceHelper;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.BIFetchContext;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;

/**
 *取数报表转出API类
 */
public class BIReportFetchApiPlugin extends AbstractBillWebApiPlugin {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    @Override
    public ApiResult doCustomService(Map<String, Object> param) {
        log.startWatch();
        log.info("--BIReportFetchApiPlugin--param:" + param);
        try {
            IBIFetchContext ctx = new BIFetchContext(param);
            Map<String, Object> data = BIReportFetchServiceHelper.execute(ctx);
            // The full fetched data is logged only in debug mode, while the parameters are logged
            // on every call.
            if (DebugServiceHelper.isDebugModel()) {
                log.info("--BIReportFetchApiPlugin--" + data);
            }

            Map<String, Object> result = new HashMap<>(4);
            if (ctx.getEC2RealCurrency() != null) {
                // The caller's parameter map itself is modified: when the context resolved a real
                // currency, its p2 value is added under realCurrency before the map is echoed
                // back.
                param.put("realCurrency", ctx.getEC2RealCurrency().p2);
            }
            result.put("param", param);
            result.put("data", data);
            return ApiResult.success(result);
        } catch (Throwable e) {
            log.error("--BIReportFetchApiPlugin--error\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            // Business exceptions return their own message. Other throwables return the same cause
            // summary that was just logged, built with the limit argument 30.
            if (e instanceof KDBizException) {
                return ApiResult.fail(e.getMessage());
            }
            return ApiResult.fail(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

}
