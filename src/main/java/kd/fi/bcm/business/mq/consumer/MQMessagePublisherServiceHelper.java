package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.enums.CacheTypeEnum;

public class MQMessagePublisherServiceHelper {

    public static void publishClearAllCacheByType(CacheTypeEnum cacheType) {
        // One process holds all caches here, so "publishing" clears them in place: every key of the kind.
        if (cacheType == CacheTypeEnum.DimensionCache) {
            kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey("");
        } else if (cacheType == CacheTypeEnum.CommonCache) {
            kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("");
        } else if (cacheType == CacheTypeEnum.PermCache) {
            kd.fi.bcm.business.serviceHelper.MemberPermHelper.clearPermCache(cacheType, permCacheKeys());
        }
    }

    /** The keys of the member-permission cache ("bcm_memberperm_" + dimension id) of every dimension. */
    private static java.util.Set<String> permCacheKeys() {
        java.util.Set<String> keys = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "id", new kd.bos.orm.query.QFilter[0])) {
            keys.add("bcm_memberperm_" + dim.getLong("id"));
        }
        return keys;
    }

    public static void publishClearDimMemberCache(String modelNum, String propertyValueEntityName) {
        // Forgets the cached members of the model (modelNum number) in this process; propertyValueEntityName names the changed member entity.
        String prefix = modelNum + "_";
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(prefix);
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(prefix);
    }
}
