package kd.fi.bcm.business.taskmanage.model;


public class TaskTemplateFilterdim {
    private Long basedataid;

    public Long getBasedataid() {
        return basedataid;
    }

}
