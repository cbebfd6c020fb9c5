// Stand-in for the host platform: the schedule form (sch_schedule): a plan's timing saved with the job its opener asks for.
package kd.bos.schedule.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A new schedule takes its name from the opener's parameters (schedulename); the user sets its plan (a cron text),
 * and the save makes the job (sch_job: task class taskclassname, parameters paramjsonstr, run by executor) the first
 * time, saves the schedule and gives it back to the opener. The launcher's {@code task schedule <id|number>} runs it.
 */
public class ScheduleEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject schedule = getModel().getDataEntity();
        schedule.set("number", getFormCustomParam("tasknumber"));
        schedule.set("name", getFormCustomParam("schedulename"));
        schedule.set("status", "1");
        schedule.set("starttime", new Date());
        // chosen: a new schedule runs for a year unless its end time is set
        schedule.set("endtime", new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        schedule.set("repeatmode", "def");
        schedule.set("cyclenum", 1);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        DynamicObject schedule = getModel().getDataEntity();
        if (schedule.get("id") == null || "".equals(schedule.get("id").toString()) || "0".equals(schedule.get("id").toString())) {
            schedule.set("id", Uuid16.create().toString());
        }
        schedule.set("txtdesc", "cron " + schedule.getString("plan"));
        if (schedule.get("job") == null) {
            schedule.set("job", newJob());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity());
            getView().close();
        }
    }

    private DynamicObject newJob() {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("id", Uuid16.create().toString());
        job.set("number", getFormCustomParam("tasknumber"));
        job.set("name", getFormCustomParam("taskname"));
        job.set("jobtype", "BIZ");
        job.set("classname", getFormCustomParam("taskclassname"));
        job.set("taskclassname", getFormCustomParam("taskdefineid"));
        job.set("appid", getFormCustomParam("taskappnumber"));
        job.set("status", 1);
        Object executor = getFormCustomParam("executor");
        job.set("runbyuser", executor == null ? RequestContext.get().getUserId() : executor);
        String params = getFormCustomParam("paramjsonstr");
        job.set("params", params);
        if (params != null) {
            DynamicObjectCollection rows = job.getDynamicObjectCollection("entryentity");
            for (Map.Entry<String, Object> param : JSON.parseObject(params).entrySet()) {
                DynamicObject row = rows.addNew();
                row.set("paramname", param.getKey());
                row.set("paramvalue", String.valueOf(param.getValue()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { job });
        return job;
    }
}
