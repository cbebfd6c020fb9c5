package kd.fi.bcm.formplugin.pageinteraction;

/**
 * 交互页面常量
 * 
 *
 */
public class InteractivePageConstant {

	/**
	 * 注册的监听控件 页面key 字符串 + 控件key 字符串 + 事件 字符串 eg:reportf7gridvaluechange
	 */
	public static final String LISTENERS = "listeners";

}
