/*
 * Single entry point that a tab switch calls to render one view of the template spread.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public interface IViewHandle {
	void handleView(AbstractTemplateBasePlugin plugin, String spreadKey);
}
