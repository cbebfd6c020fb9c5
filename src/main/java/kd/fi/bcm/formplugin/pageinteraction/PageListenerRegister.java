package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听注册表 存储用户的注册的实体控件监听 例如 下拉框 事件内容发生了改变
 * 
 * 
 */
public class PageListenerRegister implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> listeners = new ArrayList<String>();

	public void registListener(String page, String controlkey, String event) {
		// The key is the plain concatenation, e.g. "report" + "f7grid" + "valuechange" gives
		// "reportf7gridvaluechange".
		listeners.add(page + controlkey + event);
	}

	/**
	 * 判断某一个控件监听是否注册
	 * 
	 * @param page
	 *            指令 模块的页面缓存grouppage
	 * @param controlkey
	 *            实体控件key值
	 * @param event
	 *            事件类型 blur 鼠标/焦点离开 输入框内容有变化 valuechange 值变化
	 * @return
	 */
	public boolean check(String page, String controlkey, String event) {
		return listeners.contains(page + controlkey + event);
	}

}
