/*
 * Form plugin with no behavior beyond its AbstractBaseFormPlugin parent.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class NoFinancialEdit extends AbstractBaseFormPlugin {
}
