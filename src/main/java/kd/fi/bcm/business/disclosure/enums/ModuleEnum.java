/*
 * Lists module kinds; REPORT_SECTION is its only constant, and getType reads its type string.
 */
package kd.fi.bcm.business.disclosure.enums;

public enum ModuleEnum {
    REPORT_SECTION;

    private String type;

    public String getType() {
        return type;
    }
}
