package kd.fi.bcm.business.invest.changecase;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

public class InvChangeHandleServiceHelper {

    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] selectedKey) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:452
        return null;
    }

    /** The lock of change-case handling in a context: by model, scenario and year. */
    public static String getLockKey(ExecuteContext context) {
        return "bcm/invchangehandle/" + context.getModel().getId() + "/" + context.getScenario().getId() + "/" + context.getFy().getId();
    }

}
