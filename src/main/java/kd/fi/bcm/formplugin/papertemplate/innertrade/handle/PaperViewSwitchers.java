/*
 * Switches the tab view of the template form. switchView skips the work when the requested tab is
 * already the one cached, unless forced. Otherwise the factory reflectively creates a new handler
 * for the tab key, runs it, and then records the tab in the page cache.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/**
 * description: Handle the view of paper form
 */
public class PaperViewSwitchers {
	public static final String TAB_CACHE_KEY = "tab_current_key";
	public static final String TAB_STYLE_VIEW = "tab_style";
	public static final String TAB_FIELD_VIEW = "tab_field";

	/**
	 * Obtain the current view tab key.
	 */
	private String getCurrentTabKey(InnerTradeTemplatePlugin plugin) {
		return plugin.getPageCache().get(TAB_CACHE_KEY);
	}

	/**
	 * Switch the current tab view and handle it.
	 */
	public void switchView(String tabKey, InnerTradeTemplatePlugin plugin, String spreadKey, boolean isForceExec) {
		// tabKey must not be null, since equals is called on it.
		if (!isForceExec && tabKey.equals(this.getCurrentTabKey(plugin))) {
			return;
		}
		PaperViewFactory.getViewInstance(tabKey).handleView(plugin, spreadKey);
		// The cache is updated only after handleView returns, so if the handler throws, the
		// previous tab stays recorded.
		plugin.getPageCache().put(TAB_CACHE_KEY, tabKey);
	}

	/**
	 * Factory to produce handle instance based on tab key.
	 */
	static class PaperViewFactory {
		/**
		 * Maps the style and field tab keys to their handler classes; any other key makes
		 * getViewInstance throw KDBizException.
		 */
		private static final Map<String, Class<? extends IPaperViewHandle>> views = new HashMap<>();

		static {
			views.put(TAB_STYLE_VIEW, StylePaperViewHandle.class);
			views.put(TAB_FIELD_VIEW, FieldPaperViewHandle.class);
		}

		static IPaperViewHandle getViewInstance(String tabKey) {
			Class<? extends IPaperViewHandle> clazz = views.get(tabKey);
			if (clazz != null) {
				try {
					// Needs an accessible no-argument constructor; reflection failures are
					// rethrown as KDBizException with the original message.
					return clazz.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new KDBizException(e.getMessage());
				}
			}
            throw new KDBizException(String.format(ResManager.loadKDString("未找到视图%s对应支持的处理方式。", "PaperViewSwitchers_1", "fi-bcm-formplugin", new Object[0]), tabKey));
		}
	}
}
