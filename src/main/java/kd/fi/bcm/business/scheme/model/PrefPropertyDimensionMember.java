/*
 * Adds a common-field text, read through its getter, to a dimension member.
 */
package kd.fi.bcm.business.scheme.model;

public class PrefPropertyDimensionMember extends AbstractDimensionMember {
    private CharSequence commonField;

    public CharSequence getCommonField() {
        return commonField;
    }
}
