package kd.fi.bcm.business.task;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MyTaskServiceHelper {

    public static DynamicObject[] getTaskByUser4Union(String text, Object value, String[] strings, String text2, String text3) {
        // Missing: no entity read by this repo records which tasks (bcm_taskconfig) are assigned to a user.
        return new DynamicObject[0];
    }

    /** The fields of a task parameter row (bcm_taskparam) with the numbers of its members. */
    public static String getTaskParamSelector() {
        return "id,taskcatalog,model,year,period,scenario,currency,year.number,period.number,scenario.number,currency.number";
    }

    /** The fields of a task parameter row with the names of its members. */
    public static String getTaskParamNameSelector() {
        return "id,taskcatalog,year.name,period.name,scenario.name,currency.name";
    }

    public static DynamicObjectCollection getTaskByUser(String text, Object value, String[] strings, String text2, String text3) {
        // Missing: no entity read by this repo records which tasks (bcm_taskconfig) are assigned to a user.
        return new DynamicObjectCollection();
    }

    public static List<DynamicObject> getDoneTaskNum(String userId, String[] strings) {
        // Missing: the user-to-task assignment (and the meaning of the type codes passed) is not stored in this repo.
        return new java.util.ArrayList<>(0);
    }

    public static List<DynamicObject> getALLTaskNum(String userId, String[] strings) {
        // Missing: the user-to-task assignment (and the meaning of the type codes passed) is not stored in this repo.
        return new java.util.ArrayList<>(0);
    }

    public static List<DynamicObject> getPendingTaskNum(String userId, String[] strings) {
        // Missing: the user-to-task assignment (and the meaning of the type codes passed) is not stored in this repo.
        return new java.util.ArrayList<>(0);
    }

    /** The fields of a task parameter row with id, number and name of each member. */
    public static String getTaskParamAllSelector() {
        return "id,taskcatalog,taskcatalog.id,model,model.id,year.id,year.number,year.name,period.id,period.number,period.name,"
                + "scenario.id,scenario.number,scenario.name,currency.id,currency.number,currency.name";
    }

    /** The fields of a task row (bcm_taskconfig) the task tree uses. */
    public static String getTaskSelectFields() {
        return "id,number,name,tasktype,taskcatalog,taskcatalog.id,level,kseq,isleaf,starttime,endtime,warningbegintime";
    }

    public static List<Long> getTaskCataLogByUserAndApplication(String userId, ApplicationTypeEnum app) {
        // Missing: the user-to-task-catalog assignment per application is not stored in this repo.
        return new java.util.ArrayList<>(0);
    }

}
