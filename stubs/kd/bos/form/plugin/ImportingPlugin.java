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

    /**
     * The import runs as the page opens: its plug-in (the page's ImportPlugin, else the standard one) reads the file,
     * then imports the bills read, on this page's import context.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        kd.bos.form.FormShowParameter params = getView().getFormShowParameter();
        if (params.getCustomParam("Url") == null) {
            return;
        }
        kd.bos.form.plugin.impt.ImportContext ctx = new kd.bos.form.plugin.impt.ImportContext(getView(), null,
                params.getServiceAppId(), null, (String) params.getCustomParam("ListName"),
                (String) params.getCustomParam("BillFormId"), "save", (String) params.getCustomParam("Url"))
                .addOption("importtype", params.getCustomParam("Type"))
                .addOption("plugin", params.getCustomParam("ImportPlugin"));
        kd.bos.form.plugin.impt.ImportConfig config = new kd.bos.form.plugin.impt.ImportConfig(getView(), ctx);
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        new kd.bos.form.plugin.impt.ImportDataTask(rc, config, "resolveExcel").run();
        new kd.bos.form.plugin.impt.ImportDataTask(rc, config, "importData").run();
        for (kd.bos.entity.plugin.ImportLogger logger : ctx.getUrlLoggers().values()) {
            // the page's result: rows read and failed, and the messages of each failed row
            getView().showMessage(logger.getTotal() + " read, " + logger.getFailed() + " failed" + (logger.getLogCache().isEmpty() ? "" : ": " + logger.getLogCache()));
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
    }
}
