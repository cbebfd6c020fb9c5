/*
 * Declares an empty public class with no fields or methods.
 */
package kd.fi.bcm.formplugin.dimension;

public class IsBasePlugin {
}
