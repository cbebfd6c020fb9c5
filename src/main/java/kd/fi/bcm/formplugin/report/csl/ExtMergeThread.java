/*
 * Clears and then merges ext data for one SpreadManager in a background thread, reporting through
 * the page cache of pageId. It writes progress 50 on start and always writes 100 when it ends. On
 * failure it first stores a cause message under "exterror", so a reader that sees 100 must check
 * that key to tell success from failure.
 */
package kd.fi.bcm.formplugin.report.csl;

import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.util.ExtDataMergeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class ExtMergeThread implements Runnable {

	protected static final String CACHEKEY_PROGRESS = "datacollect_progress";

	private String showNumber;
	private SpreadManager sm;
	private IRelaMembSupplier<String, String> orgsup;
	private String pageId;
	private boolean keepEntity;

	public ExtMergeThread(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgsup,
			String pageId, boolean keepEntity) {
		this.orgsup = orgsup;
		this.showNumber = showNumber;
		this.sm = sm;
		this.pageId = pageId;
		this.keepEntity = keepEntity;
	}

	@Override
	public void run() {
		PageCache pageCache = new PageCache(pageId);
		pageCache.put(CACHEKEY_PROGRESS, String.valueOf(50));
		try {
			// Clearing runs before merging, so merged data is not added on top of earlier ext
			// data.
			ExtDataMergeUtil.clearExtData(sm, showNumber, orgsup);
			ExtDataMergeUtil.mergeExtData(sm, showNumber, orgsup, keepEntity);
		} catch (Exception e) {
			// Only the first cause message is kept; the numeric argument 10 is passed through to
			// ThrowableHelper as is.
			pageCache.put("exterror",
					ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
			return;
		} finally {
			// The finally block runs even after the catch returns, so 100 is written on failure
			// too and a waiting progress dialog can close.
			pageCache.put(CACHEKEY_PROGRESS, String.valueOf(100));
		}
	}

}
