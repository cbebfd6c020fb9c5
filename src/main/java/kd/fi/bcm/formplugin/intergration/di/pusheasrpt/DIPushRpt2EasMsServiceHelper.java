/*
 * Turns a parameter map into report rows. It builds a DIPushRpt2EasContext, whose constructor
 * resolves and validates every input, and hands it to DIPushRpt2EasService for execution.
 */
package kd.fi.bcm.formplugin.intergration.di.pusheasrpt;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DIPushRpt2EasMsServiceHelper {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIPushRpt2EasMsServiceHelper.class);
    
    public List<Map<String,Object>> query(Map<String,Object> param) {
        log.startWatch();
        try{
            // 初始化上下文
            DIPushRpt2EasContext ctx = new DIPushRpt2EasContext(param);
            // 执行
            List<Map<String,Object>> table = new DIPushRpt2EasService().execute(ctx);
            // The result table is logged only in debug mode.
            if (DebugServiceHelper.isDebugModel()) {
                log.info("--DIPushRpt2EasMsServiceHelper--" + table);
            }
            return table;
        }catch(Throwable e){
            log.error("--DIPushRpt2EasMsServiceHelper--error\n", e);
            // Any failure, runtime errors included, is logged with its stack trace and rethrown as
            // a KDBizException whose message is built from the cause chain.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,50));
        }
    }
}
