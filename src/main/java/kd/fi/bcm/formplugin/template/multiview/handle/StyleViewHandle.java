/*
 * Renders the style view: loads the spread JSON, unlocks the toolbar, and draws mark points with
 * the shorter drawMarkPoint call, unlike the member and combination views.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import kd.fi.bcm.formplugin.util.MarkSpecialCell;

public class StyleViewHandle extends AbstractViewHandle {

	@Override
	public void doHandleView() {
		displayStyle();
		controlWholeToolBarItems(false);
		MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey);
	}

	@Override
	protected String getViewTabKey() {
		return ViewSwitchers.TAB_SYTLE_VIEW;
	}

	@Override
	protected String[] getVisibleCtrlKeys() {
		// Shows data-source, formula, parameter and combination buttons, so the dimension and area
		// buttons stay hidden.
		return new String[] {"btn_setreportdata", "btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo"
				, "bar_formulaview","btn_rptparam" ,"btn_component", "btn_formula_import", "btn_formula_export"};
	}

}
