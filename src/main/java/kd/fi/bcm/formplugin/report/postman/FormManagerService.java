/*
 * Declares an empty service class with no fields or methods.
 */
package kd.fi.bcm.formplugin.report.postman;

public class FormManagerService {
}
