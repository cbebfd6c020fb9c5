/*
 * Keeps a progress bar on screen while a report loads and closes the page once "rpt_pub" appears
 * in the app cache. The bar starts at 50 percent. Each progress callback checks the cache key:
 * when it is present, the key is removed and the view closes; otherwise the bar stays at 50 with a
 * waiting message.
 */
package kd.fi.bcm.formplugin.AppHome;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * @Description 报表加载页面
 */
public class ReportLoadingPlugin extends AbstractFormPlugin implements ProgresssListener {

    private ProgressBar progressBar;

    @Override
    public void initialize() {
        super.initialize();
        // The listener must be registered before start so that onProgress calls reach this plugin.
        progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        progressBar.start();
        progressBar.setPercent(50);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // Completion text and 99 percent are set first, then overwritten in the else branch when
        // the key is still absent.
        e.setText(ResManager.loadKDString("已完成", "ReportLoadingPlugin_0", "fi-bcm-formplugin"));
        e.setProgress(99);
        if (AppCacheServiceHelper.get("rpt_pub", String.class) != null) {
            // Removing the key means a later loading page starts out waiting instead of closing at
            // once.
            AppCacheServiceHelper.remove("rpt_pub");
            this.getView().close();
        } else {
            e.setText(ResManager.loadKDString("创建中，请稍候。", "ReportLoadingPlugin_1", "fi-bcm-formplugin"));
            e.setProgress(50);
        }
    }

}
