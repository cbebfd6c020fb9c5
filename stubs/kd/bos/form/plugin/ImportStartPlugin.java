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

    /**
     * OK imports the uploaded file: the importing page (bos_importing) opens from this page's parent
     * and close callback, with the form, the file and the first enabled import plug-in of the page's "plugins".
     */
    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((kd.bos.form.control.Control) evt.getSource()).getKey()) || getModel().getValue("filepath") == null) {
            return;
        }
        kd.bos.form.FormShowParameter start = getView().getFormShowParameter();
        kd.bos.form.FormShowParameter importing = new kd.bos.form.FormShowParameter();
        importing.setFormId("bos_importing");
        importing.getOpenStyle().setShowType(kd.bos.form.ShowType.InCurrentForm);
        importing.setCustomParam("BillFormId", start.getCustomParam("BillFormId"));
        importing.setCustomParam("ListName", start.getCustomParam("ListName"));
        importing.setCustomParam("Type", getModel().getValue("importtype"));
        importing.setCustomParam("Url", getModel().getValue("filepath"));
        Object plugins = start.getCustomParam("plugins");
        if (plugins instanceof java.util.List) {
            for (Object plugin : (java.util.List<?>) plugins) {
                if (Boolean.TRUE.equals(((java.util.Map<?, ?>) plugin).get("Enabled"))) {
                    importing.setCustomParam("ImportPlugin", ((java.util.Map<?, ?>) plugin).get("ClassName"));
                    break;
                }
            }
        }
        importing.setCloseCallBack(start.getCloseCallBack());
        getView().getParentView().showForm(importing);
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
