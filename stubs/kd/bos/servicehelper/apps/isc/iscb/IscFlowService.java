// Stand-in for another app of the host platform, the integration service cloud (isc/iscb): a service flow is one entered
// on the plain page isc_service_flow; starting it keeps a run (isc_service_flow_run) that completes at once, its outputs
// what it was given (the stand-in runs no flow steps: those drive other systems).
package kd.bos.servicehelper.apps.isc.iscb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscFlowService {

    /** Starts the flow of the number with the inputs; the run's id. A number no flow has is refused. */
    public Long start(String flowNumber, List<Object> inputs) {
        if (!QueryServiceHelper.exists("isc_service_flow", new QFilter("number", "=", flowNumber).toArray())) {
            throw new KDBizException("No service flow " + flowNumber + ".");
        }
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("isc_service_flow_run");
        run.set("flow", flowNumber);
        run.set("inputs", JSON.toJSONString(inputs));
        run.set("outputs", JSON.toJSONString(inputs));
        run.set("state", "Complete");
        SaveServiceHelper.save(new DynamicObject[] {run});
        return run.getLong("id");
    }

    /** The run's state and outputs. */
    public Map<String, Object> getState(Long runId) {
        DynamicObject run = QueryServiceHelper.queryOne("isc_service_flow_run", "state,outputs", new QFilter("id", "=", runId).toArray());
        Map<String, Object> state = new HashMap<>(4);
        state.put("state", run == null ? "Failed" : run.getString("state"));
        state.put("outputs", run == null ? null : JSON.parseArray(run.getString("outputs")));
        return state;
    }
}
