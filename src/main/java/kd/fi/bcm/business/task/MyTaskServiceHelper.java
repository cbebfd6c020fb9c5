package kd.fi.bcm.business.task;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MyTaskServiceHelper {

    public static DynamicObject[] getTaskByUser4Union(String text, Object value, String[] strings, String text2, String text3) {
        // PENDING formplugin/task/MyTaskTreeUtil.java:483; formplugin/task/AbstractMyTaskListPlugin.java:169
        return null;
    }

    public static Object getTaskParamSelector() {
        // PENDING formplugin/task/TaskParamEdit.java:71; formplugin/task/TaskCatalogAllEditPlugin.java:237
        return null;
    }

    public static Object getTaskParamNameSelector() {
        // PENDING formplugin/task/TaskParamEdit.java:134; formplugin/report/MultiTabReportProcess4TaskPlugin.java:794
        return null;
    }

    public static DynamicObjectCollection getTaskByUser(String text, Object value, String[] strings, String text2, String text3) {
        // PENDING formplugin/task/AbstractMyTaskListPlugin.java:192; formplugin/task/AbstractMyTaskListPlugin.java:224
        return null;
    }

    public static List<DynamicObject> getDoneTaskNum(String userId, String[] strings) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:636
        return null;
    }

    public static List<DynamicObject> getALLTaskNum(String userId, String[] strings) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:638
        return null;
    }

    public static List<DynamicObject> getPendingTaskNum(String userId, String[] strings) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:640
        return null;
    }

    public static Object getTaskParamAllSelector() {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:676; formplugin/tree/task/TaskTreeBulider.java:792
        return null;
    }

    public static Object getTaskSelectFields() {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:716; formplugin/tree/task/TaskTreeBulider.java:795
        return null;
    }

    public static List<Long> getTaskCataLogByUserAndApplication(String userId, ApplicationTypeEnum app) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:84
        return null;
    }

}
