package kd.fi.bcm.business.mq.consumer;

public class MQMessagePublisherServiceHelper {

    public static void publishClearAllCacheByType(Object arg0) {
        // TODO behaviour
    }

    public static void publishClearDimMemberCache(String arg0, String arg1) {
        // TODO behaviour
    }
}
