/*
 * Deprecated upload-listener form plugin that declares no members of its own.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import kd.bos.form.control.events.UploadListener;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

@Deprecated
public class LinkageMappingImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
}
