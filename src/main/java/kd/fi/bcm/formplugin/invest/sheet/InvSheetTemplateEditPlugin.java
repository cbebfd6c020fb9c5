/*
 * Drives the editor for an investment sheet template held in a spreadsheet control named
 * template_spread: opening, laying out accounts, binding formulas and accounts to cells, saving,
 * enabling, disabling and refreshing. Toolbar clicks go through the ITEM_CLICK map and child-form
 * results through the CLOSED_CALL_BACK map; the closing event reaches those parameterless handlers
 * through a thread-local. Saving is a client round trip: callSpreadJSToSave asks the page for
 * formulas, updateFormula syncs them into the server-side sheet and asks for the spread JSON, and
 * actionSave persists the template in one transaction. Page-cache flags carry the unsaved-change
 * state, the enable request and the open-entry-page request across these separate requests. The
 * sheet user objects startRow and startCol mark where the header starts; accounts follow the
 * header down one column in the default layout, or along one row in the float-row layout.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SharescaleTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 投资表样模板-表单插件
 *
 */
public class InvSheetTemplateEditPlugin extends AbstractTemplateBasePlugin {

	/**
	 * Application key passed to ResManager.loadKDString for every localized message in this class.
	 */
	protected static final String CUR_APP = "fi-bcm-formplugin";
	private static final String FORMULA_PICKER_P_BACK = "formulaPickerPBack";
	private static final String CHANGE_FLAG = "changeFlag";
	private static final String OPEN_ENTRY_SET_PAGE = "openEntrySetPage";
	private static final String START_ROW = "startRow";
	private static final String START_COL = "startCol";
	/**
	 * Holds the ClosedCallBackEvent only while closedCallBack runs, so the handler methods in
	 * CLOSED_CALL_BACK can read it without a parameter. It is removed in a finally block so the
	 * event never stays on a pooled thread after the request.
	 */
	private static final ThreadLocal<Object> CALL_BACK_PARAM = new ThreadLocal<>();
	private static final String HEAD_FONT = "normal normal bold 14px 宋体";
	private static final String INV_RELATION_RANGE_BACK_COLOR = "#b9b9b9";
	private static final String SEARCH_RANGE_BACK_COLOR = "#9bc2e6";
	private static final String BORDER_COLOR = "#000000";
	private static final String BORDER_STYLE = "thin";
	private static final String AREA_BORDER_STYLE = "medium";
	private static final String DATA_CHANGE = "datachange";
	private static final String DATA_REFRESH = "dataRefresh";
	private static final String ENABLE_FLAG = "enable";
	/**
	 * Key for the data-unit or zero-column setting; it is public so code outside this class can
	 * use the same key.
	 */
	public static final String ZERO_COLUMNS = "zeroColumns";
	/**
	 * Key in the template model for the applicable-scene map; fillTemplateModel and doSave expect
	 * that map to hold a non-empty list under "items".
	 */
	public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";

	/**
	 * Registers the toolbar listener, wraps the built-in row and column listeners so they also
	 * mark the page changed, and adds before-listeners that keep the header start position in step
	 * with inserted or removed rows and columns.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		addItemClickListeners(ToolBarAp.TAG);
		// Each wrapped after-listener first runs the listener it replaced and then sets the change
		// flag; see registerAllAfterEvent.
		registerAllAfterEvent(EventConstant.ActionName.ADD_ROW, EventConstant.ActionName.REMOVE_ROW, EventConstant.ActionName.ADD_COL, EventConstant.ActionName.REMOVE_COL, EventConstant.ActionName.INSERT_COPIED_CELL);
		// 监听单元格值变更，设置变更标识
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			// A cleared cell also loses its formula and its bound account id, name and number, so
			// an emptied account cell is not written out as a layout row on the next save.
			Cell cell = (Cell)e.getSource();
			if (cell.getValue() == null) {
				cell.setFormula(null);
				cell.clearAllUserObject();
			}
			setChange();
		});
		// For a cell in the account area, the typed text is resolved to an account by
		// initAccCellByValue and the original update is cancelled. That method writes the resolved
		// value, or an empty value when nothing matches, to both the server cell and the client.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Cell cell = (Cell)e.getSource();
			TemplateModel templateModel = getTemplateModel();
			String spreadType = (String)templateModel.get("spreadtype");
			Object newValue = e.getParam();
			// With no layout type the sheet has no start positions yet, and isAccCellArea casts
			// those user objects to int, so it must not run.
			if (StringUtils.isBlank(spreadType) || newValue == null) {
				return;
			}
			boolean floatRow = isFloatRow(spreadType);
			// 科目区域的输入按编码匹配科目
			if (isAccCellArea(cell, floatRow)) {
				String value = String.valueOf(newValue);
				initAccCellByValue(cell, value);
				e.setCancel(true);
			}
		});
		// In the default layout the header runs down the rows, so any removed row from the start
		// row to the end of the header is rejected. In the float-row layout only the start row
		// itself is protected.
		registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
			try {
				freshStartPosition(e, START_ROW, (startPosition, changeRows) -> newStartPositionAfterRemove(startPosition, changeRows, !isPresentFloatRow()));
			} catch (NotificationException ex) {
				// calculateStartPosition reports the offending positions as comma-separated
				// 1-based numbers; they fill the message and the removal is cancelled, so the
				// sheet and the stored start position stay as they were.
				getView().showTipNotification(getHeadRowRemoveMsg(ex.getMessage()));
				e.setCancel(true);
			}
		});
		registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> {
			try {
				freshStartPosition(e, START_ROW, (startPosition, changeRows) -> newStartPositionAfterAdd(startPosition, changeRows, !isPresentFloatRow()));
			} catch (NotificationException ex) {
				getView().showTipNotification(getHeadRowAddMsg(ex.getMessage()));
				e.setCancel(true);
			}
		});
		// Column events pass the opposite flag to row events: in the float-row layout the header
		// runs across columns, so the whole header span is protected for column changes.
		registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> {
			try {
				freshStartPosition(e, START_COL, (startPosition, changeRows) -> newStartPositionAfterRemove(startPosition, changeRows, isPresentFloatRow()));
			} catch (NotificationException ex) {
				getView().showTipNotification(getHeadColRemoveMsg(ex.getMessage()));
				e.setCancel(true);
			}
		});
		registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> {
			try {
				freshStartPosition(e, START_COL, (startPosition, changeRows) -> newStartPositionAfterAdd(startPosition, changeRows, isPresentFloatRow()));
			} catch (NotificationException ex) {
				getView().showTipNotification(getHeadColAddMsg(ex.getMessage()));
				e.setCancel(true);
			}
		});
	}

	/**
	 * Order matters here: custom formulas are registered on the client before the JSON that uses
	 * them is loaded, and account ids are rebound before the model is recached and the JSON is
	 * pushed.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		registerFormula();
		TemplateModel template = getTemplateModel();
		// Scenes are fetched only when the cached model has none, so scenes already set on the
		// model are not replaced by the stored ones.
		if (template.get(TMPL_SCENE_CACHE) == null) {
			template.put(TMPL_SCENE_CACHE, PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.INVELIM, template.getGroup()));
		}
		// 按科目编码重新匹配单元格绑定的拓展维成员id
		resetExtDimId(template);
		// 先从表样模板JSON取数据
		SpreadManager spreadManager = getSpreadModel();
		// A template that has no stored spread JSON yet shows the JSON of the server-side workbook
		// instead.
		String json = template.getSpreadJson() != null ? template.getSpreadJson() : spreadManager.getBook().toJSon();
		reCacheTemplateModel(template);
		// 控制视图的状态，按钮状态
		intViewByStatus();
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", json);
		// Turns off copying Excel styles with paste in the client workbook.
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
		setViewSpreadJs();
	}

	/**
	 * Handlers are looked up by toolbar item key; items with no entry in ITEM_CLICK do nothing
	 * here. A NotificationException becomes a tip, and a DataDeletedException from loadById closes
	 * the page because the template record no longer exists.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			Consumer<? super InvSheetTemplateEditPlugin> consumer = ITEM_CLICK.get(evt.getItemKey());
			if (consumer != null) {
				consumer.accept(this);
			}
		} catch (NotificationException e) {
			getView().showTipNotification(e.getMessage());
		} catch (DataDeletedException ex) {
			closeAndShowError(ex);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		try {
			// Must be set before the consumer runs, because every handler in CLOSED_CALL_BACK
			// casts CALL_BACK_PARAM.get() straight to the event.
			CALL_BACK_PARAM.set(evt);
			String actionId = evt.getActionId();
			Consumer<? super InvSheetTemplateEditPlugin> consumer = CLOSED_CALL_BACK.get(actionId);
			if (consumer != null) {
				consumer.accept(this);
			}
		} catch (NotificationException e) {
			getView().showTipNotification(e.getMessage());
		} finally {
			CALL_BACK_PARAM.remove();
		}
	}

	/**
	 * Handles the answers to the leave-with-unsaved-changes and discard-and-refresh confirmations;
	 * any answer other than Yes leaves the page as it is.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (DATA_CHANGE.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			// The change flag is removed before closing so that beforeClosed does not ask the same
			// question again and cancel the close.
			getPageCache().remove(CHANGE_FLAG);
			getView().close();
		}
		if (DATA_REFRESH.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			try {
				doRefresh();
			} catch (DataDeletedException ex) {
				closeAndShowError(ex);
			}
		}
	}

	/**
	 * Opens a formula editor for a cell. A cell that carries an account id is part of the account
	 * list and is refused, and a layout must already be chosen.
	 */
	@Override
	public void showFormulaPanel(int row, int col) {
		try {
			Cell focusCell = getEffectiveSheet().getCell(row, col);
			KDAssert.assertTrue(focusCell.getUserObject("id") == null, () -> new NotificationException(getHeaderCellTipMsg()));
			TemplateModel templateModel = getTemplateModel();
			String spreadType = (String)templateModel.get("spreadtype");
			KDAssert.assertTrue(StringUtils.isNotEmpty(spreadType), () -> new NotificationException(getLayoutRequiredMsg()));
			if (isFloatRow(spreadType)) {
				row -= 1;
			} else {
				col -= 1;
			}
			String formula = focusCell.getFormula();
			try {
				if (kd.bos.util.StringUtils.isNotEmpty(formula)) {
					// 去除不可见的控制字符后再解析
					formula = formula.replaceAll("\\p{C}", "");
					Expression e = ExcelFormulaPaserHelper.parse(formula);
					showFormulaList(e, formula);
				} else {
					showFormulaList(formula);
				}
			} catch (Exception parseEx) {
				throw new KDBizException(getFormulaParseErrorMsg());
			}
		} catch (NotificationException e) {
			getView().showTipNotification(e.getMessage());
		}
	}

	@Override
	public String getSpreadKey() {
		return "template_spread";
	}

	/**
	 * When there are unsaved changes on an editable page, the close is cancelled and a
	 * confirmation is shown; the DATA_CHANGE answer in confirmCallBack closes the page again.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		if (changeNotViewStatus()) {
			getView().showConfirm(getUnsavedExitConfirmMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_CHANGE, this));
			e.setCancel(true);
			return;
		}
		// On a real close, every bcm_papertemplate row of the current model that is still in
		// pre-save status is deleted, not only this template's row.
		QFilter[] aFilters = new QFBuilder("status", "=", InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode())
				.and("model", "=", getModelId()).toArray();
		DeleteServiceHelper.delete("bcm_papertemplate", aFilters);
	}

	/**
	 * A template whose status is enabled is read-only even when the page itself was opened for
	 * editing.
	 */
	@Override
	public boolean isViewStatus() {
		TemplateModel templateModel = getTemplateModel();
		String status = (String)templateModel.get("status");
		return super.isViewStatus() || InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode().equals(status);
	}

	/**
	 * Last step of the save chain: the client calls it with the spread JSON after updateFormula.
	 * NotificationException shows a tip, DataDeletedException closes the page, and other
	 * exceptions, such as KDBizException from validation, go to the framework. Both request flags
	 * are cleared in finally, so a failed save never leaves a later save thinking it is an enable
	 * or an entry-set save.
	 */
	public void actionSave(String spreadJson) {
		try {
			TemplateModel template = fillTemplateModel(spreadJson);
			doSave(template);
			// 保存成功后修改旧模板标识
			template.setIsOldTemplate(true);
			// 此页面的保存分以下三种场景：
			// 1.分录设置按钮触发保存，保存成功后打开分录设置列表；
			// 2.启用按钮触发保存，保存成功后提醒：启用成功；
			// 3.工具栏保存按钮触发保存，保存成功后提醒：保存成功；
			if (getPageCache().get(OPEN_ENTRY_SET_PAGE) != null) {
				// The entry-set path keeps the change flag, unlike the other two paths.
				openEntrySetPage();
			} else if (getPageCache().get(ENABLE_FLAG) != null) {
				removeChange();
				getView().showSuccessNotification(getEnableSuccessMsg());
				writeOperationLog(getEnableOperationName(), ResultStatusEnum.SUCCESS.getName());
			} else {
				removeChange();
				getView().showSuccessNotification(getSaveSuccessMsg());
				writeOperationLog(getSaveOperationName(), ResultStatusEnum.SUCCESS.getName());
			}
			// 控制视图的状态，按钮状态
			intViewByStatus();
			// The template is reloaded from the database after the save so the cached model
			// carries the stored id and the values written by the save, its applicable scenes read back as on opening.
			DynamicObject dyna = loadById((Long)template.get("id"), true);
			// The reloaded record replaces the cached model; TMPL_SCENE_CACHE is then filled again
			// because genTemplateModelBy builds the model from the record alone.
			TemplateModel templateModel = TemplateModel.genTemplateModelBy(dyna);
			templateModel.put(TMPL_SCENE_CACHE, PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.INVELIM, templateModel.getGroup()));
			// 缓存模板
			reCacheTemplateModel(templateModel);
		} catch (NotificationException e) {
			// The flag is also cleared here so the entry page is not opened by a later save.
			getPageCache().remove(OPEN_ENTRY_SET_PAGE);
			getView().showTipNotification(e.getMessage());
		} catch (DataDeletedException e) {
			closeAndShowError(e);
		} finally {
			getPageCache().remove(ENABLE_FLAG);
			getPageCache().remove(OPEN_ENTRY_SET_PAGE);
		}
	}

	/**
	 * Opens the general investment formula picker with the current formula as its initial text.
	 * The result comes back under the action id bcm_formulapicker_invest and is handled by
	 * showFormulaPanelBack.
	 */
	public void showFormulaList(String formula) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_formulapicker_invest");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		String firstRelationType = getFirstRelationType();
		parameter.setCustomParam("invrelationtype", firstRelationType);
		parameter.setCustomParam("txtadvance", formula);
		parameter.setCustomParam("isFromInv", true);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_formulapicker_invest");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 * Only cells in the account area open a chooser; it lists the fields of the template's
	 * extended-dimension model, and the choice comes back through bcm_invsheetaccountlist to
	 * spreadF7ClickBack. Any other cell shows an invalid-F7 tip.
	 */
	@Override
	public void spreadF7Click(int r, int c) {
		super.spreadF7Click(r, c);
		Cell cell = getEffectiveSheet().getCell(r, c);
		TemplateModel templateModel = getTemplateModel();
		String spreadType = (String)templateModel.get("spreadtype");
		if (isAccCellArea(cell, isFloatRow(spreadType))) {
			// The extended dimension of the current model is looked up by the fixed number
			// "Extends"; the chooser is built on that dimension's id.
			QFilter numberFilter = new QFilter("number", "=", "Extends");
			DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension_ext", "id", new QFilter[] {getQFilterByModelID(), numberFilter});
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7(getView(), getModel(), getModelId(), dimObj.getLong("id"),
					extDimensionF7Key(), null, Boolean.TRUE, SingleF7TypeEnum.EXT_DIM, Boolean.TRUE);
			f7.setCallBackClassName(getClass().getName());
			Map<String,Object> customData = new HashMap<>();
			customData.put("f7Click","true");
			customData.put("enableScheme",false);
			f7.setCustomData(customData);
			// 设置过滤条件
			Long extDimId = (Long)templateModel.get("extdimid");
			// Restricts the chooser to the fields linked to the template's extended-dimension
			// model, through the same bcm_extmodelfield rows that getOrderlyAccounts lays out.
			QFBuilder filter = new QFBuilder("extmodelid", "=", extDimId);
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_extmodelfield", "extfield.id extfield", filter.toArray());
			List<Long> extFieldIds = query.stream().map(dy -> dy.getLong("extfield")).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id", "in", extFieldIds);
			f7.setCustomFilter(qFilter);
			f7.click();
		} else {
			getView().showTipNotification(getInvalidF7Msg());
		}
	}

	private boolean isPresentFloatRow() {
		TemplateModel templateModel = getTemplateModel();
		String spreadType = (String)templateModel.get("spreadtype");
		return isFloatRow(spreadType);
	}

	/**
	 * Shifts the stored start row or column after rows or columns are inserted or removed. It does
	 * nothing when no layout has set a start position, and it lets NotificationException out so
	 * the caller can cancel the event.
	 */
	private void freshStartPosition(NotifyEvent e, String rowOrColStart, ToIntBiFunction<Integer, List<Integer>> action) {
		Object startPositionObj = getEffectiveSheet().getUserObject(rowOrColStart);
		if (startPositionObj == null) {
			return;
		}
		int startPosition = (int)startPositionObj;
		// The event source carries the indexes being inserted or removed.
		AskExcuteInfo sourceInfo = (AskExcuteInfo)e.getSource();
		List<Integer> changeRows = sourceInfo.getOperationdata();
		startPosition = action.applyAsInt(startPosition, changeRows);
		getEffectiveSheet().putUserObject(rowOrColStart, startPosition);
		// The spread model is cached again so the next request sees the shifted start position.
		cacheSpreadModel();
	}

	/**
	 * With oneHeadMore the protected span is the whole header [start, start + head length);
	 * otherwise it is only the start index itself. Example for the second case: start 5, removing
	 * [1, 2] gives 3, while removing [5] throws "6".
	 */
	private int newStartPositionAfterRemove(Integer startPosition, List<Integer> changeRows, boolean oneHeadMore) {
		if (oneHeadMore) {
			return calculateStartPosition(startPosition, startPosition + InvestConstant.getSheetHeadLength((String)getEffectiveSheet().getUserObject("dimSetting_V2.0")), -1, changeRows);
		} else {
			return calculateStartPosition(startPosition, startPosition, -1, changeRows);
		}
	}

	/**
	 * Uses start + 1 as the lower bound so that an insertion at the start index itself counts as
	 * lying before the header and pushes it down; the final - 1 undoes the offset. Example without
	 * oneHeadMore: start 5, inserting [6, 2] drops 6 as the row right after the start, counts 2 <
	 * 6 once, gives 7 - 1 = 6.
	 */
	private int newStartPositionAfterAdd(Integer startPosition, List<Integer> changeRows, boolean oneHeadMore) {
		if (oneHeadMore) {
			return calculateStartPosition(startPosition + 1, startPosition + InvestConstant.getSheetHeadLength((String)getEffectiveSheet().getUserObject("dimSetting_V2.0")), 1, changeRows) - 1;
		} else {
			// 紧跟起始位置的新增不视为拆分表头
			List<Integer> addRowList = new ArrayList<>(changeRows.size());
			addRowList.addAll(changeRows);
			// Copies the list so the event's own operation data is not changed.
			addRowList.removeIf(changeRow -> startPosition + 1 == changeRow);
			return calculateStartPosition(startPosition + 1, startPosition + 1, 1, addRowList) - 1;
		}
	}

	/**
	 * 根据变动的行(列)重新计算表头起始位置，变动位置落在表头范围内时抛出异常
	 *
	 * @param min        表头起始位置
	 * @param max        表头结束位置（不含）
	 * @param factor     每个位于起始位置之前的变动对起始位置的偏移量，1或-1
	 * @param removeRows 变动的行(列)索引
	 * @return 新的起始位置
	 */
	private int calculateStartPosition(int min, int max, int factor, List<Integer> removeRows) {
		// Each changed index below min moves the start by factor; any index equal to min or
		// strictly between min and max is gathered as a 1-based number and raised once after the
		// loop, so the message lists every offending position.
		int start = min;
		StringJoiner msg = new StringJoiner(",");
		// The reverse walk changes only the order of numbers in the message; the shift is just a
		// count, so it does not depend on order.
		for (int i = removeRows.size() - 1; i >= 0; i--) {
			Integer removeRow = removeRows.get(i);
			if (removeRow == min || (removeRow > min && removeRow < max)) {
				// 表头的某一行已经被移动了，这是不允许的，有一个就不行
				msg.add(removeRow + 1 + "");
			}
			if (removeRow < min) {
				start = start + factor;
			}
		}
		if (msg.length() > 0) {
			throw new NotificationException(msg.toString());
		}
		return start;
	}

	/**
	 * 通过单元格新值初始化科目单元格
	 *
	 * @param cell  科目层级范围内的单元格
	 * @param value 当前单元格显示的值
	 */
	private void initAccCellByValue(Cell cell, String value) {
		String newValue = null;
		// 初始化状态清除数据
		cell.setValue(null);
		cell.setFormula(null);
		cell.clearAllUserObject();
		// The text before the first space is taken as the account number, e.g. "1001 Cash" gives
		// "1001".
		String[] split = value.split(" ");
		if (split.length > 0) {
			String number = split[0];
			DynamicObject dynamicObject = queryAccByNumber(number);
			if (Objects.nonNull(dynamicObject)) {
				String numberQuery = dynamicObject.getString("number");
				String name = dynamicObject.getString("name");
				long accId = dynamicObject.getLong("id");
				String cellValue = buildAccCellValue(number, name);
				// This cell's own user objects were cleared above, so its previous account is not
				// counted as already used.
				Map<Long, String> hadChangeAccounts = hadChangeAccounts();
				String position = hadChangeAccounts.get(accId);
				if (StringUtils.isNotEmpty(position)) {
					getView().showTipNotification(getDuplicateAccountMsg(position, cellValue));
				}
				// The entry is accepted only if the account is unused and the text either equals
				// the stored number exactly or, when it has more than one word, equals "number
				// name" exactly. With account 1001 named Cash, "1001" and "1001 Cash" are
				// accepted; "1001 Cas" is not.
				if (StringUtils.isEmpty(position) && (split.length > 1 && StringUtils.equals(cellValue, value)
						|| StringUtils.equals(numberQuery, value))) {
					cell.setUserObject("name", name);
					cell.setUserObject("number", number);
					cell.setUserObject("id", accId);
					newValue = cellValue;
					cell.setValue(newValue);
					cellF7Enable(cell.getRow(), cell.getCol());
				}
			}
		}
		// Always sent, because the original update was cancelled and the client must show the
		// resolved value or the blank.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), newValue)));
	}

	/**
	 * 通过科目编码查询科目
	 *
	 * @param number
	 */
	private DynamicObject queryAccByNumber(String number) {
		String selectFields = buildAccSelectFields();
		Object extDimId = getTemplateModel().get("extdimid");
		QFBuilder filter = new QFBuilder("extmodelid", "=", extDimId);
		filter.and("extfield.number", "=", number);
		return QueryServiceHelper.queryOne("bcm_extmodelfield", selectFields, filter.toArray());
	}

	/**
	 * 是否为科目单元格（表头下方行或列的第一行或列）
	 *
	 * @param cell
	 * @param floatRow 是否为浮动行布局
	 * @return
	 */
	private boolean isAccCellArea(Cell cell, boolean floatRow) {
		Sheet sheet = getEffectiveSheet();
		int startRow = (int)sheet.getUserObject(START_ROW);
		int startCol = (int)sheet.getUserObject(START_COL);
		String versionKey = (String)sheet.getUserObject("dimSetting_V2.0");
		if (!floatRow) {
			int startAccCellArea = startRow + InvestConstant.getSheetHeadLength(versionKey);
			return cell.getRow() >= startAccCellArea && cell.getCol() == startCol;
		}
		int startAccCellArea = startCol + InvestConstant.getSheetHeadLength(versionKey);
		return cell.getCol() >= startAccCellArea && cell.getRow() == startRow;
	}

	/**
	 * 注册所有的事件监听器
	 *
	 * @param keys 事件名称数组
	 */
	private void registerAllAfterEvent(EventConstant.ActionName... keys) {
		for (EventConstant.ActionName key : keys) {
			NotifyListener notifyListener = unregisterAfterEvent(key);
			registerAfterEvent(key, event -> {
				if (Objects.nonNull(notifyListener)) {
					notifyListener.doNotify(event);
					setChange();
				}
			});
		}
	}

	/**
	 * Turns the context menu on and then hides the listed items, so paste variants, cut, sort,
	 * filter, hide and unhide, and insert copied or cut cells are not offered on this sheet.
	 */
	private void setViewSpreadJs() {
		// 显示右键菜单
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "template_spread",
				MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));

		List<Map<String, Object>> menuItems = new ArrayList<>();
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
	}

	/**
	 * Item keys of the toolbar; TAG is the toolbar control whose clicks are listened to in
	 * registerListener.
	 */
	static class ToolBarAp {

		public static final String TAG = "toolbarap";
		public static final String BTN_ENTRY_SET = "btn_entryset";
		public static final String BTN_SAVE = "btn_save";
		public static final String BTN_BASE_INFO = "btn_baseinfo";
		public static final String BTN_DIM_SETTING = "btn_dimsetting";
		public static final String BTN_ENABLE = "btn_enable";
		public static final String BTN_DISABLE = "btn_disable";
		public static final String BTN_REFRESH = "btn_refresh";
		public static final String BTN_CLOSE = "btn_close";

	}

	/**
	 * Maps a toolbar item key to the private handler that itemClick runs on the current plugin
	 * instance.
	 */
	protected static final Map<String, Consumer<? super InvSheetTemplateEditPlugin>> ITEM_CLICK;

	static {
		ITEM_CLICK = new HashMap<>();
		ITEM_CLICK.put(ToolBarAp.BTN_SAVE, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::save);
		ITEM_CLICK.put(ToolBarAp.BTN_BASE_INFO, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::baseInfo);
		ITEM_CLICK.put(ToolBarAp.BTN_DIM_SETTING, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::dimSetting);
		ITEM_CLICK.put(ToolBarAp.BTN_ENTRY_SET, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::entrySet);
		ITEM_CLICK.put(ToolBarAp.BTN_ENABLE, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::enable);
		ITEM_CLICK.put(ToolBarAp.BTN_DISABLE, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::disable);
		ITEM_CLICK.put(ToolBarAp.BTN_REFRESH, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::refresh);
		ITEM_CLICK.put(ToolBarAp.BTN_CLOSE, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::close);
	}

	/**
	 * Maps the action id given to a CloseCallBack to its handler. bcm_formulapicker_invest is
	 * shared by the general picker and most formula guide forms; only the P guide uses its own id.
	 */
	protected static final Map<String, Consumer<? super InvSheetTemplateEditPlugin>> CLOSED_CALL_BACK;

	static {
		CLOSED_CALL_BACK = new HashMap<>();
		CLOSED_CALL_BACK.put(FORMULA_PICKER_P_BACK, (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::showFormulaPanelPBack);
		CLOSED_CALL_BACK.put("bcm_formulapicker_invest", (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::showFormulaPanelBack);
		CLOSED_CALL_BACK.put("bcm_invsheetaccountlist", (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::spreadF7ClickBack);
		CLOSED_CALL_BACK.put("bcm_invsheet_rank", (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::dimSettingBack);
		CLOSED_CALL_BACK.put("bcm_papertemplate", (Consumer<InvSheetTemplateEditPlugin>)InvSheetTemplateEditPlugin::baseInfoBack);
	}

	/**
	 * Marks the template disabled in the cached model before starting the client save chain, so a
	 * plain save stores a disabled status.
	 */
	private void save() {
		TemplateModel templateModel = getTemplateModel();
		templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
		reCacheTemplateModel(templateModel);
		callSpreadJSToSave();
	}

	private void baseInfo() {
		openBaseInfoPage();
	}

	/**
	 * Opens the page-layout dialog with the serialized cached template model; its result is
	 * handled by dimSettingBack.
	 */
	private void dimSetting() {
		getSelectorStartRow();
		openRank();
	}

	/**
	 * A saved template that already has a layout opens the entry page at once. Otherwise it is
	 * first saved in pre-save status, and actionSave opens the entry page when it sees
	 * OPEN_ENTRY_SET_PAGE.
	 */
	private void entrySet() {
		TemplateModel templateModel = getTemplateModel();
		if (templateModel.isOldTemplate() && templateModel.get("spreadtype") != null) {
			openEntrySetPage();
		} else {
			getPageCache().put(OPEN_ENTRY_SET_PAGE, "true");
			templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode());
			reCacheTemplateModel(templateModel);
			callSpreadJSToSave();
		}
	}

	/**
	 * Enabling needs an effective date. ENABLE_FLAG tells fillTemplateModel to set the enabled
	 * status, tells doSave which fields to load, and selects the enable message in actionSave.
	 */
	private void enable() {
		Object effectiveDate = getTemplateModel().get("effectivedate");
		if (Objects.isNull(effectiveDate)) {
			getView().showErrorNotification(effectiveDateIsNullMsg());
			return;
		}
		getPageCache().put(ENABLE_FLAG, "true");
		callSpreadJSToSave();
	}

	private void disable() {
		// The status is written straight to the stored record without saving the sheet, so unsaved
		// sheet edits are kept only on the page.
		updateStatus(InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
		TemplateModel templateModel = getTemplateModel();
		templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
		reCacheTemplateModel(templateModel);
		intViewByStatus();
		getView().showSuccessNotification(getDisableSuccessMsg());
		writeOperationLog(getDisableOperationName(), ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * With unsaved changes on an editable page the refresh waits for the DATA_REFRESH
	 * confirmation; otherwise it reloads at once.
	 */
	private void refresh() {
		if (changeNotViewStatus()) {
			getView().showConfirm(getRefreshConfirmMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_REFRESH, this));
			return;
		}
		doRefresh();
	}

	private void close() {
		getView().close();
	}

	private void showFormulaPanelPBack(){
		ClosedCallBackEvent evt = (ClosedCallBackEvent)CALL_BACK_PARAM.get();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		Map<String, String> data = (Map<String, String>)returnData;
		// The P guide returns only the argument text, so it is wrapped again here: a returned "x"
		// becomes "P(x)". showFormulaList strips the same wrapper before opening the guide.
		String formula = String.format("P(%s)", data.get("formula"));
		handleCallBackFormula(formula);
		cacheSpreadModel();
		setChange();
	}

	private void showFormulaPanelBack(){
		ClosedCallBackEvent evt = (ClosedCallBackEvent)CALL_BACK_PARAM.get();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		// The form may return either a plain string or a map with the formula under "formula".
		String formula = returnData.toString();
		if (returnData instanceof Map) {
			formula = ((Map<String, String>)returnData).get("formula");
		}
		handleCallBackFormula(formula);
		cacheSpreadModel();
		setChange();
	}

	private void spreadF7ClickBack(){
		ClosedCallBackEvent evt = (ClosedCallBackEvent)CALL_BACK_PARAM.get();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			// A cancelled chooser still clears the cached selection position.
			getPageCache().remove("f7select");
			return;
		}
		handleCallBackCellF7((DynamicObject)returnData);
		cacheSpreadModel();
		setChange();
	}

	private void dimSettingBack(){
		ClosedCallBackEvent evt = (ClosedCallBackEvent)CALL_BACK_PARAM.get();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>)ObjectSerialUtil.deSerializedBytes((String)returnData);
		// The layout is rebuilt unless the dialog says explicitly that no rebuild is needed; a
		// missing flag counts as a rebuild.
		Boolean needRebuild = (Boolean)result.get("isNeedRebuild");
		// deleteRank runs before updateTemplateModel, so the old layout is cleared using the old
		// layout type, before the new settings replace it.
		if (Objects.nonNull(needRebuild) && !needRebuild) {
			updateTemplateModel(result);
			return;
		}
		// 清除原有布局区域后按新设置重建
		deleteRank();
		updateTemplateModel(result);
		rebuildStyle();
	}

	/**
	 * Copies the layout settings returned by the dialog into the cached model; extdimid is
	 * converted to a Long because that is how getOrderlyAccounts and resetExtDimId read it.
	 */
	@NotNull
	private TemplateModel updateTemplateModel(Map<String, Object> result) {
		TemplateModel templateModel = getTemplateModel();
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)result.get("invrelationtype");
		templateModel.put("showtype", result.get("showtype"));
		templateModel.put("floatfieldorder", result.get("floatfieldorder"));
		templateModel.put("spreadtype", result.get("spreadtype"));
		templateModel.put("invrelationtype", dynamicObjectCollection);
		templateModel.put("extdimid", ConvertUtil.convertObjToLong(result.get("extdimid")));
		reCacheTemplateModel(templateModel);
		return templateModel;
	}

	/**
	 * Draws the new layout, then stores the "dimSetting_V2.0" marker on the sheet; later calls
	 * that read the header length from the sheet's user object get the length for that marker.
	 */
	private void rebuildStyle() {
		TemplateModel templateModel = getTemplateModel();
		initAccount(templateModel);
		Sheet effectiveSheet = getEffectiveSheet();
		effectiveSheet.putUserObject("dimSetting_V2.0", "dimSetting_V2.0");
		reCacheTemplateModel(templateModel);
		cacheSpreadModel();
		setChange();
		writeOperationLog(getPageLayoutOperationName(), ResultStatusEnum.SUCCESS.getName());
	}

	private void baseInfoBack(){
		ClosedCallBackEvent evt = (ClosedCallBackEvent)CALL_BACK_PARAM.get();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		// The dialog returns the base-info fields as a serialized map string.
		Map<String, Object> dy = (Map<String, Object>)ObjectSerialUtil.deSerializedBytes((String)returnData);
		handleCallBackBaseInfo(dy);
		setChange();
		writeOperationLog(getBaseInfoOperationName(), ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * Registers each investment formula of the model with the client in its own call.
	 */
	private void registerFormula() {
		InvestFormulaRegisterHelper.getRegisterInvestFormulaList(getModelId())
				.forEach(formula -> SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula)));
	}

	/**
	 * Lays out the header and the model's accounts from the selected start cell. In the default
	 * layout they run down one column, with the relation column beside the header; in the
	 * float-row layout they run along one row, with the relation row below. Start positions are
	 * stored on the sheet, and the previous values and styles in the area are cleared first.
	 */
	private void initAccount(TemplateModel templateModel) {
		String spreadType = (String)templateModel.get("spreadtype");
		int row = getSelectorStartRow();
		int col = getSelectorStartCol();
		DynamicObject[] accounts = getOrderlyAccounts(templateModel);
		Sheet sheet = getEffectiveSheet();
		// With no accounts the sheet's user objects and the layout fields are dropped, so
		// fillTemplateModel refuses to save until a layout is set again.
		if (accounts == null || accounts.length == 0) {
			getView().showTipNotification(getNoExtDimInfoMsg());
			sheet.getUserObject().clear();
			templateModel.remove("spreadtype");
			templateModel.remove("extdimid");
			templateModel.remove("invrelationtype");
			return;
		}
		sheet.putUserObject(START_ROW, row);
		sheet.putUserObject(START_COL, col);
		// 整个布局区域
		SpreadCellStyleEntity allRange;
		// 表头区域
		SpreadCellStyleEntity headRange;
		// 表头旁的持股关系区域
		SpreadCellStyleEntity invRelationRange;
		if (!isFloatRow(spreadType)) {
			// The area cleared is header length + accounts + 1 long and two wide, one cell longer
			// than the area that is styled.
			deleteCellValue(row, col, InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0")) + accounts.length + 1, 2);
			allRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col,
					InvestConstant.getSheetHeadLength("dimSetting_V2.0") + accounts.length, 2);
			headRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col,
					InvestConstant.getSheetHeadLength("dimSetting_V2.0"), 1);
			invRelationRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col + 1,
					InvestConstant.getSheetHeadLength("dimSetting_V2.0"), 1);
		} else {
			deleteCellValue(row, col, 2, InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0")) + accounts.length + 1);
			allRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 2,
					InvestConstant.getSheetHeadLength("dimSetting_V2.0") + accounts.length);
			headRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 1,
					InvestConstant.getSheetHeadLength("dimSetting_V2.0"));
			invRelationRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row + 1, col, 1,
					InvestConstant.getSheetHeadLength("dimSetting_V2.0"));
		}
		// 删除之前布局的格式
		allRange.clearCellsStyle();

		// The header labels are written first, moving row or col forward, so on leaving the loop
		// row or col points at the first account cell.
		List<Map<String, Object>> updateList = new ArrayList<>(InvestConstant.getSheetHeadLength("dimSetting_V2.0"));
		for (String s : InvestConstant.getInvSheetHead()) {
			Cell cell = getEffectiveSheet().getCell(row, col);
			cell.setValue(s);
			updateList.add(packedUpdateCellMap(row, col, s));
			if (!isFloatRow(spreadType)) {
				row += 1;
			} else {
				col += 1;
			}
		}
		// 搜索位置要放在表头后面, 关联表头起始位置基于表头的开始位置
		int searchRangeColSpan = accounts.length;
		getEffectiveSheet().getMaxColumnCount();
		int maxRowCount = getEffectiveSheet().getMaxRowCount();
		// The sheet is grown when the accounts would pass column 52 or row 2000, plus 10 spare.
		// Example: accounts starting at column 10 with 50 accounts reach 60 > 52, so 60 - 52 + 10
		// = 18 columns are added.
		if (isFloatRow(spreadType) && (searchRangeColSpan + col) > 52) {
			// 多追加10个作为余量
			LinkedHashMap<String, Object> count = new LinkedHashMap<>(16);
			count.put("count", searchRangeColSpan + col - 52 + 10);
			SpreadClientInvoker.invokeAppendCols(getClientViewProxy(), "template_spread", count);
		} else if (!isFloatRow(spreadType) && (searchRangeColSpan + row) > 2000) {
			// 多追加10个作为余量
			SpreadClientInvoker.appendRows(getClientViewProxy(), "template_spread", maxRowCount - 1, searchRangeColSpan + row - 2000 + 10);
		}
		// Each account cell becomes an F7 cell bound to the field's id, number and name, shows
		// "number name", and is added to the single value update sent after the loop.
		for (int i = 0; i < accounts.length; i++) {
			DynamicObject account = accounts[i];
			Cell cell = getEffectiveSheet().getCell(row, col);
			cellF7Enable(row, col);
			String name = account.getString("name");
			String number = (String)account.get("number");
			Long id = (Long)account.get("id");
			cell.setUserObject("name", name);
			cell.setUserObject("number", number);
			cell.setUserObject("id", id);
			String accCellValue = buildAccCellValue(number, name);
			cell.setValue(accCellValue);
			updateList.add(packedUpdateCellMap(row, col, accCellValue));
			if (!isFloatRow(spreadType)) {
				row += 1;
			} else {
				col += 1;
			}
		}
		// One client call carries every header and account value.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), updateList);
		SpreadCellStyleEntity searchRange;
		// The search range is the account run just after the header; its start is taken from
		// headRange so it lines up with the header.
		if (!isFloatRow(spreadType)) {
			int rowStart = headRange.getRowStart() + headRange.getRowSpan();
			int colStart = headRange.getColStart();
			int rowSpan = searchRangeColSpan;
			int colSpan = 1;
			searchRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, colStart, rowSpan, colSpan);
			// 科目列自适应列宽
			Map<String, Object> featureMap = new HashMap<>();
			featureMap.put(SpreadProperties.AutoFitColumns.C.k(), Lists.newArrayList(colStart));
			SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
		} else {
			int rowStart = headRange.getRowStart();
			int colStart = headRange.getColStart() + headRange.getColSpan();
			int rowSpan = 1;
			int colSpan = searchRangeColSpan;
			searchRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, colStart, rowSpan, colSpan);
			// 布局所占各列自适应列宽
			for (int i = colStart - InvestConstant.getSheetHeadLength("dimSetting_V2.0"); i < accounts.length + InvestConstant.getSheetHeadLength("dimSetting_V2.0") + 1; i++) {
				// Each column of the float-row layout gets its own autofit call.
				Map<String, Object> featureMap = new HashMap<>();
				featureMap.put(SpreadProperties.AutoFitColumns.C.k(), Lists.newArrayList(i));
				SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
			}
		}
		// The header gets the bold font and the grey fill, the relation strip the same grey, and
		// the account run the blue fill; then the whole area gets thin cell borders and a medium
		// outer border.
		headRange.setFont(HEAD_FONT);
		headRange.setCellBackColor(INV_RELATION_RANGE_BACK_COLOR);
		headRange.doBuildCellsStyle();
		invRelationRange.setCellBackColor(INV_RELATION_RANGE_BACK_COLOR);
		invRelationRange.doBuildCellsStyle();
		searchRange.setCellBackColor(SEARCH_RANGE_BACK_COLOR);
		searchRange.doBuildCellsStyle();
		allRange.setBorder(BORDER_COLOR, BORDER_STYLE);
		allRange.doBuildCellsStyle();
		allRange.setAreaBorder(BORDER_COLOR, AREA_BORDER_STYLE);
	}

	/**
	 * Accounts are ordered by the model's "sequence", so the layout follows the order set on the
	 * extended-dimension model.
	 */
	private DynamicObject[] getOrderlyAccounts(TemplateModel templateModel) {
		// 按顺序查询拓展维模型下的科目
		Long extDimId = (Long)templateModel.get("extdimid");
		QFBuilder filter = new QFBuilder("extmodelid", "=", extDimId);
		// Rows use the aliases of buildAccSelectFields, so they read as id, number and name, the
		// same way queryAccByNumber's rows do.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_extmodelfield", buildAccSelectFields(), filter.toArray(), "sequence");
		return query.toArray(new DynamicObject[0]);
	}

	/**
	 * Aliases the extension-field columns so every caller reads plain id, number and name.
	 */
	private String buildAccSelectFields() {
		return "extfield.id id,extfield.number number,extfield.name name";
	}

	/**
	 * Clears a block of rc rows by cc columns from (r, c): formulas and values on the client, and
	 * value plus bound user objects on the server cell. Example: (2, 1, 3, 2) clears rows 2 to 4
	 * in columns 1 and 2, six cells.
	 */
	private void deleteCellValue(int r, int c, int rc, int cc) {
		List<Map<String, Object>> formulaList = new ArrayList<>();
		List<Map<String, Object>> updateList = new ArrayList<>();
		for (int i = 0; i < rc; i++) {
			for (int j = 0; j < cc; j++) {
				Map<String, Object> formula = new HashMap<>();
				int rowNum = r + i;
				int colNum = c + j;
				formula.put(SpreadProperties.SetFormulaMethod.R.k(), rowNum);
				formula.put(SpreadProperties.SetFormulaMethod.C.k(), colNum);
				formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
				formulaList.add(formula);
				updateList.add(packedUpdateCellMap(rowNum, colNum, null));
				Cell cell = getEffectiveSheet().getCell(rowNum, colNum);
				cell.setValue(null);
				cell.clearAllUserObject();
			}
		}
		// Formulas are cleared before values, in two batched client calls.
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), formulaList);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), updateList);
	}

	private boolean isFloatRow(String spreadType) {
		return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
	}

	/**
	 * Passes the cached template model as it sits in the page cache, so the dialog sees the
	 * current layout settings.
	 */
	private void openRank() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setFormId("bcm_invsheet_rank");
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getPageCache().get(KEY_TEMPLATE_MODEL));
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_invsheet_rank");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	private void openBaseInfoPage() {
		TemplateModel templateModel = getTemplateModel();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("基本信息", "InnerTradeTemplatePlugin_35", CUR_APP, new Object[0]));
		// A pre-save or never-saved template opens base info as a new record, so that form treats
		// it as unsaved.
		formShowParameter.setStatus(isPreSaveOrNew(templateModel) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		formShowParameter.setFormId("bcm_papertemplate");
		formShowParameter.setCustomParam("KEY_MODEL_ID", templateModel.get("model"));
		formShowParameter.setCustomParam("KEY_SCENARIO_ID", templateModel.get("scenario"));
		formShowParameter.setCustomParam("id", templateModel.get("id"));
		// 目录
		formShowParameter.setCustomParam("templatecatalog", templateModel.get("templatecatalog"));
		// 权限
		formShowParameter.setCustomParam("permclass", templateModel.get("permclass"));
		// 编号
		formShowParameter.setCustomParam("number", templateModel.get("number"));
		// 名称
		formShowParameter.setCustomParam("name", getLocaleValue(templateModel));
		// 分组
		formShowParameter.setCustomParam("group", templateModel.get("group"));
		// 流程
		formShowParameter.setCustomParam("process", templateModel.get("process"));
		// 适用情景序列化后传递
		formShowParameter.setCustomParam("tmplscene", toByteSerialized(templateModel.get(TMPL_SCENE_CACHE)));
		// The effective-date data is sent as JSON together with its display text only when the
		// model has it.
		if (templateModel.getEffectivedata() != null) {
			formShowParameter.setCustomParam("effectivedata", JSON.toJSONString(templateModel.getEffectivedata()));
			formShowParameter.setCustomParam("effectivetext", templateModel.getEffectivetext());
		}
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(getBaseInfoCaption());
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_papertemplate");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Returns the stored name when it is already a localized value, otherwise the mutiname entry
	 * set by the base-info dialog.
	 */
	private Object getLocaleValue(TemplateModel templateModel) {
		Object name = templateModel.get("name");
		if (name instanceof OrmLocaleValue) {
			return name;
		}
		return templateModel.get("mutiname");
	}

	/**
	 * Writes the template, its scenes, its account layout rows and its permission class in one
	 * required transaction. Any exception removes the status from the cached model, marks the
	 * transaction for rollback and is thrown again, so a failed check after the first write leaves
	 * nothing stored.
	 */
	private void doSave(TemplateModel template) {
		try (TXHandle tx = TX.required()) {
			try {
				DynamicObject dynamicObject;
				if (template.isOldTemplate()) {
					// The modifier fields are loaded as well unless this save is an enable.
					dynamicObject = loadById((Long)template.get("id"), getPageCache().get(ENABLE_FLAG) == null);
					genDynamicObject(template, dynamicObject);
					SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
					// Moves every version of this template into its catalog and group, saving the
					// moved records through the given callback inside the same transaction.
					PaperTemplateService.moveAllVersion2Catalog(Lists.newArrayList(dynamicObject.getLong("id")), getModelId(), dynamicObject.getLong("templatecatalog"),
							Collections.singleton(dynamicObject.getLong("group")), savedObjects -> SaveServiceHelper.save((DynamicObject[])savedObjects));
				} else {
					// A new record gets the model's begin date as effective date plus creator,
					// creation time and the default execute order before its first write.
					dynamicObject = BusinessDataServiceHelper.newDynamicObject(template.getDataEntityNumber());
					genDynamicObject(template, dynamicObject);
					dynamicObject.set("effectivedate", EntityVersioningUtil.getModelBeginDate(getModelId()));
					// 新模板首次保存，赋予默认值
					dynamicObject.set("creator", getUserId());
					dynamicObject.set("createtime", new Date());
					dynamicObject.set("executeorder", new BigDecimal("99999"));
					BusinessDataWriter.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
				}
				// 校验重复编码
				checkRepeatSave(dynamicObject);
				// 校验基础数据引用的数据是否有效
				checkBaseDataRef(dynamicObject);
				// 查询分录信息
				long id = dynamicObject.getLong("id");
				// Entries are read after the template write so the relation-type and account
				// checks see the rows that belong to this id.
				DynamicObjectCollection entries = getSheetEntriesByTemplateId(id);
				// 校验分录的持股比例类型包含在页面布局中
				checkRelationType(dynamicObject, entries);
				// 保存适用情景
				Map<String, Object> tmplSceneMap = (Map<String, Object>)template.get(TMPL_SCENE_CACHE);
				// Scenes are saved for the model, the investment template type and the template's
				// group from the "items" list that fillTemplateModel has already checked.
				PaperTemplateHelper.saveTmplScene(template.getModelId(), PaperTemplateTypeEnum.INVELIM, template.getGroup(), (List<Map<String, Object>>)tmplSceneMap.get(
						"items"));
				// 删除原有的科目布局
				DeleteServiceHelper.delete("bcm_invsheetacclayout", new QFilter[] {new QFilter("template", "=", id)});
				// 重新生成科目布局
				List<DynamicObject> list = getSheetAccLayouts(entries, id);
				// The deleted layout rows are rebuilt from the account cells now on the sheet;
				// getSheetAccLayouts also throws when cells repeat an account or name accounts
				// that no longer exist.
				BusinessDataWriter.save(MetadataServiceHelper.getDataEntityType("bcm_invsheetacclayout"), list.toArray());
				// 保存权限
				PermClassEntityHelper.savePermClass(dynamicObject);
			} catch (Exception saveEx) {
				template.remove("status");
				tx.markRollback();
				throw saveEx;
			}
		}
	}

	/**
	 * Fails the save when the template's extended-dimension model record no longer exists.
	 */
	private void checkBaseDataRef(DynamicObject dynamicObject) {
		long dataModelId = dynamicObject.getLong("extdimid");
		KDAssert.assertTrue(QueryServiceHelper.exists("bcm_extendsmodel", dataModelId), () -> new KDBizException(dataModelHadDelete()));
	}

	/**
	 * Each entry's relation type must be one of the template's chosen types; the names of those
	 * that are not are joined into the message. Example: template types {A}, entries of types A
	 * and B fail with B's name. All chosen types must also still exist.
	 */
	private void checkRelationType(DynamicObject sheetTemp, DynamicObjectCollection entries) {
		List<Object> templateRelationTypes = sheetTemp.getDynamicObjectCollection("invrelationtype").stream()
				.map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
		Set<String> names = entries.stream()
				.filter(entry -> !templateRelationTypes.contains(entry.getLong("relationtype")))
				.map(entry -> entry.getString("relationtype.name")).collect(Collectors.toSet());
		KDAssert.assertTrue(names.isEmpty(), () -> new KDBizException(String.format(getRelationTypeCheckMsg(), String.join(",", names))));
		KDAssert.assertTrue(InvRelationTypeHelper.allPkExists(Sets.newHashSet(templateRelationTypes)), () -> new KDBizException(
				relationTypeHadDelete()));
	}

	private void checkRepeatSave(DynamicObject dynamicObject) {
		String longNumber = "root.InvElim";
		// Splitting "root.InvElim" on the dot and joining again gives the prefix "root.InvElim%",
		// so only templates whose catalog lies under that long number are compared.
		String[] split = longNumber.split("\\.");
		String number = dynamicObject.getString("number");
		QFBuilder qfBuilder = new QFBuilder("model", "=", dynamicObject.getLong("model"))
				.and("templatecatalog.longnumber", "like", split[0] + "." + split[1] + "%")
				.and("group", "!=", dynamicObject.getLong("group"))
				.and("number", "=", number);
		// A number may repeat only within the same group; any other group in the same model and
		// catalog branch with the same number fails the save.
		boolean exists = QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray());
		KDAssert.assertFalse(exists, () -> new NotificationException(getTemplateNumberExistsMsg(number)));
	}

	/**
	 * Copies each property of the target entity from the template model by name. "effective" is
	 * skipped; null values and basedata values equal to 0 are stored as null. The effective-date
	 * fields are built last from the effective data.
	 */
	private DynamicObject genDynamicObject(TemplateModel template, DynamicObject dynamicObject) {
		DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			Object value = template.get(name);
			// A name that is not localized is replaced by the localized mutiname value.
			if (name.equals("name") && !(value instanceof OrmLocaleValue)) {
				value = template.get("mutiname");
			}
			if ("effective".equalsIgnoreCase(name)) {
				continue;
			}
			if (value == null || (property instanceof BasedataProp && value instanceof Long
					&& Long.class.cast(value).longValue() == 0L)) {
				dynamicObject.set(name, null);
				continue;
			}
			// For invrelationtype, the stored entries are replaced by one new entry per chosen type,
			// keyed by its basedata reference. A missing reference aborts the save.
			if ("invrelationtype".equals(name) && value instanceof DynamicObjectCollection) {
				// 股比类型直接处理
				DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("invrelationtype");
				dynamicObjectCollection.clear();
				for (DynamicObject object : (DynamicObjectCollection)value) {
					// 插入获取持股比例类型时校验其有效性
					DynamicObject relationEntry = dynamicObjectCollection.addNew();
					KDAssert.assertTrue(Objects.nonNull(object.getDynamicObject("fbasedataid")), () -> new KDBizException(relationTypeHadDelete()));
					relationEntry.set("fbasedataid", object.getDynamicObject("fbasedataid").getPkValue());
				}
				continue;
			}
			dynamicObject.set(name, value);
		}
		// Runs after the copy loop, so the effective-date fields it builds are not overwritten by
		// the copied values.
		PaperTemplateHelper.buildTemplateEffectDate(template.getEffectivedata(), dynamicObject);
		return dynamicObject;
	}

	/**
	 * Checks that scenes and a layout are set, then puts everything into the cached model: spread
	 * JSON, the serialized spread manager as data, enabled status when enabling, modifier,
	 * modification time and the entity number.
	 */
	private TemplateModel fillTemplateModel(String spreadJson) {
		TemplateModel template = getTemplateModel();
		// 基本信息里面的数据
		Map<String, Object> tmplSceneMap = (Map<String, Object>)template.get(TMPL_SCENE_CACHE);
		// A missing or empty scene map and an empty items list fail with the same message.
		if (tmplSceneMap == null || tmplSceneMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。", "InnerTradeTemplatePlugin_29", CUR_APP,
					new Object[0]));
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>)tmplSceneMap.get("items");
		if (CollectionUtils.isEmpty(items)) {
			throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。", "InnerTradeTemplatePlugin_29", CUR_APP,
					new Object[0]));
		}
		KDAssert.assertTrue(template.get("spreadtype") != null, () -> new NotificationException(getSetLayoutMsg()));
		template.put("spreadjson", spreadJson);
		SpreadManager spreadManager = getSpreadModel();
		Sheet sheet = spreadManager.getBook().getSheet(0);
		// Data unit 0 is stored on the first sheet before it is serialized into "data".
		sheet.putUserObject("dataunit", 0);
		String data = JsonSerializerUtil.toJson(spreadManager);
		template.put("data", data);
		template.getGroup();
		if (getPageCache().get(ENABLE_FLAG) != null) {
			template.put("status", InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode());
		}
		template.put("modifier", getUserId());
		template.put("modifytime", new Date());
		template.setDataEntityNumber("bcm_papertemplate");
		return template;
	}

	/**
	 * True for a pre-save record or a model never saved.
	 */
	private boolean isPreSaveOrNew(TemplateModel template) {
		return InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode().equals(template.get("status")) || !template.isOldTemplate();
	}

	/**
	 * Builds one bcm_invsheetacclayout row per account cell of the layout line, with the cell
	 * position as column label of col + 1 followed by the 1-based row. Header cells carry no id
	 * and are skipped. The same account in two cells fails the save.
	 */
	private List<DynamicObject> getSheetAccLayouts(DynamicObjectCollection entries, Long id) {
		TemplateModel templateModel = getTemplateModel();
		String spreadType = (String)templateModel.get("spreadtype");
		if (StringUtils.isEmpty(spreadType)) {
			return Collections.emptyList();
		}
		List<Cell> cells = getAccCells(spreadType);
		List<DynamicObject> list = new ArrayList<>(16);
		Set<Long> extDims = new HashSet<>(16);
		Map<Long, String> dim2Position = new HashMap<>(cells.size());
		for (Cell accCell : cells) {
			Object accIdObj = accCell.getUserObject("id");
			if (accIdObj == null) {
				continue;
			}
			Long extDimId = Long.class.cast(accIdObj);
			String accName = (String)accCell.getUserObject("name");
			// Set.add returns false for an id already seen, which fails the check with that cell's
			// account name.
			KDAssert.assertTrue(extDims.add(extDimId), () -> new KDBizException(getDuplicateSelectMsg(accName)));
			int col = accCell.getCol();
			int row = accCell.getRow();
			String position = ExportUtil.getColumnLabel(col + 1) + (row + 1);
			dim2Position.put(extDimId, position);
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetacclayout");
			dynamicObject.set("template", id);
			dynamicObject.set("position", position);
			dynamicObject.set("extdimid", extDimId);
			list.add(dynamicObject);
		}
		// Checks first that the layout's accounts still exist, then that each entry's rule
		// accounts appear among them.
		validateExtDim(dim2Position, extDims);
		validateExtDim(entries, extDims);
		return list;
	}

	/**
	 * Asks ExtDimensionHelper which of the layout's ids still exist and lists the positions of
	 * those that do not.
	 */
	private void validateExtDim(Map<Long, String> dim2Position, Set<Long> extDims) {
		List<Long> ids = ExtDimensionHelper.getIdsByIds(extDims);
		List<String> positions = extDims.stream()
				.filter(id -> !ids.contains(id))
				.map(dim2Position::get)
				.collect(Collectors.toList());
		KDAssert.assertTrue(positions.isEmpty(), () -> new KDBizException(String.format(getDimHadRemoveMsg(),
				String.join(",", positions))));
	}

	/**
	 * For entries whose rule fields are neither "bn", any non-zero account id must be one of the
	 * layout's accounts; failing entries are listed as "number name".
	 */
	private void validateExtDim(DynamicObjectCollection query, Set<Long> extDims) {
		String ruleExprPro = "invelimtplentry.ruleexpr";
		String ruleExprDeptPro = "invelimtplentry.ruleexprdept";
		Set<String> validateResult = new HashSet<>(16);
		for (DynamicObject dynamicObject : query) {
			// An entry with "bn" in either rule field is skipped entirely.
			if (dynamicObject.getString(ruleExprPro).equals("bn") || dynamicObject.getString(ruleExprDeptPro).equals("bn")) {
				continue;
			}
			long ruleExpr = dynamicObject.getLong(ruleExprPro);
			long ruleExprDept = dynamicObject.getLong(ruleExprDeptPro);
			if (ruleExpr != 0L && !extDims.contains(ruleExpr)) {
				validateResult.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name"));
			}
			if (ruleExprDept != 0L && !extDims.contains(ruleExprDept)) {
				validateResult.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name"));
			}
		}
		KDAssert.assertTrue(validateResult.isEmpty(), () -> new KDBizException(getInvalidRelationMatchMsg(validateResult)));
	}

	/**
	 * Selects the entries of this template within the current model, with their relation type and
	 * both rule fields.
	 */
	private DynamicObjectCollection getSheetEntriesByTemplateId(Long id) {
		String ruleExprPro = "invelimtplentry.ruleexpr";
		String ruleExprDeptPro = "invelimtplentry.ruleexprdept";
		TemplateModel templateModel = getTemplateModel();
		QFBuilder qfBuilder = new QFBuilder("sheettemplate", "=", id).and("model", "=", templateModel.getModelId());
		String selectFields = new StringJoiner(",").add("number").add("name").add("relationtype").add("relationtype.name")
				.add(ruleExprPro).add(ruleExprDeptPro).toString();
		return QueryServiceHelper.query("bcm_invsheetttplentrys", selectFields, qfBuilder.toArray());
	}

	/**
	 * Returns the whole row at startRow in the float-row layout, or the whole column at startCol
	 * otherwise, header cells included; callers keep only the cells that carry an account id.
	 */
	private List<Cell> getAccCells(String spreadType) {
		Sheet sheet = getEffectiveSheet();
		if (Objects.isNull(spreadType)) {
			return Collections.emptyList();
		}
		List<Cell> cells;
		if (isFloatRow(spreadType)) {
			Object startRow = sheet.getUserObject(START_ROW);
			cells = sheet.getRow(Integer.class.cast(startRow));
		} else {
			Object startCol = sheet.getUserObject(START_COL);
			cells = sheet.getCol(Integer.class.cast(startCol));
		}
		return cells;
	}

	/**
	 * Marks one cell as an F7 cell on the client with select type 1.
	 */
	private void cellF7Enable(int r, int c) {
		Map<String, Object> features = new HashMap<>(16);
		List<Map<String, Object>> items = new ArrayList<>(10);
		Map<String, Object> feature = new HashMap<>(16);
		feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
		feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
		items.add(feature);
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 1);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "template_spread", features);
	}

	/**
	 * Clears the previous layout strip, two cells wide, from the stored start position to the
	 * furthest cell that has user objects. It does nothing when the sheet is empty or has no
	 * layout.
	 */
	private void deleteRank() {
		Sheet sheet = getEffectiveSheet();
		List<Cell> cells = new ArrayList<>();
		sheet.iteratorCells(cells::add);
		if (cells.isEmpty() || sheet.getUserObject(START_ROW) == null) {
			return;
		}
		int minRow = (int)sheet.getUserObject(START_ROW);
		int maxRow = Integer.MIN_VALUE;
		int minCol = (int)sheet.getUserObject(START_COL);
		int maxCol = Integer.MIN_VALUE;
		// The furthest extent is found across the whole sheet, counting only cells that carry user
		// objects.
		for (Cell cell : cells) {
			if (cell.getUserObject().size() == 0) {
				continue;
			}
			maxRow = Math.max(maxRow, cell.getRow());
			maxCol = Math.max(maxCol, cell.getCol());
		}
		TemplateModel templateModel = getTemplateModel();
		String spreadType = (String)templateModel.get("spreadtype");
		// Orientation comes from the layout type still cached, which is why dimSettingBack calls
		// this before updating the model.
		if (!isFloatRow(spreadType)) {
			SearchHelper.clearCellsStyle(getClientViewProxy(), getSpreadKey(), minRow, minCol, maxRow - minRow + 1, 2);
			deleteCellValue(minRow, minCol, maxRow - minRow + 1, 2);
		} else {
			SearchHelper.clearCellsStyle(getClientViewProxy(), getSpreadKey(), minRow, minCol, 2, maxCol - minCol + 1);
			deleteCellValue(minRow, minCol, 2, maxCol - minCol + 1);
		}
		cacheSpreadModel(getSpreadModel());
	}

	/**
	 * Copies the base-info fields into the cached model and recaches it.
	 */
	private void handleCallBackBaseInfo(Map<String, Object> returnData) {
		TemplateModel template = getTemplateModel();
		template.put("number", returnData.get("number"));
		template.put("name", returnData.get("name"));
		template.put("mutiname", returnData.get("mutiname"));
		template.put("templatecatalog", returnData.get("templatecatalog"));
		template.put("permclass", returnData.get("permclass"));
		template.put("process", returnData.get("process"));
		// 生效日期
		template.put("effectivedata", returnData.get("effectivedata"));
		template.put("effectivetext", returnData.get("effectivetext"));
		// 适用情景
		Object tmplSceneMap = deSerializedBytes(returnData.get(TMPL_SCENE_CACHE).toString());
		// The scenes come back serialized under the scene key and are stored deserialized, the
		// form doSave and fillTemplateModel read.
		template.put(TMPL_SCENE_CACHE, tmplSceneMap);
		reCacheTemplateModel(template);
	}

	/**
	 * 当公式为参数全为字符串的单个函数时，打开该函数的引导页面，否则打开公式列表
	 *
	 * @param e
	 * @param formula
	 */
	private void showFormulaList(Expression e, String formula) {
		// Only a single function call whose arguments are all string literals opens a guide; any
		// other argument, or any other expression, falls back to the general picker.
		if (e instanceof FunctionExpr) {
			// Lower-casing with Locale.ENGLISH makes the name match the registered numbers
			// whatever the server's default locale is.
			String selectedNodeNumber = ((FunctionExpr)e).getFuncionName().toLowerCase(Locale.ENGLISH);
			for (Object param : ((FunctionExpr)e).getParameters()) {
				if (!(param instanceof StringExpr)) {
					showFormulaList(formula);
					return;
				}
			}
			// The function must be registered in FormulaConfig and not be in IGNORFORMULAS,
			// otherwise the general picker is opened.
			boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
					.anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
			// 忽略的公式也是需要打开公式列表界面
			if (exitformula && !FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
				// selectGuidePage prepares the parameter for the function first; the branches
				// below then set the form and the extra parameters for specific functions.
				FormShowParameter parameter = new FormShowParameter();
				Formula formula1 = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
				ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCaption(formula1.getNumber() + getFormulaGuideTitle());
				parameter.setStatus(OperationStatus.EDIT);
				// 额外传入的数据
				parameter.setCustomParam("accttype", selectedNodeNumber);
				parameter.setCustomParam("KEY_MODEL_ID", getModelId());
				if (formula != null) {
					parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
				}
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_formulapicker_invest");
				parameter.setCloseCallBack(closeCallBack);
				// The V guide gets a serialized ticketer from buildTicketer describing the model's
				// dimensions, and opens in draft mode.
				if (formula1.getNumber().equalsIgnoreCase("v")) {
					parameter.setFormId("bcm_invvformula");
					FormulaTicketer<DynamicObject> ticketer = buildTicketer();
					parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
					parameter.setCustomParam("is_draft", true);
				} else if (formula1.getNumber().equalsIgnoreCase("esp")) {
					parameter.setCustomParam("sharescaletype", SharescaleTypeEnum.direct.getIndex());
					parameter.setCustomParam("is_draft", true);
					parameter.setFormId("bcm_espfunctionset");
				} else if (formula1.getNumber().equalsIgnoreCase("p")) {
					Set<String> disableBtn = Sets.newHashSet("inv", "bn");
					parameter.setCustomParam("is_draft", true);
					parameter.setCustomParam("disable_btn", disableBtn);
					parameter.setFormId("bcm_invchangeformula");
					// The P guide returns under FORMULA_PICKER_P_BACK so showFormulaPanelPBack can
					// put the P( ) wrapper back.
					parameter.setCloseCallBack(new CloseCallBack(this, FORMULA_PICKER_P_BACK));
					// Only the arguments are passed: "P(x)" gives "x", by cutting the first two
					// and the last character.
					if (formula != null) {
						parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula.substring(2, formula.length() - 1)));
					}
				} else if (formula1.getNumber().equalsIgnoreCase("getinvper")) {
					parameter.setFormId("bcm_invperformula");
					parameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulapicker_invest"));
				} else if (formula1.getNumber().equalsIgnoreCase("getinvact")) {
					parameter.setFormId("bcm_invactformula");
					parameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulapicker_invest"));
				} else if (formula1.getNumber().equalsIgnoreCase("desp")) {
					parameter.setFormId("bcm_despfunctionset");
					parameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulapicker_invest"));
				} else if (formula1.getNumber().equalsIgnoreCase("getjlentry")) {
					parameter.setFormId("bcm_getjlentryformula_inv");
				}

				getView().showForm(parameter);
				return;
			}
		}
		showFormulaList(formula);
	}

	/**
	 * 构建V函数票据
	 *
	 * @return
	 */
	private FormulaTicketer buildTicketer() {
		FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
		IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
		DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
		for (DynamicObject obj : alldims) {
			String entity = obj.getString("membermodel");
			String number = obj.getString("number");
			String name = obj.getString("name");
			if ("bcm_entitymembertree".equals(entity)
					|| "bcm_icmembertree".equals(entity)
					|| "bcm_mycompanymembertree".equals(entity)
					|| "bcm_currencymembertree".equals(entity)) {
				ticketer.addTicket(entity, new FTicket(entity, name, null, false, false));
			} else if ("bcm_accountmembertree".equals(entity)
					|| "bcm_changetypemembertree".equals(entity)
					|| "bcm_userdefinedmembertree".equals(entity)
					|| "bcm_audittrialmembertree".equals(entity)) {
				String sign = sugarF7Key(entity, number);
				ticketer.addTicket(sign, new FTicket(entity, name, notnull, true, true, true));
			} else if ("bcm_scenemembertree".equals(entity)
					|| "bcm_fymembertree".equals(entity)
					|| "bcm_periodmembertree".equals(entity)
					|| "bcm_processmembertree".equals(entity)) {
				ticketer.addTicket(entity, new FTicket(entity, name, null, true, true));
			} else {
				String sign = sugarF7Key(entity, number);
				ticketer.addTicket(sign, new FTicket(entity, name, notnull, true, true, true));
			}
		}
		return ticketer;
	}

	/**
	 * Binds the chosen account to the cell whose position was cached when the chooser opened. A
	 * duplicate throws NotificationException, which closedCallBack shows as a tip.
	 */
	private void handleCallBackCellF7(DynamicObject returnData) {
		int r = getF7SelectRow();
		int c = getF7SelectCol();
		// The cached selection is cleared before the duplicate check, so it is gone even when the
		// binding is refused.
		getPageCache().remove("f7select");
		Cell cell = getEffectiveSheet().getCell(r, c);
		// The target cell's own current account is in this map, so choosing the account the cell
		// already holds is also reported as a duplicate.
		Map<Long, String> hadChangeAccounts = hadChangeAccounts();
		long accId = returnData.getLong("id");
		String name = returnData.getString("name");
		String number = returnData.getString("number");
		String position = hadChangeAccounts.get(accId);
		String accCellValue = buildAccCellValue(number, name);
		KDAssert.assertTrue(StringUtils.isEmpty(position), () -> new NotificationException(getDuplicateAccountMsg(position, accCellValue)));
		cell.setUserObject("name", name);
		cell.setUserObject("number", number);
		cell.setUserObject("id", accId);
		cell.setValue(accCellValue);
		Map<String, Object> valMap = new HashMap<>();
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), accCellValue);
		List<Map<String, Object>> cellValues = new ArrayList<>();
		cellValues.add(valMap);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(cellValues));
	}

	/**
	 * 构建科目单元格内容
	 *
	 * @param number
	 * @param name
	 * @return
	 */
	private String buildAccCellValue(String number, String name) {
		return number + " " + name;
	}

	/**
	 * Writes the returned formula to the cell at the current selector position, on the server cell
	 * and on the client.
	 */
	private void handleCallBackFormula(String returnData) {
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		cell.setFormula(returnData);
		Map<String, Object> formula = new HashMap<>();
		formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
		formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
		formula.put(SpreadProperties.SetFormulaMethod.F.k(), returnData);
		// The client call is sent with isUndo set to true.
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
	}

	/**
	 * 统计所有的已选择的科目及其位置
	 *
	 * @return
	 */
	private Map<Long, String> hadChangeAccounts() {
		TemplateModel templateModel = getTemplateModel();
		String spreadType = (String)templateModel.get("spreadtype");
		if (StringUtils.isEmpty(spreadType)) {
			return Collections.emptyMap();
		}
		List<Cell> accCells = getAccCells(spreadType);
		Map<Long, String> accounts = new HashMap<>(accCells.size());
		for (Cell cell : accCells) {
			Object id = cell.getUserObject("id");
			if (id == null) {
				continue;
			}
			accounts.put(Long.class.cast(id), ExportUtil.getColumnLabel(cell.getCol() + 1) + (cell.getRow() + 1));
		}
		return accounts;
	}

	/**
	 * 读取单元格绑定科目，再反写层级ID
	 *
	 * @param templateModel
	 */
	private void resetExtDimId(TemplateModel templateModel) {
		String spreadType = (String)templateModel.get("spreadtype");
		List<Cell> accCells = getAccCells(spreadType);
		Map<String, Cell> number2Cell = new HashMap<>(accCells.size());
		for (Cell cell : accCells) {
			Object number = cell.getUserObject("number");
			if (number == null) {
				continue;
			}
			number2Cell.put((String)number, cell);
		}
		long modelId = getModelId();
		Set<String> numbers = number2Cell.keySet();
		Long extModelId = (Long)templateModel.get("extdimid");
		DynamicObjectCollection extDys = ExtDimensionHelper.getSheetExtMemberByExtModel(modelId, numbers, extModelId);
		for (DynamicObject extDy : extDys) {
			Cell cell = number2Cell.get(extDy.getString("number"));
			cell.setUserObject("id", extDy.getLong("id"));
		}
		// Stores the serialized spread model in the page cache so the rebound ids survive to the
		// next request.
		getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
	}

	private String extDimensionF7Key() {
		return "bcm_invsheetaccountlist";
	}

	/**
	 * Opens the entry page in a main-window tab. Its page id is this page's id plus the form id,
	 * so it can be found and activated when it is already open.
	 */
	private void openEntrySetPage() {
		enableStatusEntryShouldNotNull();
		TemplateModel templateModel = getTemplateModel();
		HashMap<String, Object> openParameter = new HashMap<>();
		openParameter.put("type", "base");
		openParameter.put("formId", "bcm_invsheetttplentrys");
		BaseShowParameter formShowParameter = (BaseShowParameter)FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(getOpenFormStatus());
		formShowParameter.setFormId("bcm_invsheetttplentrys");
		// The derived page id gives each template editor page its own entry tab.
		formShowParameter.setPageId(getView().getPageId() + "bcm_invsheetttplentrys");
		formShowParameter.setCaption(getEntrySetCaption());
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("model", getModelId());
		if (LongUtil.isvalidLong(templateModel.get("scenario"))) {
			formShowParameter.setCustomParam("scenario", templateModel.get("scenario"));
		}
		// 携带parameter到分录界面
		formShowParameter.setCustomParam("id", templateModel.get("id"));
		formShowParameter.setCustomParam("templatecatalog", templateModel.get("templatecatalog"));
		formShowParameter.setCustomParam("number", templateModel.get("number"));
		formShowParameter.setCustomParam("cb_process_value", templateModel.get("cb_process_value"));
		formShowParameter.setCustomParam("process", templateModel.get("process"));
		// Activates the tab when a main view and an entry page with that id exist; showForm is
		// called either way.
		if (getView().getMainView() != null) {
			IFormView view = getView().getMainView().getView(getView().getPageId() + "bcm_invsheetttplentrys");
			if (view != null) {
				view.activate();
			}
		}
		getView().showForm(formShowParameter);
		writeOperationLog(getEntrySetOperationName(), getOpenOperationName());
	}

	/**
	 * Pre-save or new templates open the entry page as new records, read-only templates in view
	 * mode, and all others in edit mode.
	 */
	private OperationStatus getOpenFormStatus() {
		if (isPreSaveOrNew(getTemplateModel())) {
			return OperationStatus.ADDNEW;
		}
		if (isViewStatus()) {
			return OperationStatus.VIEW;
		} else {
			return OperationStatus.EDIT;
		}
	}

	/**
	 * In view status, the stored template must have a positive "count" before the entry page
	 * opens.
	 */
	private void enableStatusEntryShouldNotNull() {
		if (isViewStatus()) {
			TemplateModel templateModel = getTemplateModel();
			long id = templateModel.getId();
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_papertemplate", "count", new QFBuilder("id", "=", id).toArray());
			int count = dynamicObject.getInt("count");
			KDAssert.assertTrue(count > 0, () -> new NotificationException(getNoRankRecordMsg()));
		}
	}

	/**
	 * A non-null CHANGE_FLAG is what beforeClosed and refresh read as unsaved changes.
	 */
	private void setChange() {
		getPageCache().put(CHANGE_FLAG, "true");
	}

	private void removeChange() {
		getPageCache().remove(CHANGE_FLAG);
	}

	/**
	 * 将逗号分隔的列序号转换为excel列字母
	 *
	 * @param msg
	 * @return
	 */
	private String colNumbersToColName(String msg) {
		String[] split = msg.split(",");
		StringJoiner colMsg = new StringJoiner(",");
		for (String col : split) {
			colMsg.add(ExportUtil.getColumnLabel(Integer.parseInt(col)));
		}
		return colMsg.toString();
	}

	/**
	 * Loads the record without the modifier fields and saves it with only the new status.
	 */
	private void updateStatus(String status) {
		TemplateModel templateModel = getTemplateModel();
		long id = templateModel.getId();
		DynamicObject dynamicObject = loadById(id, false);
		dynamicObject.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	}

	/**
	 * Clears the report data and the inherited template field before caching the model.
	 */
	private void reCacheTemplateModel(TemplateModel templateModel) {
		templateModel.setRptData(null);
		template = null;
		cacheTemplateModel(templateModel);
	}

	/**
	 * First step of the save chain: asks the client for all formulas of sheet index 0 and has them
	 * sent back through invokeAction to updateFormula.
	 */
	private void callSpreadJSToSave() {
		Map<String, String> params = new HashMap<>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 将前端回传的公式同步到表样模型，再获取表样JSON触发保存
	 *
	 * @param formulaJson
	 */
	public void updateFormula(Object formulaJson) {
		if (formulaJson instanceof String && kd.bos.util.StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			// 第一步按照json原有的更新公式
			// 第二步把多余的脏数据去处
			ArrayListMultimap<Integer, Integer> multimap = ArrayListMultimap.create();
			// Starts with every existing cell; each reported cell is removed below, so what
			// remains are cells the client no longer has a formula for.
			sheet.iteratorCells(cell -> multimap.put(cell.getRow(), cell.getCol()));
			for (int i = 0; i < objArray.size(); i++) {
				JSONObject json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
				multimap.remove(r, c);
			}
			// 去除多余的脏数据
			multimap.forEach((row, col) -> {
				// Cells that have no formula are left alone, so plain values and account cells are
				// kept.
				Cell cell = sheet.getCell(row, col);
				if (Objects.nonNull(cell.getFormula())) {
					cell.setFormula(null);
					cell.setValue(null);
				}
			});
			cacheSpreadModel();
		}
		// Asks the client for the spread JSON, which comes back through invokeAction to
		// actionSave.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
	}

	/**
	 * 根据状态控制页面的视图
	 */
	private void intViewByStatus() {
		TemplateModel templateModel = getTemplateModel();
		String status = (String)templateModel.get("status");

		// 先将保存、禁用、启用、刷新按钮设为可见
		getView().setVisible(true, ToolBarAp.BTN_SAVE, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
		// This branch also covers enabled templates, since isViewStatus is true for the enabled
		// status.
		if (isViewStatus()) {
			// 查看状态隐藏保存按钮
			getView().setVisible(true, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
			getView().setVisible(false, ToolBarAp.BTN_SAVE);
			getView().setEnable(false, ToolBarAp.BTN_ENABLE);
			getView().setEnable(true, ToolBarAp.BTN_DISABLE);
			// 页面本身为查看状态时隐藏启用按钮
			getView().setVisible(!super.isViewStatus(), ToolBarAp.BTN_ENABLE);
		} else if (InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode().equals(status)) {
			// 禁用状态 禁用按钮不可用
			getView().setVisible(true, ToolBarAp.BTN_SAVE, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
			getView().setEnable(false, ToolBarAp.BTN_DISABLE);
			getView().setEnable(true, ToolBarAp.BTN_ENABLE);
		} else {
			// 编辑状态和新增状态隐藏启用禁用及刷新按钮
			getView().setVisible(false, ToolBarAp.BTN_REFRESH, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE);
		}
	}

	/**
	 * Unsaved changes count only on an editable page.
	 */
	private boolean changeNotViewStatus() {
		return getPageCache().get(CHANGE_FLAG) != null && !isViewStatus();
	}

	/**
	 * 刷新
	 */
	private void doRefresh() {
		TemplateModel template = getTemplateModel();
		Long id = (Long)template.get("id");
		DynamicObject dyna = loadById(id, true);
		TemplateModel templateModel = TemplateModel.genTemplateModelBy(dyna);
		templateModel.put(TMPL_SCENE_CACHE, PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.INVELIM, templateModel.getGroup()));
		String json = templateModel.getSpreadJson();
		spread = null;
		// Must come before resetExtDimId, which reads the account cells of the reloaded spread
		// model.
		getPageCache().put(KEY_SPREAD_MODEL, dyna.getString("data"));
		// 按科目编码重新匹配单元格绑定的拓展维成员id
		resetExtDimId(templateModel);
		// The client gets the stored spread JSON only after the ids have been rebound.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", json);
		reCacheTemplateModel(templateModel);
		cacheSpreadModel();
		removeChange();
		intViewByStatus();
		writeOperationLog(getRefreshOperationName(), ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * Loads the stored template record by id; an empty result throws DataDeletedException naming
	 * the template by the caption text after the first '-'.
	 */
	private DynamicObject loadById(Long id, boolean changeModify) {
		String selectProperties = InvSheetTemplateConstant.allSelectFields();
		// Appends the modifier fields to the normal field list only when the caller asks for them.
		if (changeModify) {
			selectProperties = new StringBuilder(selectProperties)
					.append(",")
					.append("modifier")
					.append(",")
					.append("modifytime")
					.toString();
		}
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_papertemplate", selectProperties, new QFBuilder("id", "=", id).toArray());
		KDAssert.assertFalse(dynamicObjects.length == 0,
				() -> new DataDeletedException(getTemplateDeletedMsg(getView().getFormShowParameter().getCaption().split("-")[1])));
		return dynamicObjects[0];
	}

	/**
	 * Logs the error, shows it on the parent page when there is one, and closes this page.
	 */
	private void closeAndShowError(DataDeletedException ex) {
		log.error(ex);
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			parentView.showErrorNotification(ex.getMessage());
		}
		getView().close();
	}

	/**
	 * Thrown by loadById when the template record no longer exists; itemClick, confirmCallBack and
	 * actionSave close the page when they catch it.
	 */
	static class DataDeletedException extends RuntimeException {
		public DataDeletedException(String message) {
			super(message);
		}
	}

	/**
	 * Returns the number of the first chosen relation type in the relation category, or the direct
	 * relation type when there is none.
	 */
	private String getFirstRelationType() {
		DynamicObjectCollection invRelationTypes = (DynamicObjectCollection)getTemplateModel().get("invrelationtype");
		DynamicObjectCollection dynamicObjects = InvRelationTypeHelper.categorizedRelationDysInIds(invRelationTypes, InvRelationTypeConstant.CatalogEnum.relation,
				dy -> dy.getLong("fbasedataid.id"));
		return Optional.ofNullable(dynamicObjects)
				.filter(collection -> !collection.isEmpty())
				.map(collection -> collection.get(0))
				.map(dy -> dy.getString("number"))
				.orElseGet(InvRelaTypeEnum.DirectRelaType::getType);
	}

	private String getHeaderCellTipMsg() {
		return ResManager.loadKDString("当前位置为表头，请通过F7选择项目。", "InvSheetTemplateEditPlugin_3", CUR_APP, new Object[0]);
	}

	private String getLayoutRequiredMsg() {
		return ResManager.loadKDString("请先指定页面布局。", "InvSheetTemplateEditPlugin_4", CUR_APP, new Object[0]);
	}

	private String getUnsavedExitConfirmMsg() {
		return ResManager.loadKDString("存在未保存的操作，是否退出？", "InvSheetTemplateEditPlugin_6", CUR_APP, new Object[0]);
	}

	private String getBaseInfoCaption() {
		return ResManager.loadKDString("基本信息", "InvSheetTemplateEditPlugin_7", CUR_APP, new Object[0]);
	}

	private String getSaveSuccessMsg() {
		return ResManager.loadKDString("保存成功。", "InvSheetTemplateEditPlugin_8", CUR_APP, new Object[0]);
	}

	private String getSetLayoutMsg() {
		return ResManager.loadKDString("请设置页面布局。", "InvSheetTemplateEditPlugin_9", CUR_APP, new Object[0]);
	}

	private String getEntrySetCaption() {
		return ResManager.loadKDString("权益底稿模板分录", "InvSheetTemplateEditPlugin_10", CUR_APP, new Object[0]);
	}

	/**
	 * The first argument fills %1$s and the second %2$s; callers pass the position first and the
	 * "number name" text second.
	 */
	private String getDuplicateAccountMsg(String cellValue, String position) {
		return String.format(ResManager.loadKDString("%1$s已选择项目“%2$s”，不能重复。", "InvSheetTemplateEditPlugin_11", CUR_APP, new Object[0]), cellValue, position);
	}

	private String getFormulaParseErrorMsg() {
		return ResManager.loadKDString("公式解析错误！", "InvSheetTemplateEditPlugin_12", CUR_APP, new Object[0]);
	}

	private String getInvalidF7Msg() {
		return ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的项目区域内，请检查！", "InvSheetTemplateEditPlugin_13", CUR_APP, new Object[0]);
	}

	@NotNull
	private String getHeadRowRemoveMsg(String msg) {
		// msg is the comma-separated list of 1-based row numbers raised by calculateStartPosition.
		return ResManager.loadKDString("第%s行为表头，不能删除。", "InvSheetTemplateEditPlugin_14", CUR_APP, new Object[] {msg});
	}

	@NotNull
	private String getHeadRowAddMsg(String msg) {
		return ResManager.loadKDString("第%s行为表头，不能添加使表头分裂。", "InvSheetTemplateEditPlugin_15", CUR_APP, new Object[] {msg});
	}

	@NotNull
	private String getHeadColRemoveMsg(String msg) {
		// The column numbers in msg are turned into column labels before formatting.
		return ResManager.loadKDString("第%s列为表头，不能删除。", "InvSheetTemplateEditPlugin_16", CUR_APP, new Object[] {colNumbersToColName(msg)});
	}

	@NotNull
	private String getHeadColAddMsg(String msg) {
		return ResManager.loadKDString("第%s列为表头，不能添加使表头分裂。", "InvSheetTemplateEditPlugin_17", CUR_APP, new Object[] {colNumbersToColName(msg)});
	}

	private String getFormulaGuideTitle() {
		return ResManager.loadKDString("公式向导", "InvSheetTemplateEditPlugin_18", CUR_APP, new Object[0]);
	}

	private String getNoRankRecordMsg() {
		return ResManager.loadKDString("无分录设置记录。", "InvSheetTemplateEditPlugin_19", CUR_APP, new Object[0]);
	}

	private String getRefreshConfirmMsg() {
		return ResManager.loadKDString("是否放弃修改刷新？", "InvSheetTemplateEditPlugin_20", CUR_APP, new Object[0]);
	}

	@NotNull
	private String getDuplicateSelectMsg(String accName) {
		return ResManager.loadKDString("%s,项目重复选择，请检查。", "InvSheetTemplateEditPlugin_21", CUR_APP, new Object[] {accName});
	}

	@NotNull
	private String getInvalidRelationMatchMsg(Set<String> validateResult) {
		// The set of "number name" texts is formatted through its toString.
		return ResManager.loadKDString("分录设置模板分录%s所选项目匹配报表表样项目失败，请检查。", "InvSheetTemplateEditPlugin_22", CUR_APP, new Object[] {validateResult});
	}

	private String getNoExtDimInfoMsg() {
		return ResManager.loadKDString("无拓展维科目信息,请前往维度管理设置。", "InvSheetTemplateEditPlugin_23", CUR_APP, new Object[0]);
	}

	private String getDisableSuccessMsg() {
		return ResManager.loadKDString("禁用成功。", "InvSheetTemplateEditPlugin_25", CUR_APP, new Object[0]);
	}

	private String getEnableSuccessMsg() {
		return ResManager.loadKDString("启用成功。", "InvSheetTemplateEditPlugin_26", CUR_APP, new Object[0]);
	}

	private String getTemplateNumberExistsMsg(String number) {
		return ResManager.loadKDString("%s:模板编码已存在。", "InvSheetTemplateEditPlugin_27", CUR_APP, new Object[]{number});
	}

	private String getTemplateDeletedMsg(String template) {
		return ResManager.loadKDString("%s：模板已被删除。", "InvSheetTemplateEditPlugin_28", CUR_APP, new Object[]{template});
	}

	private String getSaveOperationName() {
		return ResManager.loadKDString("保存", "InvSheetTemplateEditPlugin_29", CUR_APP, new Object[0]);
	}

	private String getBaseInfoOperationName() {
		return ResManager.loadKDString("基本信息", "InvSheetTemplateEditPlugin_30", CUR_APP, new Object[0]);
	}

	private String getPageLayoutOperationName() {
		return ResManager.loadKDString("页面布局", "InvSheetTemplateEditPlugin_31", CUR_APP, new Object[0]);
	}

	private String getEntrySetOperationName() {
		return ResManager.loadKDString("分录设置", "InvSheetTemplateEditPlugin_32", CUR_APP, new Object[0]);
	}

	private String getEnableOperationName() {
		return ResManager.loadKDString("启用", "InvSheetTemplateEditPlugin_33", CUR_APP, new Object[0]);
	}

	private String getDisableOperationName() {
		return ResManager.loadKDString("禁用", "InvSheetTemplateEditPlugin_34", CUR_APP, new Object[0]);
	}

	private String getRefreshOperationName() {
		return ResManager.loadKDString("刷新", "InvSheetTemplateEditPlugin_35", CUR_APP, new Object[0]);
	}

	private String getOpenOperationName() {
		return ResManager.loadKDString("打开", "InvSheetTemplateEditPlugin_36", CUR_APP, new Object[0]);
	}

	private String getDimHadRemoveMsg() {
		// validateExtDim fills %1$s with the comma-joined positions of the deleted accounts.
		return ResManager.loadKDString("%1$s所选科目已被拓展维删除，请从表样中移除。", "InvSheetTemplateEditPlugin_37", CUR_APP, new Object[0]);
	}

	private String getRelationTypeCheckMsg() {
		// checkRelationType fills %1$s with the comma-joined names of the missing relation types.
		return ResManager.loadKDString("页面布局未包含分录设置的股比类型【%1$s】，保存失败。", "InvSheetTemplateEditPlugin_38", CUR_APP, new Object[0]);
	}

	private String relationTypeHadDelete() {
		return ResManager.loadKDString("持股比例类型为空或已被删除，请重新选择。", "InvSheetTemplateEditPlugin_41", CUR_APP, new Object[0]);
	}

	private String dataModelHadDelete() {
		return ResManager.loadKDString("拓展维模型为空或已被删除，请重新选择。", "InvSheetTemplateEditPlugin_42", CUR_APP, new Object[0]);
	}

	private String effectiveDateIsNullMsg() {
		return ResManager.loadKDString("当前模板因生效日期为空启用失败，请在版本化中维护生效日期。", "InvSheetTemplateEditPlugin_39", CUR_APP, new Object[0]);
	}
}
