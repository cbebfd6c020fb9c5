/*
 * Style tab: loads the template, unlocks the toolbar, shows the whole context menu, then hides
 * seven items and hides the field-area buttons.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

public class StylePaperViewHandle extends AbstractPaperViewHandle {

	@Override
	protected String getViewTabKey() {
		return "tab_style";
	}

	@Override
	protected void doHandleView() {
		displayStyle();
		controlWholeToolBarItems(false);
		showWholeContextMenuItem();
		hidePartContextMenuItem();
		hideToolButton("btn_filed_area", "btn_formula_setting", "btn_check_setting", "btn_dim_scope");
	}
}
