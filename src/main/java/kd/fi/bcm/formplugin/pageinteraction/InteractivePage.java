package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 交互页面
 * 
 * 
 */
public interface InteractivePage {

	/**
	 * 发送消息
	 *
	 * @param curview
	 *            发送消息的当前页面
	 * @param com
	 *            消息命令
	 */
	default void sendMsg(IFormView curview, CommandParam com) {
	}

	/**
	 * 处理消息
	 *
	 * @param com
	 *            消息命令
	 */
	default void dealMsg(CommandParam com) {
	}

	/**
	 * 处理消息 后续动作
	 * 
	 * @param com
	 *            消息命令
	 */
	default void afterDealMsg(CommandParam com) {
	}

	/**
	 * 给文本框添加监听器
	 * 
	 * @param pageCache
	 *            当前窗口的页面缓存
	 * @param page
	 *            组件所在页
	 * @param controlkey
	 *            控件key值 valuechange 输入框内容有变化 blur 鼠标/焦点离开
	 */
	default void addListener(IPageCache pageCache, String page, String controlkey, String event) {
		// Read-modify-write of the whole register. An empty cache starts a new register, and
		// registering the same key twice stores it twice.
		String cache = pageCache.get(InteractivePageConstant.LISTENERS);
		PageListenerRegister re = new PageListenerRegister();
		if (StringUtils.isNotEmpty(cache)) {
			re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
		}
		re.registListener(page, controlkey,event);
		pageCache.put(InteractivePageConstant.LISTENERS, ObjectSerialUtil.toByteSerialized(re));
	}

	/**
	 * 获得监听的缓存对象
	 * 
	 * @param pageCache
	 *            当前窗口的页面缓存
	 * 
	 */
	default PageListenerRegister getListener(IPageCache pageCache) {
		// Never returns null. With nothing stored, the result is an empty register whose check is
		// always false.
		String cache = pageCache.get(InteractivePageConstant.LISTENERS);
		PageListenerRegister re = new PageListenerRegister();
		if (StringUtils.isNotEmpty(cache)) {
			re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
		}
		return re;
	}

}
