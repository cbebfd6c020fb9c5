package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/** One value of a multi-base-data field of a task template (a filter dimension or a scenario). */
public class TaskTemplateFilterdim implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long basedataid;

    public TaskTemplateFilterdim(Long basedataid) {
        this.basedataid = basedataid;
    }

    public Long getBasedataid() {
        return basedataid;
    }
}
