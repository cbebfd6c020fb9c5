/*
 * Empty base-data plugin for the task catalog edit form.
 */
package kd.fi.bcm.formplugin.task;

import kd.bos.base.AbstractBasePlugIn;

public class TaskCatalogEditPlugin extends AbstractBasePlugIn {
}
