package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.enums.CacheTypeEnum;

public class MQMessagePublisherServiceHelper {

    public static void publishClearAllCacheByType(CacheTypeEnum arg0) {
        // TODO behaviour
    }

    public static void publishClearDimMemberCache(String arg0, String arg1) {
        // TODO behaviour
    }
}
