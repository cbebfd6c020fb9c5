/*
 * Shows a progress bar for a background task that reports its progress through the parent page's
 * cache, found via the "ppageId" custom parameter. initialize registers this plugin as the bar's
 * listener and starts it. Each onProgress tick reads the "datacollect_progress" value (the key
 * ExtMergeThread writes), updates the label and closes the dialog at 100. beforeClosed refuses any
 * close while the value is below 100.
 */
package kd.fi.bcm.formplugin.report.csl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.lang.StringUtils;

public class CslReportProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	protected static final String CACHEKEY_PROGRESS = "datacollect_progress";

	@Override
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = this.getControl("progressbarap");
		progressBar.addProgressListener(this);
		progressBar.start();
	}

	private PageCache getPPageCache() {
		String ppageId = (String) this.getView().getFormShowParameter().getCustomParam("ppageId");
		return new PageCache(ppageId);
	}

	@Override
	public void onProgress(ProgressEvent e) {
		// The same value feeds the label, the bar and the close decision, so they cannot disagree
		// within one tick.
		int progress = this.getProcess();
		if (progress >= 100) {
			setProgressTip(ResManager.loadKDString("已完成", "CslReportProgressFormPlugin_0", "fi-bcm-formplugin"));
			// Closing runs beforeClosed, which reads the cache again; the value there is at least
			// 100, so the close goes through.
			this.getView().close();
		} else {
			setProgressTip(ResManager.loadKDString("进行中...", "CslReportProgressFormPlugin_1", "fi-bcm-formplugin"));
		}
		e.setProgress(progress);
	}

	private void setProgressTip(String tip) {
		Label lblTip = this.getControl("labelap");
		lblTip.setText(tip);
	}
	
	private int getProcess() {
		// 50 is the default while the cache holds nothing, so the bar shows half way before the
		// writer's first put; a non-numeric value makes parseInt throw NumberFormatException.
		int progress = 50;
		PageCache ppageCache = this.getPPageCache();
		String cacheProgress =  ppageCache.get(CACHEKEY_PROGRESS);
		if (StringUtils.isNotBlank(cacheProgress)) {
			progress = Integer.parseInt(cacheProgress);
		}
		return progress;
	}

	/**
	 * 关闭窗口前处理
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if(this.getProcess() < 100) {
			this.getView().showTipNotification(ResManager.loadKDString("取数进行中，请等待", "CslReportProgressFormPlugin_2", "fi-bcm-formplugin"));
			e.setCancel(true);
		}
	}
}
