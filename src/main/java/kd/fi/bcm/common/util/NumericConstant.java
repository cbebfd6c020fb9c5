package kd.fi.bcm.common.util;

/**
 * Numbers used as batch sizes.
 */
public class NumericConstant {

    public static final Integer FIFTY = 50;
    public static final Integer TEN_THOUSAND = 10000;

    private NumericConstant() {
    }
}
