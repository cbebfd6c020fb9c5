package kd.fi.bcm.business.taskmanage.model;


public class TaskTemplateActTplEntry {
    private int seq;
    private Long templateid;
    private String templatenumber;
    private Boolean isCycletable;
    private boolean cycletable;

    public TaskTemplateActTplEntry(Object value) {
        // value
    }

    public void setSeq(int index) {
        this.seq = index;
    }

    public void setTemplateid(Long value) {
        this.templateid = value;
    }

    public void setTemplatenumber(String text) {
        this.templatenumber = text;
    }

    public void setIsCycletable(Boolean value) {
        this.isCycletable = value;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public boolean isCycletable() {
        return cycletable;
    }

    public String getTemplatenumber() {
        return templatenumber;
    }

}
