/*
 * Plain markers for a spread selection's position; the constants carry no data.
 */
package kd.fi.bcm.common.enums;

public enum SpreadSelectTypeEnum {
    LEFT_BOTTOM,
    RIGHT_TOP,
    OTHER;

}
