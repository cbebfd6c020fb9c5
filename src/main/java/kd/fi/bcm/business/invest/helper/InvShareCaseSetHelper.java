package kd.fi.bcm.business.invest.helper;

import java.util.HashSet;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.List;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;

public class InvShareCaseSetHelper {

    public static List<InvShareCaseSet> queryBy(long modelId) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:149
        return null;
    }

    public static void saveBatch(DynamicObjectCollection setting, long modelId) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:397
    }

    public static Map<Long, Long> findShareCaseByOrg(long modelId, long id, HashSet<Long> hashSet) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:3939
        return null;
    }

}
