/*
 * Routes messages between pages opened from one main page. getPageIdAndCache creates a page id and
 * records it in a "pagePool" map (page id to form id), stored as JSON in the main page's cache.
 * disPatchMsg reads that pool, adds the current view, and skips entries by sender and receiver
 * form id. It delivers to each remaining page once, through the CommandParam's completed-receiver
 * set. Delivery uses one of three modes chosen by the message flags: module mode, gated by the
 * listener register; reflection using the argument types; or dealMsg followed by afterDealMsg.
 * SubPage forwards to disPatchMsg with its parent view.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 整体框架页
 * 
 */
public interface MainPage extends InteractivePage {

	static final Log logger = LogFactory.getLog(MainPage.class);

	/**
	 * 分发消息
	 *
	 * @param curview
	 *            发送消息的当前页面的视图
	 * @param com
	 *            消息命令
	 */
	default void disPatchMsg(IFormView curview, CommandParam com) {
		if (curview == null) {
			return;
		}
		FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
		if (curproxy == null) {
			return;
		}
		IPageCache pageCache = null;
		// As in DynamicPage, the page cache of the last AbstractFormPlugin found is used.
		for (IFormPlugin pl : curproxy.getPlugIns()) {
			if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
				pageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
			}
		}
		if (pageCache == null) {
			return;
		}

		Map<String, String> map = getPagePool(pageCache);
		// The current view is added only to this copy of the pool, not written back, so the main
		// page itself is a candidate receiver for this call.
		map.put(curview.getPageId(), curview.getFormShowParameter().getFormId());

		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Example: sender "a", receiver "b", pool {p1:a, p2:b, p3:c} gives only p2. p1 matches
			// the sender and p3 is not the receiver. With an empty receiver, p2 and p3 would both
			// receive.
			if (entry.getValue().equals(com.getSender())
					|| StringUtils.isNotEmpty(com.getReceiver()) && !com.getReceiver().equals(entry.getValue())) {
				continue;
			}
			IFormView cv = curview.getView(entry.getKey());
			// 视图存在且当前消息未发送给该页面过时才处理
			if (cv != null && com.addCompletedReceiver(cv.getPageId())) {
				FormViewPluginProxy proxy = cv.getService(FormViewPluginProxy.class);
				// The listener register comes from the main page's cache, not the target page's
				// cache.
				PageListenerRegister re = this.getListener(pageCache);
				proxy.getPlugIns().forEach(e -> {
					if (InteractivePage.class.isAssignableFrom(e.getClass())) {
						if (com.isModule()) {
							// Module mode needs at least three arguments. Argument 0 is the page
							// key, argument 1 is the control key, and the operation is the event.
							// Only if that combination was registered is the operation called with
							// argument 2.
							if (re.check(com.getParam().get(0).toString(), com.getParam().get(1).toString(),
									com.getOperation())) {
								try {
									// getDeclaredMethod looks only at methods declared on the
									// plugin's own class. The parameter type must be argument 2's
									// exact runtime class. Lookup or call failures are logged at
									// info level, and delivery moves on.
									Method method = e.getClass().getDeclaredMethod(com.getOperation(),
											com.getParam().get(2).getClass());
									method.invoke(e, com.getParam().get(2));
								} catch (NoSuchMethodException |IllegalAccessException | InvocationTargetException e1) {
									logger.info(e1.getMessage());
								}

							}
						} else {
							if (com.isReFlect()) {
								try {
									// The parameter types are the runtime classes of each
									// argument, so every argument must be non-null. A method
									// taking a supertype or interface is not matched.
									Class[] classes = new Class[com.getParam().size()];
									for (int i = 0; i < com.getParam().size(); i++) {
										classes[i] = com.getParam().get(i).getClass();
									}
									Method method = e.getClass().getDeclaredMethod(com.getOperation(), classes);
									method.invoke(e, com.getParam().toArray());
								} catch ( NoSuchMethodException |IllegalAccessException | InvocationTargetException e2) {
									logger.info(e2.getMessage());
								}

							} else {
								// Without either flag, the plugin handles the message and then
								// runs its follow-up step, in that order.
								InteractivePage.class.cast(e).dealMsg(com);
								InteractivePage.class.cast(e).afterDealMsg(com);
							}
						}
					}
					// Plugins that implement ISupportPageCacheProxy have destory called after
					// handling. The cast assumes they also extend AbstractFormPlugin.
					if (ISupportPageCacheProxy.class.isAssignableFrom(e.getClass())) {
						AbstractFormPlugin.class.cast(e).destory();
					}
				});
				// This is called once per delivered page, after all of that page's plugins have
				// run.
				curview.sendFormAction(cv);
			}
		}
	}

	/**
	 * 发送消息 分发消息
	 *
	 * @param curview
	 *            发送消息的当前页面
	 * @param com
	 *            消息命令
	 */
	@Override
	default void sendMsg(IFormView curview, CommandParam com) {
		disPatchMsg(curview, com);
	}

	/**
	 * 获得唯一的页面id 并放到缓存中
	 *
	 * @param pageCache
	 *            页面缓存
	 * @param formId
	 *            表单的formid
	 * @return
	 */
	default String getPageIdAndCache(IPageCache pageCache, String formId) {
		return getPageIdAndCache(pageCache, formId, false);
	}

	/**
	 * 获得唯一的页面id 并放到缓存中
	 * 
	 * @param pageCache
	 *            缓存对象
	 * @param formId
	 *            要打开的窗口form,
	 * @param isDistinct
	 *            页面是否重复,true 则相同formid的窗口只保留一个
	 * @return
	 */
	default String getPageIdAndCache(IPageCache pageCache, String formId, boolean isDistinct) {
		// Example: form id "bcm_x" gives something like "bcm_xA1b2C3d4E5", the form id followed by
		// 10 random letters or digits.
		String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<String, String>();
		if (cache != null) {
			map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
			// 移除与打算添加的窗口形同的项
			if (isDistinct) {
				// With isDistinct set, every existing entry for the same form id is dropped, so
				// the pool keeps only the newest page of that form.
				map.entrySet().removeIf(p -> Objects.equals(formId, p.getValue()));
			}
		}
		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));
		return pageId;
	}

	/**
	 * Returns an empty map when nothing is stored. The map is deserialized fresh, so changes to it
	 * persist only if written back under "pagePool".
	 */
	default Map<String, String> getPagePool(IPageCache pageCache) {
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<String, String>();
		if (cache != null) {
			map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
		}
		return map;
	}


}
