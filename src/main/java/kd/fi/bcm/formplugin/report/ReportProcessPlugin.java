/*
 * Declares an empty public class that has no fields or methods.
 */
package kd.fi.bcm.formplugin.report;

public class ReportProcessPlugin {

}
