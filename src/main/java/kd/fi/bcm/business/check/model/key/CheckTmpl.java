/*
 * Declares an empty class with no fields or methods.
 */
package kd.fi.bcm.business.check.model.key;

public class CheckTmpl {
}
