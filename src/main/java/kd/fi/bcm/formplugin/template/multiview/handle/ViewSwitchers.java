/*
 * Switches the template editor between views by creating the handle registered for a tab key and
 * running it. The last rendered key is kept in the page cache, so reselecting the current tab does
 * nothing unless forced.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;

public class ViewSwitchers {
	public static final String TAB_CACHE_KEY = "tab_current_key";
	public static final String TAB_SYTLE_VIEW = "tab_style";
	public static final String TAB_MEMB_VIEW = "tab_memb";
	public static final String TAB_CROSS_VIEW = "tab_cross";
	public static final String TAB_FORMULA_VIEW = "tab_formula";
	
	
	public void switchView(String tabKey, MultiViewTemplateProcess plugin, String spreadKey, boolean isforceExec) {
		// On the first switch the cache holds nothing, so the comparison fails and the view
		// renders; a null tabKey throws here.
		if (!isforceExec && tabKey.equals(getCurrentTabKey(plugin))) {
			return;
		}
		ViewFactory.getViewInstance(tabKey).handleView(plugin, spreadKey);
		// Stored only after handleView returns, so if rendering throws, the previous tab stays
		// cached.
		plugin.getPageCache().put(TAB_CACHE_KEY, tabKey);
	}
	
	private String getCurrentTabKey(MultiViewTemplateProcess plugin) {
		return plugin.getPageCache().get(TAB_CACHE_KEY);
	}


	static class ViewFactory {
		/**
		 * Only the style, member and combination keys are registered; any other key,
		 * TAB_FORMULA_VIEW included, reaches the exception below.
		 */
		private static final Map<String, Class<? extends IViewHandle>> views = new HashMap<String, Class<? extends IViewHandle>>();
		static {
			views.put(TAB_SYTLE_VIEW, StyleViewHandle.class);
			views.put(TAB_MEMB_VIEW, MemberViewHandle.class);
			views.put(TAB_CROSS_VIEW, MembCrossViewHandle.class);
		}
		
		static IViewHandle getViewInstance(String tabKey) {
			Class<? extends IViewHandle> clazz = views.get(tabKey);
			if (clazz != null) {
				try {
					// A fresh handle is made on every call, which needs an accessible no-argument
					// constructor, and no handle fields outlive one switch.
					return clazz.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new KDBizException(e.getMessage());
				}
			}
			throw new KDBizException(String.format(ResManager.loadKDString("未找到视图%s对应支持的处理方式!", "ViewSwitchers_0", "fi-bcm-formplugin", new Object[0]), tabKey));
		}
	}

}
