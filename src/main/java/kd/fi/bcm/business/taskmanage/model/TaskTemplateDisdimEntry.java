package kd.fi.bcm.business.taskmanage.model;


public class TaskTemplateDisdimEntry {
    private Object disdimensionid;

    public Object getDisdimensionid() {
        return disdimensionid;
    }

}
