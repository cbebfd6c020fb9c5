/*
 * Gives a guide menu form its custom-setting flag: bcm_analytics has "1", and every other form has
 * "0".
 */
package kd.fi.bcm.common.enums;

public enum GuideCustomSetEmum {
    ANALYTICS("bcm_analytics", "1"),
    DEFAULT("default", "0");

    public final String formNumber;
    public final String customsetting;

    GuideCustomSetEmum(String formNumber, String customsetting) {
        this.formNumber = formNumber;
        this.customsetting = customsetting;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getCustomsetting() {
        return customsetting;
    }

    /** The custom setting of a guide menu form; forms without one get "0". */
    public static String getCustomsettingByFormNumber(String formNumber) {
        // Exact match on the form number; "default" and null also reach the fallback and give "0",
        // the same as an unlisted form.
        for (GuideCustomSetEmum e : values()) {
            if (e.formNumber.equals(formNumber)) {
                return e.customsetting;
            }
        }
        return DEFAULT.customsetting;
    }
}
