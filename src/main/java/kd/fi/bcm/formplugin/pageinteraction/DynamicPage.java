/*
 * Keeps a Page model for a form view in two places: a per-thread cache keyed by the view's page id
 * plus "page", and a serialized copy under key "page" in the page cache of the view's form plugin.
 * getPage checks the thread cache first and otherwise rebuilds the model from the serialized copy.
 * setPage runs each element's check against the view and then writes both stores. It returns early
 * when no plugin page cache can be found.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 页面动态功能
 * 
 *
 */
public interface DynamicPage {

	/**
	 * 获得页面对象
	 * 
	 * @param curview
	 *            当前窗口
	 * @return 页面Page实体
	 */
	default Page getPage(IFormView curview) {
		// On a thread-cache miss, the supplier deserializes the stored copy. It gives null when
		// there is no plugin page cache or nothing is stored under "page".
		return ThreadCache.get(curview.getPageId() + "page", () -> {
			if (getPageCache(curview) == null) {
				return null;
			}
			String cac = getPageCache(curview).get("page");
			if (cac != null) {
				return ObjectSerialUtil.deSerializedBytes(cac);
			}
			return null;
		});
	}

	/**
	 * 放入页面对象
	 * 
	 * @param curview
	 * @param page
	 */
	default void setPage(IFormView curview, Page page) {
		setPage(curview, page, false);
	}

	/**
	 * @param curview:请求的视图
	 * @param page:需要存储的page参数对象
	 * @param isaddElement:是否计算元素的id值,包含添加listener
	 */
	default void setPage(IFormView curview, Page page, boolean isaddElement) {
		if (getPageCache(curview) == null) {
			return;
		}
		if (isaddElement) {
			curview.getModel().getDataEntity(true);
		}
		// Every element in every area is checked against the view before saving, so both stores
		// hold the page as it stands after those checks.
		page.getAreaList().forEach(area -> area.getElementListList().forEach(element -> element.check(curview)));
		ThreadCache.put(curview.getPageId() + "page", page);
		// Writing both stores lets this thread reuse the object directly, while later reads on
		// other threads rebuild it from this serialized form.
		getPageCache(curview).put("page", ObjectSerialUtil.toByteSerialized(page));
	}

	/**
	 * 是否需要将page对象缓存起来
	 * 
	 * @return
	 */
	default boolean needCache() {
		return true;
	}

	default IPageCache getPageCache(IFormView curview) {

		FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
		IPageCache pageCache = null;
		// The loop does not stop at the first match. If several plugins extend AbstractFormPlugin,
		// the page cache of the last one is used.
		for (IFormPlugin pl : curproxy.getPlugIns()) {
			if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
				pageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
			}
		}
		if (pageCache == null) {
			return null;
		}
		return pageCache;
	}

}
