package kd.fi.bcm.business.taskmanage.helper;

public class TaskPermHelper {
    public static Object getDisMemberPerm(Long taskTemplateId) {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:515; formplugin/AppHome/TaskProgressPlugin.java:283
        return null;
    }

}
