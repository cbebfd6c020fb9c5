/*
 * Three kinds of cache, as plain constants with no codes or names.
 */
package kd.fi.bcm.common.enums;

public enum CacheTypeEnum {
    CommonCache,
    PermCache,
    DimensionCache;

}
