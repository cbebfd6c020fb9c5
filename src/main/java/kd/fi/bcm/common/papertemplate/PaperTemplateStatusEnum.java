package kd.fi.bcm.common.papertemplate;

// AUTO-SKELETON

public enum PaperTemplateStatusEnum {
    DISABLE;


    public Object getStatusValue() {
        return null;
    }
}
