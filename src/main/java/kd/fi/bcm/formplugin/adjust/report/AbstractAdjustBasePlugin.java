/*
 * Base form plugin for spreadsheet-style adjustment entry pages. It registers before and after
 * handlers for spread events: cell select, add or remove row and column, value updates and formula
 * updates. Most of these handlers end in doAfterSpreadEventHandle, which runs error collection and
 * then invokes the sheet handler's queued commands. The adjustment model and the spread model load
 * lazily from an instance field, then the page cache, then form parameters or the adjustment
 * model's data, and are written back to the page cache. Organisation F7 filters come from the
 * adjustment process type and from each row's merge node.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerPluginProxy;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionPluginManger;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustAfterSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorPluginExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Several methods here are empty hooks (formula handlers, multi-value after handler, validator
 * setup, filter view) that subclasses override. The base class only wires the events and manages
 * the cached models and helper objects, each created once on first use.
 */
public class AbstractAdjustBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier, MainPage, IAdjustSpiltScrean {
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String ENTITY_SIGN = "entitysign";
	private static final String OPEN_TYPE = "opentype";
	protected static final String LONG_NUMBER = "longnumber";
	/**
	 * Page cache key under which spreadValidate stores the serialized row indexes reported by the
	 * validators.
	 */
	protected static final String key_effectRow = "effectRow";
	/**
	 * Used both as the page cache key and as the form custom parameter name for the serialized
	 * adjustment model. It is non-final, so subclasses can change it.
	 */
	protected String KEY_ADJUST_MODEL = "adjust_model";
	/**
	 * clearSpreadModel removes this entry, so the next getSpreadModel call rebuilds the spread
	 * from the adjustment model's data.
	 */
	protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
	protected boolean isInitPage = false;
	/**
	 * Built once by getCtx and reused. clearSpreadModel does not reset it.
	 */
	private AdjustOperationContext ctx;
	protected AdjustModel adjust;
	/**
	 * The in-memory spread model, which takes precedence over the page cache copy in
	 * getSpreadModel.
	 */
	protected SpreadManager spread;
	private AdjustErrorCatcher errorCatcher;
	private AreaPositionManger areaPositionManger;
	private AdjustSpreadActionHandlerProxy adjustSpreadActionHandlerProxy;
	private AdjustSpreadValidatorExecute spreadValidatorExecute;
	private AdjustInputMemberReader inputMemberReader;
	/**
	 * Maps column signs such as ischanged or bcm_mergenode to column indexes. createOrGetIndexMap
	 * rebuilds it from the sheet when it is null or empty.
	 */
	protected Map<String, Integer> indexMap;

	/**
	 * The UPDATE_VALUE and UPDATE_FORMULA after handlers do not call doAfterSpreadEventHandle.
	 * Every other after handler registered here ends with it, so errors are raised and queued
	 * commands are sent to the client.
	 */
	protected void initSpreadListener() {
		registerAfterEvent(ActionName.CELL_SELECT, e -> {
			handleCellSelectEvent(e);
			doAfterSpreadEventHandle();
		});

		registerBeforeEvent(ActionName.REMOVE_COL, this::handleDealCol2RowBeforeEvent);
		registerBeforeEvent(ActionName.REMOVE_ROW, this::handleDealCol2RowBeforeEvent);
		registerBeforeEvent(ActionName.ADD_ROW, this::handleDealCol2RowBeforeEvent);
		registerBeforeEvent(ActionName.ADD_COL, this::handleDealCol2RowBeforeEvent);
		registerAfterEvent(ActionName.REMOVE_COL, e -> {
			handleDealCol2RowAfterEvent(e);
			doAfterSpreadEventHandle();
		});
		registerAfterEvent(ActionName.REMOVE_ROW, e -> {
			handleDealCol2RowAfterEvent(e);
			doAfterSpreadEventHandle();
		});
		registerAfterEvent(ActionName.ADD_ROW, e -> {
			handleDealCol2RowAfterEvent(e);
			doAfterSpreadEventHandle();
		});
		registerAfterEvent(ActionName.ADD_COL, e -> {
			handleDealCol2RowAfterEvent(e);
			doAfterSpreadEventHandle();
		});

		// The before handler reads the posted cells from the event param and may remove entries
		// from that list in place.
		registerBeforeEvent(ActionName.UPDATE_MULVALUE, e -> {
			SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getParam();
			handleUpdateMulvalueBeforeEvent(postDataInfos.getValues());
		});

		registerAfterEvent(ActionName.UPDATE_VALUE, this::handleUpdateValueEvent);
		// Multi-value and multi-formula updates mark the page as modified after flushing, while
		// single-cell value updates do not.
		registerAfterEvent(ActionName.UPDATE_MULVALUE, e -> {
			SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getSource();
			handleUpdateMulvalueAfterEvent(postDataInfos.getValues());
			doAfterSpreadEventHandle();
			setModifyStatus(true);
		});

		registerBeforeEvent(ActionName.UPDATE_FORMULA, this::handleUpdateFormulaBeforeEvent);
		registerAfterEvent(ActionName.UPDATE_FORMULA, this::handleUpdateFormulaAfterEvent);
		registerAfterEvent(ActionName.UPDATE_MULFORMULA, e -> {
			doAfterSpreadEventHandle();
			setModifyStatus(true);
		});
	}

	/**
	 * Hook returning the column signs whose cells are reset and dropped when pasted.
	 * handleUpdateMulvalueBeforeEvent maps these signs to indexes through the index map.
	 */
	protected Set<String> getNoNeedManualChangedColNumSet() {
		return Collections.emptySet();
	}

	/**
	 * 页面js事件执行完毕数据传递回java端后进入该方法，所有工作完成后该方法不再执行任何其他逻辑
	 */
	protected void doAfterSpreadEventHandle() {
		afterCollectError();
		getAdjustSheetHandler().invokeCommands();
	}

	protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {

	}

	private void handleUpdateFormulaAfterEvent(NotifyEvent notifyEvent) {

	}

	/**
	 * Filters pasted cells before they are applied; each entry is a map keyed r and c. Cells on
	 * rows below 1 get their current sheet value pushed back and are removed. Cells in protected
	 * columns are reset to null and removed. Example: entries at (0,3) and (5,2), with column 2
	 * protected, are both removed, leaving the list empty.
	 */
	protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
		// A sign missing from the index map maps to null, and a null never equals an int column,
		// so it blocks nothing.
		Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
				.map(p -> createOrGetIndexMap().get(p)).collect(Collectors.toSet());
		values.removeIf(cellData -> {
			int row = Integer.parseInt(cellData.get("r").toString());
			int col = Integer.parseInt(cellData.get("c").toString());
			if (row < 1) {
				// Pushes the cell's current model value back so the client view discards the
				// pasted text.
				getAdjustSheetHandler().setCellValue(row, col,
						getEffectiveSheet().getCell(row, col).getValue(), true);
				// Returning true makes removeIf drop the entry from the list.
				return true;
			}
			if (noNeedManualChangedColSet.contains(col)) {
				getAdjustSheetHandler().setCellValue(row, col,
						null, true);
				return true;
			}
			return false;
		});
	}

	protected void handleCellSelectEvent(NotifyEvent e) {
		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
		// The selected rows are stored serialized in the page cache under spread_selectrows so
		// later requests can read them.
		getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(data.getSelRows()));
	}

	protected void handleUpdateValueEvent(NotifyEvent e) {

	}

	protected void handleUpdateCellvalue(int row, int col, Object input) {
		// Routes a single-cell update through the multi-value after hook by wrapping row, column
		// and value into a one-element list.
		handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
	}

	protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> values) {

	}

	protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {

		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		// For row actions, index 0 anywhere in the list cancels. This handler is registered for
		// adding rows and columns as well as removing them.
		ActionName rowActionName = excuteinfo.getActionname();
		if ((ActionName.ADD_ROW == rowActionName || ActionName.REMOVE_ROW == rowActionName)
				&& excuteinfo.getOperationdata().contains(0)) {
			getView().showTipNotification(
					ResManager.loadKDString("删除时不能包含分录头。", "AbstractAdjustBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
			e.setCancel(true);
			return;
		}
		// Passing the header check hands over to the status and entity-column checks, which may
		// also cancel the event.
		RemoveOrAddRowCol(e);
	}

	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		// A cancelled before event leaves the sheet unchanged, so the page is not marked modified.
		if (e.isCancel())
			return;
		setModifyStatus(true);
		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		updateRowAndCol(excuteinfo);
	}

	@Override
	public void afterItemClick(ItemClickEvent evt) {
		doAfterSpreadEventHandle();
	}

	@Override
	public void destory() {
		// Queued commands are flushed before the base teardown runs.
		doAfterSpreadEventHandle();
		super.destory();
	}

	@Override
	public void afterDealMsg(CommandParam com) {
		doAfterSpreadEventHandle();
	}

	@Override
	public void doAfterNotify(NotifyEvent event) {
		super.doAfterNotify(event);
	}

	/**
	 * The flag lives in the page cache as "1" so it survives across requests. False removes the
	 * key, and isModifyStatus treats a missing key as unmodified.
	 */
	protected void setModifyStatus(boolean isModifyStatus) {
		if (isModifyStatus) {
			getPageCache().put("modifyStatus", "1");
		} else {
			getPageCache().remove("modifyStatus");
		}
	}

	protected boolean isModifyStatus() {
		return "1".equals(getPageCache().get("modifyStatus"));
	}

	@Override
	public void afterSpreadEventHandle(ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		doAfterSpreadEventHandle();
	}

	/**
	 * 一些特殊的字段需要获取模型、期间、场景的情况。
	 */
	public AdjustOperationContext getCtx() {
		// Scenario, year and period come from the op_scene, op_year and op_period form parameters.
		// Each falls back to the adjustment model's own id when its parameter is absent.
		if (ctx == null) {
			long sceneId = getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
			long yearId = getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
			long periodId = getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
			this.ctx = new AdjustOperationContext(getAdjustModel().getModelId(), sceneId, yearId, periodId);
			// cslscheme is cast straight to Long, so that custom parameter must be a Long or
			// absent.
			ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
			ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
			// src_page is fixed to the draft adjustment page whichever subclass is running.
			ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
			ctx.addUserObject("process", getAdjustModel().getProcess());
		}
		return ctx;
	}

	public AreaPositionManger getAreaPositionManger() {
		if (this.areaPositionManger == null) {
			this.areaPositionManger = new AreaPositionPluginManger(this);
		}
		return this.areaPositionManger;
	}

	public AdjustInputMemberReader getInputMemberReader() {
		if (this.inputMemberReader == null) {
			this.inputMemberReader = new AdjustInputMemberReader(getCtx());
		}
		return this.inputMemberReader;
	}

	/**
	 * Drops every cached piece derived from the spread: the in-memory model, the index map, area
	 * positions, the sheet handler proxy and the page cache copy. The adjustment model and ctx are
	 * kept, so the next getSpreadModel reloads from getAdjustModel().getData().
	 */
	public void clearSpreadModel() {
		this.spread = null;
		this.indexMap = null;
		getAreaPositionManger().clear();
		this.adjustSpreadActionHandlerProxy = null;
		getPageCache().remove(KEY_SPREAD_MODEL);
	}

	public AdjustSpreadActionHandlerProxy getAdjustSheetHandler() {
		if (adjustSpreadActionHandlerProxy == null) {
			this.adjustSpreadActionHandlerProxy = new AdjustSpreadActionHandlerPluginProxy(this);
		}
		return adjustSpreadActionHandlerProxy;
	}

	public AdjustErrorCatcher getErrorCatcher() {
		if (this.errorCatcher == null) {
			this.errorCatcher = new AdjustErrorCatcher(getView());
		}
		return this.errorCatcher;
	}


	/**
	 * On first creation, every form custom parameter is copied into the validator context as a
	 * user object.
	 */
	public AdjustSpreadValidatorExecute getSpreadValidatorExecute() {
		if (this.spreadValidatorExecute == null) {
			this.spreadValidatorExecute = new AdjustSpreadValidatorPluginExecute(this);
			getView().getFormShowParameter().getCustomParams().forEach(
					(k, v) -> spreadValidatorExecute.getCtx().addUserObject(k, v));
		}
		return this.spreadValidatorExecute;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		spreadValidate(evt.getItemKey());
	}

	/**
	 * Runs on every toolbar click. It sets the item key as the operation, lets subclasses add
	 * validators, executes them and runs error collection before caching the effect rows. When the
	 * run returns null effect rows, the rows cached by an earlier click stay in place.
	 */
	protected void spreadValidate(String itemKey) {
		getSpreadValidatorExecute().setOperationKey(itemKey);
		initSpreadValidators(getSpreadValidatorExecute());
		getSpreadValidatorExecute().excute();
		afterCollectError();
		List<Integer> effectRowList = getSpreadValidatorExecute().getEffectRows();
		if (effectRowList != null) {
			getPageCache().put(key_effectRow, toByteSerialized(effectRowList));
		}
	}

	/**
	 * Uses a separate executor holding only the after-spread validator on the current sheet. The
	 * cached executor and the effect rows in the page cache are left untouched.
	 */
	protected List<Integer> getRealEffectRows() {
		AdjustSpreadValidatorExecute spreadValidatorExecute = new AdjustSpreadValidatorExecute(getErrorCatcher(),
				getCtx(), getAdjustModel(), getEffectiveSheet());
		spreadValidatorExecute.addValidator(new AdjustAfterSpreadValidator());
		spreadValidatorExecute.excute();
		return spreadValidatorExecute.getEffectRows();
	}

	protected void initSpreadValidators(AdjustSpreadValidatorExecute effectiveSheetValidator) {
	}

	protected void afterCollectError() {
		getErrorCatcher().throwError();
	}

	@Override
	public void checkPerm(String opkey) {
		// 取消提交、审核与提交、审核权限为一个。
		if ("btn_cancel_submit".equals(opkey)) {
			opkey = "btn_submit";
		} else if ("btn_cancel_ratify".equals(opkey)) {
			opkey = "btn_ratify";
		}
		// Permission is checked against the view's entity id using the mapped key.
		super.checkPerm(opkey, getView().getEntityId());
	}

	/**
	 * Writes "1" into the ischanged column of each given row, then flags the sheet handler for
	 * invocation. The index map must contain ischanged for the lookup to yield a column.
	 */
	protected void addChangeDataSign(Integer... rows) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		for (int row : rows) {
			getEffectiveSheet().getCell(row, indexmap.get("ischanged")).setValue("1");
		}
		cacheSpreadModel();
	}

	@Override
	protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
		getAdjustSheetHandler().setCellValue(
				(Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()),
				(Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()),
				e.get(SpreadProperties.UpdataValueMethod.V.k()));
	}

	@Override
	protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
		item.forEach(e -> getAdjustSheetHandler().
				setCellValue((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()),
						(Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()),
						e.get(SpreadProperties.UpdataValueMethod.V.k())));
	}

	/**
	 * Guards run before rows or columns are added or removed. Audited or committed entries are
	 * locked, a row action whose first index is 0 is refused, and removing a column is refused
	 * when any cell in it carries an entitysign. Each refusal cancels the event and shows a tip.
	 */
	protected void RemoveOrAddRowCol(NotifyEvent e) {

		if (getAdjustModel() != null) {
			String status = getAdjustModel().getStatus();
			if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
				e.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("当前分录已审核，不能进行此项操作。", "AbstractAdjustBasePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			} else if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
				e.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("当前分录已提交，不能进行此项操作。", "AbstractAdjustBasePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}

		}

		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		List<Integer> nums = excuteinfo.getOperationdata();
		ActionName actionname = excuteinfo.getActionname();
		if (CollectionUtils.isNotEmpty(nums) && nums.get(0) == 0 && (ActionName.ADD_ROW == actionname || ActionName.REMOVE_ROW == actionname)) {
			e.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "AbstractAdjustBasePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		Sheet sheet = getEffectiveSheet();

		// Scans every row of each column to be removed. For example, removing column 4 whose row-0
		// cell has entitysign debit cancels at once.
		if (ActionName.REMOVE_COL == actionname) {
			int MaxRows = sheet.getMaxRowCount();
			for (Integer col : nums) {
				for (int i = 0; i < MaxRows; i++) {
					Cell cell = sheet.getCell(i, col);
					if (cell != null && cell.getUserObject(ENTITY_SIGN) != null) {
						e.setCancel(true);
						getView().showTipNotification(
								ResManager.loadKDString("当前列不可删除。", "AbstractAdjustBasePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
						return;
					}
				}

			}
		}

	}

	protected void dealUpdateValue(Cell selectCell) {

	}

	protected void dealSpecialCellValue(Cell selectCell) {

	}

	protected void handleUpdateValueEvent(Cell cell) {

	}

	/**
	 * Blanks debit, credit, groupnum and dseq in the given cell's row. Each is cleared both in the
	 * server sheet and through the handler's update commands, and signs without a header column
	 * are skipped.
	 */
	protected void clearData(Cell cell) {
		List<String> clears = new ArrayList<String>(10);
		clears.add("debit");
		clears.add("credit");
		clears.add("groupnum");
		clears.add("dseq");
		Sheet effectiveSheet = getEffectiveSheet();
		Cell de;
		for (String sign : clears) {
			de = getHeaderBySign(sign);
			if (de != null) {
				effectiveSheet.getCell(cell.getRow(), de.getCol()).setValue(null);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(
						AdjustModelUtil.packedUpdateCellMap(cell.getRow(), de.getCol(), null)));
			}
		}
	}

	/**
	 * Scans row by row, then column by column, and returns the first cell whose entitysign equals
	 * the sign, or null when none matches.
	 */
	protected Cell getHeaderBySign(String sign) {
		Sheet sheet = getEffectiveSheet();
		int maxRow = sheet.getMaxRowCount();
		int maxCol = sheet.getMaxColumnCount();
		for (int row = 0; row < maxRow; row++) {
			for (int col = 0; col < maxCol; col++) {
				Cell cell = sheet.getCell(row, col);
				if (sign.equals(cell.getUserObject(ENTITY_SIGN))) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * For each given row, applies F7 styling to every column whose header sign starts with bcm_.
	 */
	protected void setF7Cell(List<Integer> nums) {
		int maxCol = getEffectiveSheet().getMaxColumnCount();
		for (int i : nums) {
			for (int j = 0; j < maxCol; j++) {
				Cell cell = getHeader(j);
				if (cell != null && ((String) cell.getUserObject(ENTITY_SIGN)).startsWith("bcm_")) {
					getAdjustSheetHandler().setCellF7Style(i, j, 1, 1, 0, 0);
				}
			}
		}

	}

	/**
	 * Resolution order is instance field, page cache, form custom parameter, then a new empty
	 * model. The winning model is always written back to the page cache, so later requests read it
	 * from there.
	 */
	public AdjustModel getAdjustModel() {
		if (this.adjust != null)
			return this.adjust;
		// 从缓存中获取
		String serial = getPageCache().get(KEY_ADJUST_MODEL);
		Predicate<String> p = StringUtils::isEmpty;
		if (p.test(serial)) {
			// 从参数中获取
			serial = (String) getFormCustomParam(KEY_ADJUST_MODEL);
		}
		if (!p.test(serial)) {
			// 从序列化内容中解析
			this.adjust = getAdjustModelFromSerial(serial);
		} else {
			// 如无参数，新建模型
			this.adjust = new AdjustModel();
		}
		getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(this.adjust));
		return this.adjust;
	}

	protected AdjustModel getAdjustModelFromSerial(String serial) {
		return (AdjustModel) deSerializedBytes(serial);
	}

	protected String toSerialAdjustModel(AdjustModel model) {
		return toByteSerialized(model);
	}

	/**
	 * Writes only the page cache; the adjust field keeps its current object.
	 */
	protected void cacheAdjustModel(AdjustModel model) {
		getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(model));
	}

	/**
	 * All operations in this class work on the first sheet of the workbook.
	 */
	protected Sheet getEffectiveSheet() {
		return getSpreadModel().getBook().getSheet(0);
	}

	@Override
	public SpreadManager getSpreadModel() {
		// cache先取
		if (this.spread != null) {
			return this.spread;
		}
		// 其次从缓存中序列化
		String schema = getPageCache().get(KEY_SPREAD_MODEL);
		Predicate<String> p = StringUtils::isEmpty;
		boolean hasCache = true;
		if (p.test(schema)) {
			// 如无值 先获取分录模型的SCHEMA
			schema = getAdjustModel().getData();
			hasCache = false;
		}
		if (!p.test(schema)) {
			// Both the cached copy and the adjustment data are decoded with the adjust-specific
			// deserializer.
			this.spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(schema);
		} else {
			this.spread = buildSpread(false);
		}
		// When the model did not come from the page cache, cell states are reset to unchanged and
		// the handler is flagged for invocation. This covers a model taken from the adjustment
		// data or newly built.
		if (!hasCache) {
			SpreadUtils.updateCellOnUnchangeState(this.spread.getBook(), false);
			cacheSpreadModel();
		}
		return this.spread;
	}

	/**
	 * 分录模型没有值时构建一个spread模型
	 */
	protected SpreadManager buildSpread(boolean hasSpread) {
		SpreadManager spread;
		if (hasSpread) {
			spread = getSpreadModel();
			spread.setFilter(builderFiltView());
		} else {
			String name = getAdjustModel().getName();
			if (StringUtils.isEmpty(name)) {
				name = ResManager.loadKDString("底稿式分录", "AbstractAdjustBasePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
			}
			spread = new SpreadManager(name, builderFiltView());
		}
		this.spread = spread;
		getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(this.spread));

		return this.spread;
	}

	/**
	 * Hook; the base returns null, so new spreads get no filter view unless a subclass supplies
	 * one.
	 */
	protected FilterView builderFiltView() {
		return null;
	}

	public String toSerialSpreadModel(SpreadManager spread) {
		return toByteSerialized(spread);
	}

	protected String getSpreadModelSerial() {
		return toSerialSpreadModel(getSpreadModel());
	}

	/**
	 * Does not write the page cache; it only sets the handler's need-invoke flag, which takes
	 * effect when invokeCommands runs.
	 */
	public void cacheSpreadModel() {
		getAdjustSheetHandler().setNeedInvoke(true);
	}

	@Override
	public void cacheSpreadModel(SpreadManager sm) {
		// Replaces the current model and points the sheet handler at it before flagging
		// invocation.
		this.spread = sm;
		getAdjustSheetHandler().setSpreadManager(sm);
		getAdjustSheetHandler().setNeedInvoke(true);
	}

	/**
	 * Maps the process code to an org scope: 2 for CCADJ, EJE, ADJ and CADJ, 1 for DADJ and DEJE,
	 * 0 otherwise. getOrgFilterList treats 2 as descendants excluding the node itself. Other
	 * values mean the node plus its descendants, and 1 also limits to non-leaf orgs.
	 */
	protected int parseOrgScope() {
		switch (getAdjustModel().getProcess()) {
		case "CCADJ":
		case "EJE":
		case "ADJ":
		case "CADJ":
			return 2;
		case "DADJ":
		case "DEJE":
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * 设置参照引用的参照过滤条件
	 */
	protected void setOrgFilter(BasedataEdit ed, int row, String entitysign) {
		ed.setQFilters(getOrgFilterList(parseOrgScope(), row, entitysign));
	}

	/**
	 * Row -1 or the bcm_mergenode sign forces scope 1; otherwise the row's merge-node longnumber
	 * replaces the entity field's. Example: process ADJ on row 3 with merge node A!B yields
	 * longnumber != A!B and like A!B!%. When merging in spread, the second filter is
	 * parent.longnumber = A!B instead.
	 */
	protected List<QFilter> getOrgFilterList(int orgScopeType, int row, String entitysign) {
		String value = (String) getFormCustomParam(OPEN_TYPE);
		QFBuilder orgQFb = new QFBuilder("model", "=", getAdjustModel().getModelId());
		// Any non-null opentype parameter excludes exchange-rate orgs.
		if (value != null) {
			orgQFb.add("isexchangerate", "=", "0");
		}
		String plongnumber = ((DynamicObject) getModel().getValue("entity")).getString(LONG_NUMBER);
		// 如果改列不是当前列，则默认为可选择本节点及下层节点
		if (row == -1 || entitysign.equals("bcm_mergenode")) {
			orgScopeType = 1;
		} else {
			indexMap = createOrGetIndexMap();
			Integer mergeIndex = indexMap.get("bcm_mergenode");
			if (mergeIndex != null) {
				if (getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER) != null) {
					plongnumber = (String) getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER);
				} else {
					plongnumber = null;
				}
			}
		}
		// With no parent known, only descendants of the default consolidation scheme root are
		// allowed.
		if (plongnumber == null) {
			DynamicObject org = getDefaultCslOrg();
			plongnumber = org.getString(LONG_NUMBER);
			orgQFb.and(LONG_NUMBER, "like", plongnumber + "!%");
		} else if (orgScopeType == 2) {
			orgQFb.and(LONG_NUMBER, "!=", plongnumber);
			// 合并家组只是本层。
			if (getAdjustModel().isMergeinspread()) {
				orgQFb.and("parent." + LONG_NUMBER, "=", plongnumber);
			} else {
				orgQFb.and(new QFilter(LONG_NUMBER, "like", plongnumber + "!%"));
			}
		} else {
			orgQFb.and(
					new QFilter(LONG_NUMBER, "like", plongnumber + "!%").or(LONG_NUMBER, "=", plongnumber));
		}
		if (orgScopeType == 1) {
			orgQFb.add("isleaf", "=", "0");
		}
		// 过滤条件为选择的合并体系
		orgQFb.and("cslscheme", "=", getModel().getValue("cslscheme_id"));
		// Excludes storage type 1 and adds the read-or-write permission filter on Entity dimension
		// members.
		orgQFb.and("storagetype", "!=", "1");
		QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(
				MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree",
				"id");
		orgQFb.add(readOrWritePermFilter);
		return orgQFb.toList();
	}

	/**
	 * Uses the cslscheme form parameter, else the entity field's scheme id. It queries that
	 * scheme's and model's bcm_entitymembertree node whose parent number is Entity, held in
	 * ThreadCache under scheme id plus model id.
	 */
	protected DynamicObject getDefaultCslOrg() {
		Object cslid = getView().getFormShowParameter().getCustomParam("cslscheme");
		if (cslid == null) {
			cslid = ((DynamicObject) getValue("entity")).getLong("cslscheme.id");
		}

		Object finalCslid = cslid;
		return ThreadCache.get(finalCslid.toString() + getAdjustModel().getModelId(),
				() -> QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber",
						new QFilter[] { new QFilter("model", "=", getAdjustModel().getModelId()),
								new QFilter("cslscheme", "=", LongUtil.toLong(finalCslid)),
								new QFilter("parent.number", "=", "Entity") }));
	}

	/**
	 * 表格中任一单元格带有成员数据时返回false
	 */
	protected boolean ifComCanChange() {
		Sheet sheet = getEffectiveSheet();
		for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
			for (int j = 0; j < sheet.getMaxRowCount(); j++) {
				Cell cell = sheet.getCell(j, i);
				if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the topmost cell in the column that has an entitysign, or null when the column has
	 * none.
	 */
	protected Cell getHeader(int col) {
		int maxRow = getEffectiveSheet().getMaxRowCount();
		for (int i = 0; i < maxRow; i++) {
			Cell cell = getEffectiveSheet().getCell(i, col);
			if (cell.getUserObject(ENTITY_SIGN) != null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * An empty map is rebuilt on each call. clearSpreadModel nulls the map so a new spread gets
	 * fresh indexes.
	 */
	protected Map<String, Integer> createOrGetIndexMap() {
		if (this.indexMap == null || indexMap.isEmpty()) {
			this.indexMap = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet());
			return this.indexMap;
		}
		return indexMap;
	}

	/**
	 * Keeps the columns left after excluding amount, rate, sequence, description and bookkeeping
	 * signs. Their order follows the map's iteration order.
	 */
	protected List<Integer> getDimensionCol(Map<String, Integer> indexmap) {
		List<Integer> hasEntityCol = new ArrayList<>(10);
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String key = entry.getKey();
			if (!"groupnum".equals(key) && !"dseq".equals(key)
					&& !"description".equals(key) && !key.startsWith("debit")
					&& !key.startsWith("credit") && !key.startsWith("summoney") && !key.startsWith("rate")
					&& !"cvtbeforedebit".equals(key) && !"cvtbeforecredit".equals(key)
					&& !"cvtbeforesummoney".equals(key) && !"entryrowtype".equals(key)
					&& !"entrysource".equals(key) && !"ischanged".equals(key)
					&& !"linksource".equals(key) && !"calculatecontent".equals(key)) {
				hasEntityCol.add(entry.getValue());
			}
		}
		return hasEntityCol;
	}

	/**
	 * Hides the entryrowtype column on the client; the map must contain that sign.
	 */
	protected void hideEntryRowTypeColumn(Map<String, Integer> indexmap) {
		SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), getSpreadKey(),
				new int[] { indexmap.get("entryrowtype") }, false);
	}

	@Override
	public long getModelId() {
		// When the base id is null or 0, falls back to the model custom parameter. It then sets
		// the form's model field if that property exists and caches the id under KEY_MODEL_ID. It
		// returns 0 when no id is found.
		Long modelId = super.getModelId();
		if (modelId == null || modelId == 0) {
			modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
			if (modelId != null && modelId != 0) {
				if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
					getModel().setValue("model", modelId);
				}
				getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
			}
		}
		if (modelId == null) {
			return 0L;
		}
		return modelId.longValue();
	}

	
	@Override
	public boolean isSpiltScreanModel() {
		// Base pages never report split-screen mode.
		return false;
	}

}
