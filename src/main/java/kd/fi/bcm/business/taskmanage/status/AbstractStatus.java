package kd.fi.bcm.business.taskmanage.status;


public abstract class AbstractStatus {

    public static OperateStatus getInstance(StatusContext ctx) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:220; formplugin/taskmanage/helper/TaskOperateHelper.java:352
        return null;
    }

}
