/*
 * Base form plugin for a spreadsheet control: it registers a SpreadDataModel as the view's
 * ISpreadAction service, sends client setup when new data is created, and routes before and after
 * notify events through its own SpreadEventChain. Cell, row and F7 positions come from the page
 * cache, and the cell selection is kept in a field once read. Value updates are gathered in
 * commands and sent to the client in one call after an UPDATE_VALUE action. Row and column inserts
 * and deletes reach the client through invokeControlMethod on the control named by getSpreadKey,
 * which this class leaves null for subclasses to supply.
 */
package kd.fi.bcm.formplugin.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.IRegisterEvent;
import kd.fi.bcm.spread.domain.view.event.ISpreadListener;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.event.SpreadEventChain;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;

public class SpreadBasePlugin extends AbstractBaseFormPlugin
		implements IRegisterEvent, ISpreadListener, IAfterEventHandle {

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Filled lazily from the "spread_selector" page cache entry or through setSelector; once set,
	 * later changes to the cache are not seen by this instance.
	 */
	private SpreadSelector selector;
	/**
	 * One chain per plugin instance; doBeforeNotify and doAfterNotify each fetch a single listener
	 * per action name from it.
	 */
	private SpreadEventChain eventChain = new SpreadEventChain();

	/**
	 * Created on the first merge call and read by afterSpreadEventHandle; nothing shown here
	 * empties it.
	 */
	protected List<Map<String, Object>> commands;

	@Override
	public void initialize() {
		super.initialize();
		// The service gets this plugin, so spread actions it handles can reach the hooks and
		// listeners defined here.
		getView().addService(ISpreadAction.class, getSpreadDataModelService());
		// Installs after-listeners so row and column add or remove results are pushed back to the
		// client.
		initDefaultSpreadListener();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), getSpreadKey());

		Map<String, Object> params = new HashMap<>();
		// False unless a subclass overrides isOpenZoomChange; the params name invokeAction as the
		// callback and zoomChange as the method.
		params.put("isOpen", isOpenZoomChange());
		params.put("callback", "invokeAction");
		params.put("invokemethod", "zoomChange");
		SpreadClientInvoker.invokeZoomChangeLicense(getClientViewProxy(), getSpreadKey(), params);

		// Eight hide entries follow, each pairing a context menu item name with ISHIDE true.
		List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.insertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加rowHeaderinsertcopiedCells
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加colHeaderinsertcopiedCells
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加insertCutCells
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.insertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加rowHeaderinsertCutCells
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.rowHeaderinsertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加colHeaderinsertCutCells
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.colHeaderinsertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加richText
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));

		// 添加deleteRowOrColumns
		MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
				ContextMenuItemNamesEnum.deleteRowOrColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
		// All eight entries go to the client in one call.
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);

	}

	/**
	 * 是否开启缩放业务
	 */
	public boolean isOpenZoomChange() {
		return false;
	}

	/**
	 * No-op hook for subclasses; the Integer overload converts and delegates here.
	 */
	public void zoomChange(BigDecimal zoomChange) {
	}

	public void zoomChange(Integer zoomChange) {
		// A null Integer is unboxed for the BigDecimal(int) constructor and so throws
		// NullPointerException.
		zoomChange(new BigDecimal(zoomChange));
	}

	protected ISpreadAction getSpreadDataModelService() {
		return new SpreadDataModel(this);
	}
	@Override
	public void registerBeforeEvent(ActionName name, NotifyListener ls) {
		eventChain.registerBeforeEvent(name, ls);
	}

	@Override
	public NotifyListener unregisterBeforeEvent(ActionName name) {
		return eventChain.unregisterBeforeEvent(name);
	}

	@Override
	public void registerAfterEvent(ActionName name, NotifyListener ls) {
		eventChain.registerAfterEvent(name, ls);
	}

	@Override
	public NotifyListener unregisterAfterEvent(ActionName name) {
		return eventChain.unregisterAfterEvent(name);
	}

	@Override
	public void doBeforeNotify(NotifyEvent event) {
		// Skipped when the event is already cancelled or no before-listener is registered for its
		// action name.
		if (eventChain.containsBeforeActionName(event.getActionName()) && !event.isCancel()) {
			eventChain.getListener(true, event.getActionName()).doNotify(event);
		}
	}

	@Override
	public void doAfterNotify(NotifyEvent event) {
		if (eventChain.containsAfterActionName(event.getActionName()) && !event.isCancel()) {
			eventChain.getListener(false, event.getActionName()).doNotify(event);
		}
	}

	public SpreadSelector getSpreadSelector() {
		return getSpreadSelector(true);
	}

	/**
	 * Looks in the field first, then the page cache; with checkExit false a missing selection
	 * yields null instead of an exception.
	 */
	public SpreadSelector getSpreadSelector(boolean checkExit) {
		if (selector != null) {
			return selector;
		}
		String selectorSerial = getPageCache().get("spread_selector");
		if (StringUtils.isNotEmpty(selectorSerial)) {
			selector = deSerializedBytes(selectorSerial);
			return selector;
		} else if (checkExit) {
			throw new KDBizException(ResManager.loadKDString("请先选中单元格。", "SpreadBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		return null;
	}
	public void setSelector(SpreadSelector selector) {
		this.selector = selector;
	}
	/**
	 * These helpers call getSpreadSelector(true), so they throw the select-a-cell error when
	 * nothing is cached.
	 */
	protected int getSelectorStartRow() {
		return getSpreadSelector().getStartRow();
	}

	protected int getSelectorStartCol() {
		return getSpreadSelector().getStartCol();
	}

	protected String getSelectorRect() {
		return getSpreadSelector().getRect();
	}

	/**
	 * Rows must rise by exactly one each step: [3,4,5] passes, while [3,5] or [5,4] throws; a
	 * one-element list is returned as is, and a missing or empty cache entry throws.
	 */
	protected List<Integer> getSelectRows() {
		String selectorSerial = getPageCache().get("spread_selectrows");
		List<Integer> list = null;
		if (StringUtils.isNotEmpty(selectorSerial)) {
			list = deSerializedBytes(selectorSerial);
			if (list.size() > 1) {
				for (int i = 0; i < list.size() - 1; i++) {
					if (list.get(i + 1) - list.get(i) != 1) {
						throw new KDBizException(ResManager.loadKDString("请选中连续的行。", "SpreadBasePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
					}
				}
			}

			return list;
		} else {
			throw new KDBizException(ResManager.loadKDString("请先选中行。", "SpreadBasePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	public void doubleClickLockedCell(int row , int col){}

	/**
	 * List and single-map overloads both append to the same commands list.
	 */
	protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
		if (commands == null) {
			commands = new ArrayList<>();
		}
		commands.addAll(item);
	}

	protected void mergeInvokeUpdateValueCommands(Map<String, Object> item) {
		if (commands == null) {
			commands = new ArrayList<>();
		}
		commands.add(item);
	}

	@Override
	public void afterSpreadEventHandle(ActionName actionName) {
		// Sends only for UPDATE_VALUE, only when something was merged and only when a subclass
		// supplies a spread key, since the base key is null.
		if (ActionName.UPDATE_VALUE == actionName && commands != null && getSpreadKey() != null) {
			// 统一调用js 更新数值
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
		}
	}

	public String getSpreadKey() {
		return null;
	}

	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
		updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), excuteinfo);
	}

	/**
	 * Builds the client payload; when there is neither operation data nor batch data, no "data"
	 * key is set and nothing is sent.
	 */
	public static void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("status", true);
		map.put("isUndo", excuteinfo.isUndo());
		// Single-operation data takes precedence over batch data.
		if (excuteinfo.getOperationdata().size() > 0) {
			// Contiguous case collapses the list to one range: operation data [4,5,6] becomes
			// [{index:4,count:3}].
			if (excuteinfo.isCon()) {
				List<Map<String, Object>> rangeList = new ArrayList<>();
				Map<String, Object> data = new HashMap<>();
				data.put("index", excuteinfo.getOperationdata().get(0));
				data.put("count", excuteinfo.getOperationdata().size());
				rangeList.add(data);
				map.put("data", rangeList);
			} else {
				map.put("data", excuteinfo.getOperationdata());
			}
		} else if (!excuteinfo.getBatchOperationData().isEmpty()) {
			List<Map<String, Object>> rangeList = new ArrayList<>();
			// Each batch entry becomes one range with its position as index and its size as count.
			excuteinfo.getBatchOperationData().forEach(e -> {
				Map<String, Object> data = new HashMap<>();
				data.put("index", e.getOprtPosition());
				data.put("count", e.getSize());
				rangeList.add(data);
			});
			map.put("data", rangeList);
		}
		if (map.containsKey("data")) {
			// "dir" is set only for reversed operations: operation 0 gives "bottom", any other
			// value gives "after".
			if (excuteinfo.isRev()) {
				if (excuteinfo.getOperation() == 0) {
					map.put("dir", "bottom");
				} else {
					map.put("dir", "after");
				}
			}
			// The LinkedHashMap keeps the key order status, isUndo, data, dir, and is passed as
			// the only argument to the client method named by the execution info.
			view.invokeControlMethod(spreadKey, excuteinfo.getMethod().getMethod(), new Object[] { map });
		}
	}

	/**
	 * Every listener casts the event source to AskExcuteInfo, so a source of another type raises
	 * ClassCastException.
	 */
	private void initDefaultSpreadListener() {
		registerAfterEvent(ActionName.ADD_ROW, e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
		});

		registerAfterEvent(ActionName.ADD_COL, e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
		});

		registerAfterEvent(ActionName.REMOVE_COL, e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
		});

		registerAfterEvent(ActionName.REMOVE_ROW, e -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
		});
	}

	/**
	 * 插入行
	 */
	public void insertRow() {
		// Uses the selection's start row; throws the select-a-cell error when no selection is
		// cached.
		updateRowAndCol2View("insertRow", getSpreadSelector().getStartRow());
	}

	public void insertCol() {
		updateRowAndCol2View("insertCol", getSpreadSelector().getStartCol());
	}

	public void deleteRow() {
		updateRowAndCol2View("deleteRow", getSpreadSelector().getStartRow());
	}

	public void deleteCol() {
		updateRowAndCol2View("deleteCol", getSpreadSelector().getStartCol());
	}

	/**
	 * Wraps the single index as method and data invoke params, so an AskExcuteInfo can be built
	 * the same way as for posted client data.
	 */
	public void updateRowAndCol2View(String method, Integer val) {
		SpreadPostDataInfo data = new SpreadPostDataInfo();
		LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
		List<Integer> vals = new ArrayList<>();
		vals.add(val);
		invokeParams.put("method", method);
		invokeParams.put("data", vals);
		data.setInvokeParams(invokeParams);
		AskExcuteInfo askExcuteInfo = new AskExcuteInfo(data);
		updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), askExcuteInfo);
	}

	/**
	 * 显示 公式编辑框
	 *
	 * @param row 目标行号
	 * @param col 目标列号
	 */
	public void showFormulaPanel(int row, int col) {
		// The base plugin always answers a formula-panel request with a "not supported" tip.
		getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。", "SpreadBasePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * f7 开启 f7 选中单元格（记录坐标信息）
	 */
	public void spreadF7Click(int row, int col) {
		// Stores the clicked cell as a position string, passing the column as x and the row as y.
		getPageCache().put("f7select", ExcelUtils.xy2Pos(col, row));
	}

	/**
	 * F7 查询回填时记录单元格坐标。
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		// Same cache entry as spreadF7Click, so the latest F7 click or lookup wins.
		getPageCache().put("f7select", ExcelUtils.xy2Pos(args.getC(), args.getR()));
	}

	/**
	 * Prefers the cached F7 cell; otherwise falls back to the selection start row, which throws
	 * when neither is cached.
	 */
	public int getF7SelectRow() {
		String f7select = getPageCache().get("f7select");
		if (StringUtils.isNotEmpty(f7select)) {
			return ExcelUtils.pos2Y(f7select);
		}
		return getSelectorStartRow();
	}

	public int getF7SelectCol() {
		String f7select = getPageCache().get("f7select");
		if (StringUtils.isNotEmpty(f7select)) {
			return ExcelUtils.pos2X(f7select);
		}
		return getSelectorStartCol();
	}

	/**
	 * After removal, getF7SelectRow and getF7SelectCol fall back to the cell selection.
	 */
	public void removeF7SelectCache() {
		getPageCache().remove("f7select");
	}

}
