// Stand-in for the host platform: the data status of base data (temporarily saved, submitted, checked).
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"), Submitted("B"), Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
