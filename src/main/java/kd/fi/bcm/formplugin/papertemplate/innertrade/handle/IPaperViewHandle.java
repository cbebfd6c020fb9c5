/*
 * Contract for a handler that sets up one tab view of the template form, given the plugin and
 * spread key.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import kd.fi.bcm.formplugin.papertemplate.innertrade.AbstractPaperTemplate;

/**
 * description: 模板单据页面转换视图的处理
 */
public interface IPaperViewHandle {
	void handleView(AbstractPaperTemplate plugin, String spreadKey);
}
