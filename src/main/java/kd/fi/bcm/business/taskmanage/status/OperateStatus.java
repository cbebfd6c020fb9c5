package kd.fi.bcm.business.taskmanage.status;


public class OperateStatus {

    public String show() {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:221
        return null;
    }

}
