/*
 * Sends a message from a child page to its parent view. Each parent plugin that implements
 * MainPage dispatches it with the parent as the current view. Nothing happens when there is no
 * parent or no plugin proxy.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * 子页面
 * 
 *
 */
public interface SubPage extends InteractivePage {

	@Override
	default void sendMsg(IFormView curview, CommandParam com) {
		IFormView pv = curview.getParentView();
		if (pv != null) {
			// 找到主页窗口
			FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
			if (proxy != null) {
				proxy.getPlugIns().forEach(e -> {
					if (MainPage.class.isAssignableFrom(e.getClass())) {
						MainPage.class.cast(e).disPatchMsg(pv, com);
					}
				});
				// This runs once after all parent plugins have dispatched, even if none of them
				// implements MainPage.
				curview.sendFormAction(pv);
			}
		}
	}

}
