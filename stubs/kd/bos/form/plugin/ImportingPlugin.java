// Stand-in for the host platform: plug-in of the page that shows an import running.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    public ImportingPlugin() {
    }

    /** The page's progress bar reports to this plug-in. */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progress = getControl("progressbarap");
        if (progress != null) {
            progress.addProgressListener(this);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
    }
}
