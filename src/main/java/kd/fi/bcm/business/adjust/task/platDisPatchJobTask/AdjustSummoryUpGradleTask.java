/*
 * An empty class: it declares no fields, constructors or methods.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

public class AdjustSummoryUpGradleTask {
}
