package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.enums.CacheTypeEnum;

public class MQMessagePublisherServiceHelper {

    public static void publishClearAllCacheByType(CacheTypeEnum arg0) {
        // One process holds all caches here, so "publishing" clears them in place: every key of the kind.
        if (arg0 == CacheTypeEnum.DimensionCache) {
            kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey("");
        } else if (arg0 == CacheTypeEnum.CommonCache) {
            kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("");
        } else if (arg0 == CacheTypeEnum.PermCache) {
            kd.fi.bcm.business.serviceHelper.MemberPermHelper.clearPermCache(arg0, permCacheKeys());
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

    public static void publishClearDimMemberCache(String arg0, String arg1) {
        // Forgets the cached members of the model (arg0 number) in this process; arg1 names the changed member entity.
        String prefix = arg0 + "_";
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(prefix);
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(prefix);
    }
}
