package kd.fi.bcm.business.invest.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class InvRelationSetHelper {

    public static Object consumeBy(Long value, Object value2) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:190
        return null;
    }

    public static void doSave(long id, Object value) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:338
    }

    public static DynamicObject saveParamData(long id, Boolean value, Boolean value2, Boolean value3, Boolean value4, Boolean value5, Boolean value6, Boolean value7, Boolean value8) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:339
        return null;
    }

}
