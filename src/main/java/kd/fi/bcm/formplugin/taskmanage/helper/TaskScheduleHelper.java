/*
 * Creates, updates and deletes one-shot platform schedules that run TaskRecordTask for a task
 * record, first at its begin time and then at its end time. createSchedule builds a schedule
 * number and a job number from the record id. If a schedule with that number already exists, it
 * returns its id. Otherwise it saves a job, whose parameters carry the record id and an operate
 * flag, and then a schedule whose cron plan is the first firing time. When the job fires,
 * taskRecordJobRun passes the record on to TaskRecordServiceHelper. After a begin run it switches
 * the flag to end and moves the plan to the end time. updateTaskRecordEndTime re-syncs schedules
 * already switched to end, and each change is reported to ScheduleManager.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.formplugin.SavePlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.task.TaskRecordTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 调度管理公共类
 * 1.创建调度信息
 * 2.设置调度参数信息
 */
public class TaskScheduleHelper {

    /**
     * Parameter keys and operate values that buildJobParamMap writes into the job and that
     * taskRecordJobRun and updateTaskRecordEndTime read back, so writer and readers must use the
     * same constants.
     */
    public static final String TaskRecordId = "taskRecordId";
    public static final String Operate = "operate";
    public static final String OperateBegin = "begin";
    public static final String OperateEnd = "end";
    public static final String EndTime = "endTime";

    public static final String DateFormat = "yyyy-MM-dd HH:mm:ss";


    /**
     * 创建记录任务调度信息，根据任务记录ID生成的编码查找已有调度计划
     * 不存在--->新增
     *
     * @param taskRecordId 任务记录表ID
     * @param recordBeginTime 开始时间
     * @param recordEndTime   运行结束时间
     * @return 调度计划Id
     */
    public static String createSchedule(Long taskRecordId, Date recordBeginTime, Date recordEndTime) {
        // With neither time there is nothing to fire, so nothing is saved and "" is returned;
        // addSchedule and deleteSchedule ignore an empty id.
        if (null == recordBeginTime && null == recordEndTime) {
            return "";
        }

        // The number depends only on the record id, so a repeated call for record 42 looks up
        // "cm_bcm_taskrecord_42_SKDP_S", finds the saved schedule and returns its id without
        // creating a second job.
        String scheduleNumber = numberFormat(taskRecordId, true);

        DynamicObject scheduleDyn = getScheduleDyn(scheduleNumber);
        if (null != scheduleDyn) {
            return (String) scheduleDyn.getPkValue();
        }

        String scheduleId = Uuid16.create().toString();
        String name = ResManager.loadKDString("任务管理实例%s", "TaskScheduleHelper_0", "fi-bcm-formplugin");
        String scheduleName = String.format(name, ResManager.loadKDString("计划","TaskScheduleHelper_1", "fi-bcm-formplugin"));

        Calendar expireTime = Calendar.getInstance();
        // Expiry is the end time, or the begin time when there is no end, plus one hour, so an end
        // at 10:00 gives an endtime of 11:00, after the last planned firing.
        expireTime.setTime((null != recordEndTime) ? recordEndTime : recordBeginTime);
        expireTime.add(Calendar.HOUR_OF_DAY, 1);

        // The first firing is the begin time when present, otherwise the end time;
        // buildJobParamMap makes the same choice for the operate flag, so an end-only record fires
        // once with "end".
        Date planTime = (null != recordBeginTime) ? recordBeginTime : recordEndTime;
        // 构建作业任务的参数
        Map<String, Object> paramMap = buildJobParamMap(taskRecordId, recordBeginTime, recordEndTime);

        String jobName = String.format(name, ResManager.loadKDString("作业","TaskScheduleHelper_2", "fi-bcm-formplugin"));
        String jobNumber = numberFormat(taskRecordId, false);
        // 保存调度作业
        DynamicObject jobDyn = saveJobInfo(jobNumber, jobName, paramMap);

        // The id is set explicitly so the value returned below is the primary key of the saved
        // schedule.
        scheduleDyn = ORM.create().newDynamicObject("sch_schedule");
        scheduleDyn.set("id", scheduleId);
        scheduleDyn.set("number", scheduleNumber);
        scheduleDyn.set("name", scheduleName);
        // 状态，0为禁用，1为启用
        scheduleDyn.set("status", "1");
        scheduleDyn.set("txthost", SavePlugin.getHostIpAddress());
        scheduleDyn.set("starttime", TimeServiceHelper.now());
        scheduleDyn.set("endtime", expireTime.getTime());
        scheduleDyn.set("repeatmode", "def");
        scheduleDyn.set("cyclenum", 1);

        // 形如 50 50 10 8 7 ? 的cron表达式，只精确到月日时分秒，不含年份
        String planTimeCron = dateToCron(planTime);
        scheduleDyn.set("plan", planTimeCron);
        scheduleDyn.set("schprincipal", RequestContext.get().getUserId());
        scheduleDyn.set("job", jobDyn.getPkValue());

        // Besides the job field, the schedule lists the job in an entryentity row keyed by the
        // job's primary key.
        DynamicObjectCollection joblist = scheduleDyn.getDynamicObjectCollection("entryentity");
        DynamicObject job = ORM.create().newDynamicObject(joblist.getDynamicObjectType());
        job.set("jobnumber", jobDyn.getPkValue());
        joblist.add(job);

        // The job was saved first, so its key exists when the schedule is saved; ScheduleManager
        // is not told here, and addSchedule does that with the returned id.
        SaveServiceHelper.save(new DynamicObject[] { scheduleDyn });
        return scheduleId;
    }

    /**
     * Values are stored as strings; for example, record 42 with a begin time gives taskRecordId
     * "42" and operate "begin", and with only an end time gives operate "end".
     */
    public static Map<String, Object> buildJobParamMap(Long taskRecordId, Date recordBeginTime, Date recordEndTime) {
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put(TaskRecordId, String.valueOf(taskRecordId));
        paramMap.put(Operate, (null != recordBeginTime) ? OperateBegin : OperateEnd);
        return paramMap;
    }

    /**
     * "SKDP" marks the schedule number and "SKDJ" the job number, so both are unique per record
     * id; a null id is formatted as "null".
     */
    private static String numberFormat(Long taskRecordId, boolean isSchedule) {
        String numberPre = "bcm_taskrecord";
        if (isSchedule) {
            return String.format("cm_%s_%s_SKDP_S", numberPre, taskRecordId);
        }
        return String.format("cm_%s_%s_SKDJ_S", numberPre ,taskRecordId);
    }

    /**
     * 保存调度任务信息
     *
     * @param jobNumber 作业编码
     * @param jobName   作业名称
     * @param paramMap  参数集合
     * @return 调度任务对象
     */
    private static DynamicObject saveJobInfo(String jobNumber, String jobName, Map<String, Object> paramMap) {
        // 后台调度任务实现类
        String classname = TaskRecordTask.class.getName();
        // The job must point to a sch_taskdefine row registered for TaskRecordTask; if none
        // exists, this throws before the job or schedule is saved.
        String taskDefineId = getTaskDefineId(classname);
        if (StringUtils.isEmpty(taskDefineId)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("调度任务类(%s)不存在。","TaskScheduleHelper_3", "fi-bcm-formplugin"), classname));
        }

        String number = jobNumber;
        DynamicObject jobInfo = ORM.create().newDynamicObject("sch_job");
        jobInfo.set("id", Uuid16.create().toString());
        jobInfo.set("name", jobName);
        // The random fallback only applies to a blank number, which numberFormat never produces
        // here.
        jobInfo.set("number", StringUtils.isNotBlank(number) ? number : "JOB" + new SecureRandom().nextDouble() * 10000);
        jobInfo.set("jobtype", "BIZ");
        jobInfo.set("classname", classname);
        jobInfo.set("taskclassname", taskDefineId);
        setJobParams(jobInfo, paramMap);
        // 0禁用，1启用
        jobInfo.set("status", 1);
        jobInfo.set("runbyuser", RequestContext.get().getUserId());

        SaveServiceHelper.save(new DynamicObject[] { jobInfo });
        return jobInfo;
    }

    /**
     * Parameters are stored twice, as JSON in "params" and as entry rows; the rows are cleared
     * first, so a repeat call replaces them rather than appending. A null or empty map leaves the
     * job unchanged, and each value must be non-null because toString is called on it.
     */
    public static void setJobParams(DynamicObject jobInfo, Map<String, Object> paramMap) {
        if (null == paramMap || paramMap.isEmpty()) {
            return;
        }
        String json = JacksonUtils.toJson(paramMap);
        jobInfo.set("params", json);

        DynamicObjectCollection entrys = jobInfo.getDynamicObjectCollection("entryentity");
        entrys.clear();
        // seq starts at 0 and follows the map's iteration order.
        int seq = 0;
        for (Map.Entry<String, Object> param : paramMap.entrySet()) {
            DynamicObject row = (DynamicObject) entrys.getDynamicObjectType().createInstance();
            row.set("paramname", param.getKey());
            row.set("paramvalue", param.getValue().toString());
            row.set("paramtype", "0");
            row.set("seq", seq++);
            entrys.add(row);
        }
    }

    /**
     * Date类型 转CRON 表达式
     *
     * @param cronDate 需要格式化的Date
     * @return 转化之后CRON表达式
     */
    public static String dateToCron(Date cronDate) {
        // Fields are second, minute, hour, day of month and month, with "?" for day of week and no
        // year field. A time at second 9, minute 5, hour 14, day 3 and zero-based month 2 gives "9
        // 5 14 3 3 ?"; MONTH gets +1 because Calendar counts months from 0. The default time zone
        // is used.
        String cronPattern = "%s %s %s %s %s ?";
        Calendar cronCal = Calendar.getInstance();
        cronCal.setTime(cronDate);
        return String.format(cronPattern, cronCal.get(Calendar.SECOND), cronCal.get(Calendar.MINUTE),
                cronCal.get(Calendar.HOUR_OF_DAY), cronCal.get(Calendar.DAY_OF_MONTH), cronCal.get(Calendar.MONTH) + 1);
    }

    /**
     * 删除调度信息及对应的作业信息<br>
     * 先清理任务信息，再删除调度计划和作业
     *
     * @param scheduleId 调度计划ID
     */
    public static void deleteSchedule(String scheduleId) {
        // A null or empty id is a no-op; otherwise it delegates to the batch overload.
        if (StringUtils.isEmpty(scheduleId)) {
            return;
        }
        Set<String> scheduleIds = new HashSet<>(1);
        scheduleIds.add(scheduleId);
        deleteSchedule(scheduleIds);
    }

    /**
     * 通过设置条件批量删除调度信息(及其job)
     *
     * @param scheduleIds 调度计划ID集合
     */
    public static void deleteSchedule(Set<String> scheduleIds) {
        if (CollectionUtils.isEmpty(scheduleIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", scheduleIds);
        // Job ids are read before the schedules are deleted, because the job reference cannot be
        // read from a deleted schedule.
        DynamicObjectCollection scheduleList = QueryServiceHelper.query("sch_schedule", "id,job.id", filter.toArray());
        Set<String> jobIds = scheduleList.stream().map(e -> e.getString("job.id")).collect(Collectors.toSet());

        // Tasks that reference the schedules go first, then the schedules, then their jobs.
        DeleteServiceHelper.delete("sch_task", new QFilter("schedule", "in", scheduleIds).toArray());
        DeleteServiceHelper.delete("sch_schedule", filter.toArray());
        DeleteServiceHelper.delete("sch_job", new QFilter("id", "in", jobIds).toArray());
        // ScheduleManager is notified only after the rows are deleted, once per schedule id and
        // once per job id.
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        scheduleIds.forEach(e -> {
            scheduleManager.afterDeleteSchedule(e);
        });
        jobIds.forEach(e -> {
            scheduleManager.afterDeleteJob(e);
        });
    }

    /**
     * Returns the id of the matching task definition, or null if there is none; saveJobInfo treats
     * null or empty as missing.
     */
    public static String getTaskDefineId(String className) {
        QFilter filter = new QFilter("classname", "=", className);
        String passWord = "id,number";
        DynamicObject dyn = QueryServiceHelper.queryOne("sch_taskdefine", passWord, filter.toArray());
        return null != dyn ? dyn.getString("id") : null;
    }

    public static DynamicObject getScheduleDyn(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Returns null when no schedule has this number, which createSchedule treats as "create a
        // new one".
        return BusinessDataServiceHelper.loadSingle("sch_schedule", "id,number,job", filter.toArray());
    }

    public static void addSchedule(String scheduleId) {
        if (StringUtils.isEmpty(scheduleId)) {
            return;
        }
        // Registers a saved schedule with ScheduleManager so it starts running.
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.afterAddSchedule(scheduleId);
    }

    /**
     * 定时任务作业调用<br>
     * 1、更新任务记录<br>
     * 2、结束操作直接返回<br>
     * 3、开始操作后将作业参数改为结束标识，存在结束时间则更新调度计划<br>
     *
     * @param map 作业传参
     */
    public static void taskRecordJobRun(Map<String, Object> map) {
        // The values are the strings written by buildJobParamMap, so taskRecordId must parse as a
        // Long.
        Long taskRecordId = Long.valueOf((String) map.get(TaskRecordId));
        String operate = (String) map.get(Operate);

        // The flag is true only for a begin run; the returned model supplies the schedule id and
        // the end time.
        TaskRecordModel recordModel = TaskRecordServiceHelper.beginRecord(taskRecordId, Objects.equals(operate, OperateBegin));
        String scheduleId = recordModel.getScheduleId();

        // An end run is the last step, so the schedule is left as it is.
        if (Objects.equals(operate, OperateEnd)) {
            return;
        }
        Date endTime = recordModel.getEndTime();

        DynamicObject scheduleDyn = BusinessDataServiceHelper.loadSingle(scheduleId, "sch_schedule", "id,job,plan");
        DynamicObject jobDyn = BusinessDataServiceHelper.loadSingle(scheduleDyn.getString("job.id"), "sch_job");

        // The plan is moved only when the record has an end time; without one, the job is still
        // saved with "end" but ScheduleManager is not notified.
        boolean updatePlan = (null != endTime);
        // 预处理为结束标识
        map.put(Operate, OperateEnd);
        setJobParams(jobDyn, map);

        // The job and plan are saved in a new transaction of their own; any failure rolls both
        // back and is rethrown as a KDBizException with an empty error code.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] { jobDyn });
                // 结束时间存在则更新调度计划
                if (updatePlan) {
                    scheduleDyn.set("plan", TaskScheduleHelper.dateToCron(endTime));
                    SaveServiceHelper.save(new DynamicObject[] { scheduleDyn });
                }
            } catch (Throwable throwable) {
                tx.markRollback();
                throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
            }
        }
        // ScheduleManager is notified only after the transaction block has closed, and only when
        // the plan changed.
        if (updatePlan) {
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.afterUpdateSchedule(scheduleId);
            scheduleManager.afterUpdateJob((String) jobDyn.getPkValue());
        }
    }

    public static void updateTaskRecordEndTime(List<String> scheduleIds, Date endTime) {
        DynamicObject[] scheduleDyns = BusinessDataServiceHelper.load("sch_schedule", "id,job,plan,endtime", new QFilter("id", "in", scheduleIds).toArray());

        List<String> jobIds = Arrays.stream(scheduleDyns).map(e -> e.getString("job.id")).collect(Collectors.toList());

        DynamicObject[] jobDyns = BusinessDataServiceHelper.load("sch_job", "id,entryentity.paramname,entryentity.paramvalue", new QFilter("id", "in", jobIds).toArray());
        Map<String, DynamicObject> jobDynsMap = Arrays.stream(jobDyns).collect(Collectors.toMap(e -> e.getString("id"), e -> e));

        // With no end time, expireTime stays at the current time, so switched schedules expire now
        // and keep their plan; an end of 10:00 gives an expiry of 11:00.
        Calendar expireTime = Calendar.getInstance();
        if (null != endTime) {
            expireTime.setTime(endTime);
            expireTime.add(Calendar.HOUR_OF_DAY, 1);
        }

        for (DynamicObject scheduleDyn : scheduleDyns) {
            DynamicObject jobDyn = jobDynsMap.get(scheduleDyn.getString("job.id"));
            DynamicObjectCollection jobParams = jobDyn.getDynamicObjectCollection("entryentity");

            // A job with no operate row counts as "" and is therefore skipped.
            DynamicObject operateParam = jobParams.stream().filter(e -> Objects.equals(Operate, e.getString("paramname"))).findFirst().orElseGet(() -> null);
            String param = (null != operateParam) ? operateParam.getString("paramvalue") : "";
            // 作业参数尚未切换为结束标识则跳过
            if (!Objects.equals(OperateEnd, param)) {
                continue;
            }
            // 同步调度计划的执行时间及过期时间
            if (null != endTime) {
                scheduleDyn.set("plan", TaskScheduleHelper.dateToCron(endTime));
            }
            scheduleDyn.set("endtime", expireTime.getTime());
        }
        // Every loaded schedule is saved, including the skipped ones, which are unchanged.
        SaveServiceHelper.save(scheduleDyns);

        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // Notifies once for each id passed in, including skipped ones and ids with no loaded
        // schedule.
        for (String scheduleId : scheduleIds) {
            scheduleManager.afterUpdateSchedule(scheduleId);
        }
    }
}
