package kd.fi.bcm.business.task;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.TaskStatusEnum;

/**
 * The tasks of a user: a task catalog is assigned to users and user groups by its distribution
 * (bcm_userdistribute: taskcatalog, rows userdisentry with etype bos_user or bos_usergroup and eusers),
 * and the user's tasks are the task configurations (bcm_taskconfig) of the catalogs assigned to the
 * user or to one of the user's groups.
 */
public class MyTaskServiceHelper {

    /** The fields of a task status row (bcm_taskstatus) that the task tree reads, under the names it reads. */
    private static final String TASK_STATUS_FIELDS = "id,model,entity,entity.name,template,template.number tempnum,"
            + "template.name tempName,reporttask,reporttask.taskcatalog.id,currency,currency.id,currency.number,"
            + "fy.name fyname,period.name periodname,scenario.name scenarioname,taskstatus,reportstatus,modifier,modifytime";

    /** The user's tasks of the task types (and of the model, when one is given), loaded with their entries. */
    public static DynamicObject[] getTaskByUser4Union(String userId, Object modelId, String[] taskTypes, String selectFields, String orderBy) {
        QFilter[] filters = taskFilters(userId, modelId, taskTypes);
        if (filters == null) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("bcm_taskconfig", selectFields, filters, orderBy);
    }

    /** The fields of a task parameter row (bcm_taskparam) with the numbers of its members. */
    public static String getTaskParamSelector() {
        return "id,taskcatalog,model,year,period,scenario,currency,year.number,period.number,scenario.number,currency.number";
    }

    /** The fields of a task parameter row with the names of its members. */
    public static String getTaskParamNameSelector() {
        return "id,taskcatalog,year.name,period.name,scenario.name,currency.name";
    }

    /** The user's tasks of the task types (and of the model, when one is given), the fields asked for. */
    public static DynamicObjectCollection getTaskByUser(String userId, Object modelId, String[] taskTypes, String selectFields, String orderBy) {
        QFilter[] filters = taskFilters(userId, modelId, taskTypes);
        if (filters == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bcm_taskconfig", selectFields, filters, orderBy);
    }

    /** The completed task status rows of the user's tasks of the task types. */
    public static List<DynamicObject> getDoneTaskNum(String userId, String[] taskTypes) {
        return taskStatusRows(userId, taskTypes, new QFilter("taskstatus", "=", TaskStatusEnum.COMPLETE.index));
    }

    /** All task status rows of the user's tasks of the task types. */
    public static List<DynamicObject> getALLTaskNum(String userId, String[] taskTypes) {
        return taskStatusRows(userId, taskTypes, null);
    }

    /** The task status rows not completed yet of the user's tasks of the task types. */
    public static List<DynamicObject> getPendingTaskNum(String userId, String[] taskTypes) {
        return taskStatusRows(userId, taskTypes, new QFilter("taskstatus", "!=", TaskStatusEnum.COMPLETE.index));
    }

    private static List<DynamicObject> taskStatusRows(String userId, String[] taskTypes, QFilter statusFilter) {
        Set<Long> catalogs = catalogsOfUser(userId);
        if (catalogs.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("reporttask.taskcatalog", "in", catalogs));
        filters.add(new QFilter("reporttask.tasktype", "in", Arrays.asList(taskTypes)));
        if (statusFilter != null) {
            filters.add(statusFilter);
        }
        return new ArrayList<>(QueryServiceHelper.query("bcm_taskstatus", TASK_STATUS_FIELDS, filters.toArray(new QFilter[0])));
    }

    /** Null when no catalog is assigned to the user. */
    private static QFilter[] taskFilters(String userId, Object modelId, String[] taskTypes) {
        Set<Long> catalogs = catalogsOfUser(userId);
        if (catalogs.isEmpty()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taskcatalog", "in", catalogs));
        filters.add(new QFilter("tasktype", "in", Arrays.asList(taskTypes)));
        if (modelId != null) {
            filters.add(new QFilter("taskcatalog.model", "=", Long.valueOf(modelId.toString())));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The ids of the catalogs whose distribution names the user or one of the user's groups. */
    private static Set<Long> catalogsOfUser(String userId) {
        Set<Long> catalogs = new LinkedHashSet<>(16);
        if (userId == null || userId.isEmpty()) {
            return catalogs;
        }
        long user = Long.parseLong(userId);
        Set<Long> groups = UserDistributeServiceHelper.queryAllGroupByUserId(user);
        for (DynamicObject row : QueryServiceHelper.query("bcm_userdistribute",
                "taskcatalog,userdisentry.etype etype,userdisentry.eusers eusers", new QFilter[0])) {
            String type = row.getString("etype");
            long member = row.getLong("eusers");
            if ("bos_user".equals(type) && member == user || "bos_usergroup".equals(type) && groups.contains(member)) {
                catalogs.add(row.getLong("taskcatalog"));
            }
        }
        return catalogs;
    }

    /** The fields of a task parameter row with id, number and name of each member. */
    public static String getTaskParamAllSelector() {
        return "id,taskcatalog,taskcatalog.id,model,model.id,year.id,year.number,year.name,period.id,period.number,period.name,"
                + "scenario.id,scenario.number,scenario.name,currency.id,currency.number,currency.name";
    }

    /** The fields of a task row (bcm_taskconfig) the task tree uses. */
    public static String getTaskSelectFields() {
        return "id,number,name,tasktype,parent,taskcatalog,taskcatalog.id,level,kseq,isleaf,starttime,endtime,warningbegintime";
    }

    /** The catalogs assigned to the user, of the models of the application (of all models without one), by number. */
    public static List<Long> getTaskCataLogByUserAndApplication(String userId, ApplicationTypeEnum app) {
        Set<Long> catalogs = catalogsOfUser(userId);
        List<Long> result = new ArrayList<>(catalogs.size());
        if (catalogs.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", catalogs));
        if (app != null) {
            filters.add(new QFilter("model.reporttype", "=", app.getOIndex()));
        }
        for (DynamicObject catalog : QueryServiceHelper.query("bcm_taskcatalog", "id", filters.toArray(new QFilter[0]), "number")) {
            result.add(catalog.getLong("id"));
        }
        return result;
    }

}
