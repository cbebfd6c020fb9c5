package kd.fi.bcm.common.papertemplate;

public enum PaperTemplateStatusEnum {
    ;
}
