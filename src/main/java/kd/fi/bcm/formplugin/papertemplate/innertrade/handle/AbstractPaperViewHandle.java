/*
 * Base class for the template's tab views. handleView stores the form plugin and spread key, then
 * runs the subclass's doHandleView. The protected helpers use those two fields to send spreadsheet
 * client commands: lock or unlock the toolbar, change context menu visibility and load the spread
 * JSON. The remaining helpers show or hide form buttons, and getEffectiveSheet reads the
 * server-side model.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.papertemplate.innertrade.AbstractPaperTemplate;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * description: a abstract view handle
 */
public abstract class AbstractPaperViewHandle implements IPaperViewHandle {
	/**
	 * Assigned only in handleView and dereferenced by every helper, so a helper called before
	 * handleView has run hits a null plugin.
	 */
	protected AbstractPaperTemplate plugin;
	protected String spreadKey;

	@Override
	public void handleView(AbstractPaperTemplate plugin, String spreadKey) {
		// Both fields are set before doHandleView so that each step of the subclass targets this
		// plugin's view and spread control.
		this.plugin = plugin;
		this.spreadKey = spreadKey;
		doHandleView();
	}

	/**
	 * 控制顶部工具条按钮
	 */
	protected void controlWholeToolBarItems(boolean isLock) {
		SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(), spreadKey, isLock);
	}

	/**
	 * 隐藏整表右键菜单
	 */
	protected void hideWholeContextMenuItem() {
		SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", true));
	}

	/**
	 * 显示整表右键菜单
	 */
	protected void showWholeContextMenuItem() {
		SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", false));
	}

	/**
	 * 隐藏部分右键菜单
	 */
	protected void hidePartContextMenuItem() {
		// The capacity is only an initial size; seven entries go in, each mapping a menu item name
		// to a hide flag of true, and all are sent in one client call.
		List<Map<String, Object>> menuItems = new ArrayList<>(10);

		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems
				.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
						SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
						true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
				true));
		menuItems.add(
				MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
						SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace,
						SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

		SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, menuItems);
	}

	/**
	 * 模板展示
	 */
	protected void displayStyle() {
		// When the template has no saved spread JSON, an empty grid of the initial template row
		// and column counts is loaded instead.
		String json = plugin.getTemplateModel().getSpreadJson() != null
				? plugin.getTemplateModel().getSpreadJson()
				: AdjustModelUtil.getEmptyJson(IntrConstant.TMP_INIT_ROW_COUNT, IntrConstant.TMP_INIT_COL_COUNT);
		SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
	}

	protected abstract String getViewTabKey();

	protected abstract void doHandleView();

	protected Sheet getEffectiveSheet() {
		// Always the first sheet of the plugin's server-side spread model, not the client grid.
		return plugin.getSpreadModel().getBook().getSheet(0);
	}

	protected void hideToolButton(String... button) {
		// One call sets every given key invisible; showToolButton mirrors this with true.
		plugin.getView().setVisible(Boolean.FALSE, button);
	}

	protected void showToolButton(String... button) {
		plugin.getView().setVisible(Boolean.TRUE, button);
	}
}
