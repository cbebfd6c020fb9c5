package kd.fi.bcm.business.invest.changecase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;

public class InvCasePageDimRunService {
    public InvCasePageDimRunService(ExecuteContext context) {
        // PENDING ctor formplugin/invest/changecase/InvCaseHandleListPlugin.java:362
    }

    public List<DynamicObject> verifyChangeCase(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> pair, Set<String> set, Object value) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:363; formplugin/invest/changecase/InvCaseHandleListPlugin.java:393
        return null;
    }

    public List<DynamicObject> getPageDimRunLogDys(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:372
        return null;
    }

    public void doExecute(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList, List<DynamicObject> allPageDimRun) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:373
    }

    public List<Long> getRecallPageDimIds(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:401
        return null;
    }

    public void doRecall(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList, List<Long> pageIds) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:403
    }

}
