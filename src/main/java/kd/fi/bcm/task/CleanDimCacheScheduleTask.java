/*
 * Scheduled task that refreshes the intercompany dimension cache for each model whose isPreLoadIC
 * config is set to 1. For every such model it updates the app cache time for the dimension key,
 * reloads the dimension cache and then removes the local member cache. It logs the start, end or
 * failure for each model.
 */
package kd.fi.bcm.task;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CleanDimCacheScheduleTask extends AbstractTask {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(Boolean.TRUE, CleanDimCacheScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //gather to configured models
        Set<String> models = getConfigModels();
        if(CollectionUtils.isNotEmpty(models)){
            models.forEach(modelNum -> {
                log.info("reloadDimensionCache task begin,model number:"+ modelNum);
                try {
                    // The key is built from the dimension's entity number, while the reload and
                    // removal below take its dimension number.
                    String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, DimEntityNumEnum.INTERCOMPANY.getEntityNum());
                    SyncCacheUtil.updateAppCacheTime(cacheKey);
                    GlobalCacheServiceHelper.reloadDimensionCache(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber(), true);
                    SyncCacheUtil.removeMemberCache(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber());
                    log.info("reloadDimensionCache task end,model number:"+ modelNum);
                }catch (Exception ex){
                    // The failure is logged and swallowed, so one model's error does not stop the
                    // remaining models from being refreshed.
                    log.error(String.format("reloadDimensionCache task fail,model number:%s,caused by:%s",modelNum, ThrowableHelper.toString(ex)));
                }
            });
        }
    }

    /**
     * Returns the model numbers of config rows whose number is isPreLoadIC and config is 1. The
     * set drops repeated models and is empty when no row matches, in which case execute does
     * nothing.
     */
    private Set<String> getConfigModels() {
        QFBuilder filter = new QFBuilder();
        filter.add("number", "=", "isPreLoadIC");
        filter.add("config", "=", "1");
        return ConfigServiceHelper.queryConfigByFilter("model.number", filter).stream().map(m -> m.getString("model.number")).collect(Collectors.toSet());
    }

}
