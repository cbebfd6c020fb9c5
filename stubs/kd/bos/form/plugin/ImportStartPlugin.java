// Stand-in for the host platform: plug-in of the import start page (file, import type, match fields).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    public ImportStartPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btnpreview");
    }

    @Override
    public void afterBindData(EventObject e) {
        if (getModel().getValue("importtype") == null) {
            getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.NEW.getType());
        }
    }
}
