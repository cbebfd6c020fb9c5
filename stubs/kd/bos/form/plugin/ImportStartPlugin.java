// Stand-in for the host platform: plug-in of the import start page (file, import type, match fields).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    public ImportStartPlugin() {
    }

    /** The start page's buttons and its upload control (a subclass that registers its own replaces these). */
    @Override
    public void initialize() {
        addClickListeners("btnok", "btnpreview");
        kd.bos.form.control.Control upload = getControl("btnupload");
        if (upload instanceof kd.bos.form.control.Image) {
            ((kd.bos.form.control.Image) upload).addUploadListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (getModel().getValue("importtype") == null) {
            getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.NEW.getType());
        }
    }

    /** The first file uploaded becomes the file of the import: its name and its path in the file service. */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            getModel().setValue("filepath", url);
        }
    }
}
