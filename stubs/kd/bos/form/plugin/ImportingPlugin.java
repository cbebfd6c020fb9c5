// Stand-in for the host platform: plug-in of the page that shows an import running.
package kd.bos.form.plugin;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    public ImportingPlugin() {
    }

    @Override
    public void onProgress(ProgressEvent evt) {
    }
}
