/*
 * Empty form plugin that declares itself an upload listener but defines no members.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ImportDimensionPlugin extends AbstractFormPlugin implements UploadListener {

}
