/*
 * Renders one tab of the template spread editor. handleView stores the plugin and spread key in
 * fields and then calls the subclass's doHandleView. It then hides every toolbar key in the fixed
 * list, shows the subclass's own keys, and sends a client call that hides context menu items with
 * isHide set to true. The protected helpers all read the two fields, so they work only after
 * handleView has assigned them.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.Collections;
import java.util.Map;

import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public abstract class AbstractViewHandle implements IViewHandle {
	/**
	 * Assigned by handleView before any hook runs; every helper dereferences it, so calling a
	 * helper earlier fails on a null plugin.
	 */
	protected AbstractTemplateBasePlugin plugin;
	protected String spreadKey;

	public void handleView(AbstractTemplateBasePlugin plugin, String spreadKey) {
		this.plugin = plugin;
		this.spreadKey = spreadKey;

		// The subclass renders first, and button visibility and the context menu are applied only
		// after its client calls are queued.
		doHandleView();
		handleButtonDisplayStrategy();
		hideWholeContextMenuItem(true);
	}

	protected void hideWholeContextMenuItem(boolean isHide) {
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", true));
    }

	protected void handleButtonDisplayStrategy() {
		// Everything is hidden first and the subclass keys are shown second, so a key in both
		// lists, such as btn_clearcross for the cross view, ends up visible.
		setVisible(getAllHideCtrlKeys(), false);
		setVisible(getVisibleCtrlKeys(), true);
	}

	private String[] getAllHideCtrlKeys() {
		return new String[] {
				  "btn_setreportdata", "btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo" 	//读取数据源相关
				, "btn_dimsetting", "btn_formula_import", "btn_formula_export" 
				, "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_seqsetting"	//定义维度与区域相关
				, "btn_circularsetting"
				, "btn_clearcross", "btn_restorecross", "btn_component", "btn_modifycross"	//组合相关
				, "btn_clearformula", "btn_restoreformula", "btn_modifyformula", "bar_formulaview" //公式相关
				, "btn_rptparam" 
		        , "btn_extdatasetting", "btn_extdatacalsetting", "btn_extendareasetting" 
		};
	}
	
	private void  setVisible(String[] ctrlKeys, boolean v) {
		plugin.getView().setVisible(v, ctrlKeys);
	}


	protected void controlWholeToolBarItems(boolean isLock) {
		SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(), spreadKey, isLock);
	}


	protected void displayStyle() {
        // Prefers the JSON stored on the template model; only when that is null is the live book
        // serialized and sent instead.
        String json = plugin.getTemplateModel().getSpreadJson()==null?plugin.getSpreadModel().getBook().toJSon():plugin.getTemplateModel().getSpreadJson();
		SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
	}
	
	protected void lockSheet() {
		// Only the first sheet's name is locked, passed as a one-element list.
		SpreadClientInvoker.invokeLockSheetMethod(plugin.getClientViewProxy(), spreadKey, Collections.singletonList(getEffectiveSheet().getSheetName()));
	}
	
    public Map<String, Object> updateMemberMessage(Cell cell){
        // Packs an update for the cell's own row and column whose value is the member message
        // built for the plugin's model id.
        return SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), TemplateUtil.getMemberMessage(plugin.getModelId(),cell));
    }


	protected Sheet getEffectiveSheet() {
		// Always sheet index 0 of the plugin's spread model, not of any copy.
		return plugin.getSpreadModel().getBook().getSheet(0);
	}
	
	protected abstract String getViewTabKey();
	protected abstract void doHandleView();
	/**
	 * Keys made visible after the whole list from getAllHideCtrlKeys has been hidden.
	 */
	protected abstract String[] getVisibleCtrlKeys();
}
