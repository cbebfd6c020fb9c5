package kd.fi.bcm.business.invest.changecase;

import java.util.HashSet;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;


public class InvChangeCaseService {

    public InvChangeCaseService(long modelId) {
        // modelId
    }

    public StringJoiner enableCheck(HashSet<DynamicObject> hashSet) {
        // PENDING formplugin/invest/changecase/InvChangeDataCaseSettingPlugin.java:1729; formplugin/invest/changecase/InvChangeDataCaseSettingListPlugin.java:371
        return null;
    }

}
