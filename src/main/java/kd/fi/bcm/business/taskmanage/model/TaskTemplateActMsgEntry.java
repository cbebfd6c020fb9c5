package kd.fi.bcm.business.taskmanage.model;


public class TaskTemplateActMsgEntry {
    private Object usertype;
    private Object user;

    public TaskTemplateActMsgEntry(Object value) {
        // value
    }

    public Object getUsertype() {
        return usertype;
    }

    public Object getUser() {
        return user;
    }

    public void setUser(long id) {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:743
    }

    public void setUser(Object user) {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:994
    }

}
