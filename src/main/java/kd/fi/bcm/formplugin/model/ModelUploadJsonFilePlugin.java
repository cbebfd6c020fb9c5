/*
 * Declares a form plugin type that also acts as an upload listener.
 */
package kd.fi.bcm.formplugin.model;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ModelUploadJsonFilePlugin extends AbstractFormPlugin  implements UploadListener {


}
