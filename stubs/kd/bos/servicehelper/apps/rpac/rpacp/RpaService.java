// Stand-in for another app (the RPA robot console, cloud "rpac", app "rpacp"): its processes, robots and tasks are rows a user
// enters on their plain pages (rpacp_process: number = process code, name, params = the parameter names it declares, comma
// separated; rpacp_robot: name = agent name, process). A task added is kept as an rpacp_task row (process code, robot, parameter
// values); the robot's own work, driving another system, is not here.
package kd.bos.servicehelper.apps.rpac.rpacp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class RpaService {

    /** The processes the user may start: id, procCode, procName. */
    public List<Map<String, Object>> getProcessList(String userId, Object category) {
        List<Map<String, Object>> processes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rpacp_process", "id,number,name", null, "number")) {
            Map<String, Object> process = new LinkedHashMap<>();
            process.put("id", row.getString("id"));
            process.put("procCode", row.getString("number"));
            process.put("procName", row.getString("name"));
            processes.add(process);
        }
        return processes;
    }

    /** The robots that run the process of that id: id, agentName. */
    public List<Map<String, Object>> getRobotList(String processId) {
        List<Map<String, Object>> robots = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rpacp_robot", "id,name", new QFilter("process", "=", Long.valueOf(processId)).toArray(), "id")) {
            Map<String, Object> robot = new LinkedHashMap<>();
            robot.put("id", row.getLong("id"));
            robot.put("agentName", row.getString("name"));
            robots.add(robot);
        }
        return robots;
    }

    /** The parameters the process of that code declares (Name, an empty Value); an unknown process is refused. */
    public List<Map<String, String>> getProcessParms(String procCode, Object version) {
        List<Map<String, String>> params = new ArrayList<>();
        String declared = process(procCode).getString("params");
        for (String name : declared == null ? new String[0] : declared.split(",")) {
            if (!name.trim().isEmpty()) {
                Map<String, String> param = new LinkedHashMap<>();
                param.put("Name", name.trim());
                param.put("Value", "");
                params.add(param);
            }
        }
        return params;
    }

    /** Hands the process to the robot (deptall: any robot of the process) with the parameter values given; the task's id. */
    public String addTask(String procCode, String robot, Object schedule, List<Map<String, String>> params) {
        process(procCode);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("rpacp_task");
        task.set("proccode", procCode);
        task.set("robot", robot);
        task.set("params", JSON.toJSONString(params));
        SaveServiceHelper.save(new DynamicObject[] { task });
        return task.getPkValue().toString();
    }

    /** The address of the task's log page; an unknown task is refused. */
    public String getTaskLogUrl(String taskId) {
        if (!QueryServiceHelper.exists("rpacp_task", new QFilter("id", "=", Long.valueOf(taskId)).toArray())) {
            throw new IllegalArgumentException("RPA task " + taskId + " does not exist.");
        }
        return UrlService.getDomainContextUrl() + "/index.html?formId=rpacp_task&pkId=" + taskId;
    }

    private static DynamicObject process(String procCode) {
        DynamicObject process = QueryServiceHelper.queryOne("rpacp_process", "id,params", new QFilter("number", "=", procCode).toArray());
        if (process == null) {
            throw new IllegalArgumentException("RPA process " + procCode + " does not exist.");
        }
        return process;
    }
}
