package kd.fi.bcm.business.taskmanage.helper;

import java.util.Set;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

public class TaskPermHelper {
    public static Object getDisMemberPerm(Long taskTemplateId) {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:515; formplugin/AppHome/TaskProgressPlugin.java:283
        return null;
    }

    public static Object getPerm(Long value, String text, DataTypeEnum[] dataTypeEnums) {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:212
        return null;
    }

    public static Set<Long> getPerm(long id, String text, DataTypeEnum[] dataTypeEnums) {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:435
        return null;
    }

}
