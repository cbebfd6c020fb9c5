package kd.fi.bcm.common.papertemplate;

/** The status of a paper template, as its "status" field stores it. */
public enum PaperTemplateStatusEnum {
    DISABLE("0");

    private final String statusValue;

    PaperTemplateStatusEnum(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getStatusValue() {
        return statusValue;
    }
}
