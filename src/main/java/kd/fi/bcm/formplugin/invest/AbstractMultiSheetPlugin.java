/*
 * Hosts a spreadsheet form that shows several investment elimination working papers as closable
 * tabs, keeping per-tab spread models and tab metadata in the page cache through
 * SheetCacheService. A postman first fills the shared dimension filter JSON and the tab list, then
 * selecting a tab caches the outgoing model, loads the target model and pushes its schema and
 * values to the client spread. Spread before and after handlers track edits, apply data-unit
 * scaling and guard row, column and text-length operations. Changing a year, period or scenario F7
 * reloads the matching paper record. Saving is a round trip: the client returns its spread JSON to
 * actionSaveSpreadJson, which writes the record and recaches.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.power.PowerUserServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.invest.multi.SheetCacheService;
import kd.fi.bcm.formplugin.invest.multi.SheetModelTypeEnum;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabManager;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.IActiveReportTab;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.ShortcutSelectStrategy;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.model.UserObject;

/**
 * 投资抵销：底稿
 */
public abstract class AbstractMultiSheetPlugin extends AbstractSheetBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
	/**
	 * Keys of the row, column and value entries in each cell map posted by the client or sent to
	 * it.
	 */
	private static final String R = "r";
	private static final String C = "c";
	private static final String V = "v";
	public final String notify = ResManager.loadKDString("保存", "AbstractMultiSheetPlugin_24", "fi-bcm-formplugin", new Object[0]);
	/**
	 * Created in initialize from the page cache; it stores the tab manager and every tab's model,
	 * so anything that reads tabs must run after initialize.
	 */
	protected SheetCacheService cacheService;
	/**
	 * 模板页签管理
	 */
	private SheetTabManager manager;
	/**
	 * 当前页签数据
	 */
	protected SheetTabModel currTabModel;


	protected static final String REPORT_TAB = "reporttab"; // 多页签控件ID
	/**
	 * When true, afterCreateNewData skips shortcut registration and the linkquery visibility
	 * switch.
	 */
	private boolean isMockCreateNewData = false;
	/**
	 * When true, getFilterVal returns the currency id straight from the filter map instead of
	 * resolving EC and DC currencies.
	 */
	private boolean isForConvert = false;

	// 是否显示报表页签变量
	protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";
	private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";
	//保存时切换页签 记录是否需要开启保存后关闭当前页签标识
	private static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";
	//保存时切换页签 关闭页签编号
	private static final String CLOSECACHEKEY = "confirmsave_tabkey";
	/**
	 * Page-cache key for the tab key last selected; customEvent compares a closing tab against it
	 * to decide whether unsaved edits need a prompt.
	 */
	protected static final String TABKEYSELECTED = "tabkey_selected";
	/**
	 * Event name the client sends to close one tab; closeTab also sends it back as a client
	 * command once the tab is released.
	 */
	private static final String CMDNAMEKEY = "closeTab";
	/**
	 * Event name for closing several tabs at once; its argument is a JSON array of objects
	 * carrying an "id".
	 */
	private static final String CMDNAMEKEYS = "closeTabs";

	private static final String IS_MODIFY = "is_modify";// 数据是否变化
	/**
	 * Marker put on a cell after a formula update so cellChangeRecord can tell a formula edit from
	 * a value edit.
	 */
	private static final String P_USER_FORMULA = "pre_user_formula";

	protected static final String VARDIM = "vardimension";
	protected static final String CALLBACK_CHANGE_CONFIRM = "change_confirm";
	protected static final String CALLBACK_EXIT_CONFIRM = "exit_confirm";
	protected static final String CALLBACK_REFRESH_CONFIRM = "refresh_confirm";
	protected static final String CALLBACK_CONFIRM_SAVE_CONFIRM = "beforeChangeMember_confirmSave";
	protected static final String CALLBACK_CLOSE_TAB_CONFIRM = "beforeChangeMember_confirmSave_closeTab";
	/**
	 * Callback ids whose Yes answer first runs checkPeriod; when the period is closed the callback
	 * stops before saving or refreshing.
	 */
	private static final List checkPeriodList = Arrays.asList(CALLBACK_CHANGE_CONFIRM, CALLBACK_REFRESH_CONFIRM, CALLBACK_CONFIRM_SAVE_CONFIRM);
	private static final String MODEL = "model";

	private static final String SHOW_MORE = "show_more";

	private static final String SHOW_LESS = "show_less";

	private static final String NUMBER = "number";
	/**
	 * Decimal places used when rounding amount cells, both when comparing posted values and when
	 * storing edited ones.
	 */
	private int currencyScale = 2;
	/**
	 * Sheet user-object keys for the top-left row and column of the data area; UPDATE_VALUE and
	 * deleteRank read them as ints.
	 */
	private static final String START_ROW = "startRow";
	private static final String START_COL = "startCol";

	/**
	 * Order must match the array built in collectCommonDimensionInfo (entity, scenario, year,
	 * currency, period), since entries are keyed by position.
	 */
	private static String[] entityNums = {
			"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_currencymembertree", "bcm_periodmembertree"
	};

	/**
	 * Suffix of the page-cache key that remembers the mutex key taken by this page and template.
	 */
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
	/**
	 * Shortcut for releasing the mutex; the args string is the key codes the client reports for
	 * it.
	 */
	public static final String SHORTCUT_RELEASE_MUTEX = "shift+m";
	public static final String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";

	private AppCacheMutexRequestService appCacheMutexRequestService;

	/**
	 * Builds the mutex service on first use, bound to this view and the mutex key from the show
	 * parameter; later calls reuse it.
	 */
	protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
		if (appCacheMutexRequestService == null) {
			appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), getMutexCacheKey());
		}
		return appCacheMutexRequestService;
	}

	/**
	 * Writes into the main view's page cache under page id plus template number plus suffix, so
	 * each template on each page keeps its own slot; getLocalMutexKey reads the same composite
	 * key.
	 */
	protected void setLocalMutexKey(String mutexKey) {
		getView().getMainView().getPageCache().put(getView().getPageId()
				+ getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);
	}

	protected String getLocalMutexKey() {
		return getView().getMainView().getPageCache().get(getView().getPageId()
				+ getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
	}

	/**
	 * Locking applies only when global parameter P001 is on, a mutex key was passed in, and a main
	 * view exists to hold the key.
	 */
	protected boolean isNeedMutexLock() {
		if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
			return false;
		}
		if (StringUtils.isEmpty(getMutexCacheKey())) {
			return false;
		}
		if (ObjectUtils.isEmpty(getView().getMainView())) {
			return false;
		}
		return true;
	}

	/**
	 * Runs on page release; it frees the lock recorded by setLocalMutexKey and does nothing when
	 * locking is not needed.
	 */
	protected void releaseOldMutexLock() {
		if (!isNeedMutexLock()) {
			return;
		}
		getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(),true);
	}

	protected String getMutexCacheKey() {
		return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		releaseOldMutexLock();
	}

	@Override
	public void initialize() {
		// super.initialize must run first; cacheService must be set before any call to
		// getReportTabInfoManager, which reads through it.
		super.initialize();
		bindCtrlMapping(); // 务必优先执行，要不然页面绑定不上F7
		cacheService = new SheetCacheService(getPageCache());
	}

	/**
	 * Returns true only when the processtype custom parameter equals "cste"; a missing parameter
	 * counts as false.
	 */
	protected boolean isCSTE() {
		Object type = getView().getFormShowParameter().getCustomParam("processtype");
		if (type != null && "cste".equals(type.toString())) {
			return true;
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap", "toolbarap1");
		this.addClickListeners("taskcomplete", "taskcancelcomplete");
		if (isNewDisplayStyle()) {
			this.addClickListeners(SHOW_MORE, SHOW_LESS);
		}
		Tab reporttab = this.getControl(REPORT_TAB);
		if (reporttab != null) {
			reporttab.addTabSelectListener(this::reportTabSelected);
		}

		initSpreadListener();
	}

	/**
	 * Registers every spread handler; before handlers can cancel an action through e.setCancel,
	 * after handlers react to applied changes.
	 */
	protected void initSpreadListener() {

		// Decides whether a multi-cell paste really changed data before flagging the page as
		// modified, then always hands the event to beforeUpdateValues.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			// 给页面处理事件留出时间
			SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
			if (getPageCache().get("syncSpreadJsData2SpreadModel") != null) {
				getPageCache().remove("syncSpreadJsData2SpreadModel");
			}
			// Posted values keyed by row and column; a null value removes the entry so a later get
			// returns null for a cleared cell.
			Table<Integer, Integer, Object> tables = HashBasedTable.create();
			data.getValues().forEach(c -> {
				if (c.get(V) != null) {
					tables.put((Integer) c.get(R), (Integer) c.get(C), c.get(V));
				} else {
					tables.remove(c.get(R), c.get(C));
				}
			});
			// Amount cells are compared in stored units: the posted value is multiplied by ten to
			// the dataunit and rounded. With dataunit 4 and 2 decimals, posted 1.5 becomes
			// 15000.00, equal to a model 15000, so that cell counts as unchanged.
			boolean isModified = data.getValues().stream().anyMatch(map -> {
				int row = (int) map.get(R);
				int col = (int) map.get(C);
				Cell c = getEffectiveSheet().getCell(row, col);
				Object updatevalue = tables.get(row, col);
				// 取消公式判断
				if (!c.isMdDataDomain() && c.hasFormula()) {
					return false;
				}
				if (c.isMdDataDomain() && c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
					return false;
				}

				// Exponent of ten that displayed amounts are divided by; read from the sheet's
				// user objects.
				int dataunit = (int) getEffectiveSheet().getUserObject("dataunit");
				if (c.isMdDataDomain()) {
					DataTypeEnum datatype = getCellDataType(c);
					//金额类型
					if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
						if (updatevalue instanceof BigDecimal) {
							BigDecimal result = ((BigDecimal) updatevalue).multiply(new BigDecimal(10).pow(dataunit));
							updatevalue = CurrencyScaleHandler.handleByScaleEnum(result,currencyScale);
							if (c.getValue() instanceof BigDecimal) {
								return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
							}
						}
					} else if (DataTypeEnum.PROPORTION == datatype){
						if (updatevalue instanceof BigDecimal) {
							BigDecimal bigDecimal = (BigDecimal) updatevalue;
							// Proportions are rounded half-up to 15 places before comparison so
							// trailing digits from the client do not register as edits.
							updatevalue = bigDecimal.setScale(15, RoundingMode.HALF_UP);
							if (c.getValue() instanceof BigDecimal) {
								return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
							}
						}
					}
				}
				// Reached for non-amount numbers, or when the model value is not a BigDecimal; these
				// values are shown unscaled, so they are compared as posted.
				if (updatevalue instanceof BigDecimal && c.getValue() instanceof BigDecimal) {
					return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
				} else if (updatevalue instanceof String && c.getValue() instanceof String) {
					return !CheckValueUtil.compareObject(c.getValue(), updatevalue);
				}
				return !CheckValueUtil.compareObject(c.getValue(), updatevalue);
			});
			if (isModified) {
				setModified(true);
			}
			beforeUpdateValues(e);
		});

		// Limits text metrics to 66 characters: the header cell of the edited row or column gives
		// the extend-structure id whose datatype is looked up.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
			Cell cell = (Cell) e.getSource();
			Object param = e.getParam();
			int row = cell.getRow();
			int col = cell.getCol();
			Sheet sheet = getEffectiveSheet();
			//构建行列关联信息
			String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
			int startRow = (int) sheet.getUserObject(START_ROW);
			int startCol = (int) sheet.getUserObject(START_COL);
			Cell accCell;
			// Example: a non-float-column sheet with startRow 3 and an edit at row 10, column 5
			// reads the header cell at row 3, column 5.
			if (InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType)) {
				accCell = sheet.getCell(row, startCol);
			} else {
				accCell = sheet.getCell(startRow, col);
			}
			Optional<String> optional = Optional.ofNullable(accCell.getUserObject("id")).map(Long.class::cast).map(extId -> QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,datatype,parent",
					new QFBuilder("id", "=", extId).toArray())).map(accDyn -> accDyn.getString("datatype"));
			// On a too-long text, the old cell value is pushed back to the client before
			// cancelling, so the client does not keep showing the rejected text.
			if (optional.isPresent() && optional.get().equals(MetricDatatypeEnum.TEXT.getIndex()) && param != null && param.toString().length() > 66){
				Map<String, Object> element = new HashMap<>(3);
				element.put(R, row);
				element.put(C, col);
				element.put(V, cell.getValue());
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(element));
				e.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("文本长度不能超过66个文字", "AbstractMultiSheetPlugin_35", "fi-bcm-formplugin", new Object[0]));
			}
		});
		// Adding rows or columns is cancelled unless the sheet has a float area.
		registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::checkRowColCanDeal);
		registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::checkRowColCanDeal);
		// After a value is applied: enum cells are turned into BigDecimal when parseable, plain
		// amount cells are rounded and redisplayed, and the change is recorded.
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
			// 设置行列显示样式
			Cell cell = (Cell) e.getSource();
			DataTypeEnum datatype = getCellDataType(cell);
			// A value that does not parse as a number is left as it was.
			if(datatype == DataTypeEnum.ENUMTP){
				try{
					BigDecimal value = new BigDecimal(cell.getValue().toString());
					cell.setValue(value);
				}catch (Exception ignore){}
			}
			if (datatype == DataTypeEnum.DEFAULT && !cell.hasFormula()) {
				handleCurrencyScale(cell);
			}
			cellChangeRecord(cell);
			setModified(true);
		});

		// 更新公式后，设置cell模板的公式，沿用报表处理逻辑
		registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, (e) -> {
			// 设置行列显示样式
			Cell cell = (Cell) e.getSource();
			// The marker is set before cellChangeRecord, which removes it to detect a formula
			// edit, and set again afterwards so the cell keeps it.
			cell.setUserObject(P_USER_FORMULA, Boolean.TRUE);
			cellChangeRecord(cell);
			cell.setUserObject(P_USER_FORMULA, Boolean.TRUE);

		});

		// On cell selection, a sheet that no longer exists sends the user back to the list page
		// named by the pageId parameter with an error and closes this form.
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
			if (!isExistSheet()) {
				IFormView list = getView().getMainView().getView((String) getFormCustomParam("pageId"));
				if (list != null) {
					list.activate();
					list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！", "InvLimSheetPlugin_13", "fi-bcm-formplugin", new Object[0]));
					getView().sendFormAction(list);
				}
				getView().close();
				return;
			}
			if (noEntity()) {
				return;
			}
			if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
				return;
			}
			// Passes true when the selection touches no float range and false when it does.
			LockOrUnlockSpreadItems(!isClickOnFloatArea((SpreadPostDataInfo) e.getSource()));
			setReportStausBar(e);
		});

		// Deleting columns: the leftmost column of the selection rectangle (the part before ':')
		// goes to afterDeleteCol once checkDeleteCol accepts the columns.
		registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> {
			String selectorRect = getSelectorRect();
			String[] split = selectorRect.split(":");
			int posxA = ExcelUtils.pos2X(split[0]);
			AskExcuteInfo sourceInfo = (AskExcuteInfo) e.getSource();
			List<Integer> changeCols = sourceInfo.getOperationdata();
			if (checkDeleteCol(changeCols)) {
				afterDeleteCol(posxA);
			} else {
				// 检查不通过，不要让删
				e.setCancel(true);
			}
		});
		// Same flow as column deletion, using the top row of the selection.
		registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> {
			String selectorRect = getSelectorRect();
			String[] split = selectorRect.split(":");
			int posyA = ExcelUtils.pos2Y(split[0]);
			AskExcuteInfo sourceInfo = (AskExcuteInfo) e.getSource();
			List<Integer> changeRows = sourceInfo.getOperationdata();
			if (checkDeleteRow(changeRows)) {
				afterDeleteRow(posyA);
			} else {
				// 检查不通过，不要让删
				e.setCancel(true);
			}
		});
	}

	/**
	 * Marks a cell as user-edited. Existing "fo" and "vo" entries are read first and written back
	 * last, so clearing the user object does not lose them.
	 */
	private void cellChangeRecord(Cell cell) {

		UserObject userObject = cell.getUserObject();
		// 等于 number,表示是id值为null/0 的清除状态
		Object number = userObject.getUserObject(NUMBER);
		// Removing the formula marker here means its presence tells this call whether the edit was
		// a formula update.
		Object formulaChange = userObject.remove(P_USER_FORMULA);
		Object of = userObject.getUserObject("fo");
		Object ov = userObject.getUserObject("vo");
		// 二次编辑清空单元格样式消息
		if (Objects.isNull(number)) {
			// A cell without a number entry loses all other user-object entries before the change
			// flags are added.
			userObject.clear();
		}
		// A missing relation count counts as non-zero; only an explicit 0 skips recording
		// user_formula or isChanged.
		Integer floatCount = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
		if (floatCount == null || floatCount != 0) {
			if (cell.hasFormula() && Objects.nonNull(formulaChange)) {
				cell.setUserObject("user_formula", cell.getFormula());
			} else {
				userObject.put("isChanged", Boolean.TRUE);
			}
		}

		// A value edit drops any formula so the typed value stays as entered.
		if (Objects.isNull(formulaChange)) {
			cell.setFormula(null);
		}

		if (Objects.nonNull(of)) {
			cell.setUserObject("fo", of);
		}

		if (Objects.nonNull(ov)) {
			cell.setUserObject("vo", ov);
		}
	}

	/**
	 * 将要更新值之前的检查，如果不同意更新，e.cancel=true
	 *
	 * @param e
	 */
	protected abstract void beforeUpdateValues(NotifyEvent e);

	/**
	 * Hooks for subclasses; the defaults allow every deletion and do nothing afterwards.
	 */
	protected boolean checkDeleteCol(List<Integer> cols) {
		return true;
	}

	protected boolean checkDeleteRow(List<Integer> rows) {
		return true;
	}

	protected void afterDeleteCol(int posxA) {
	}

	protected void afterDeleteRow(int posyA) {
	}

	/**
	 * Checked on each cell selection; a subclass returns false to make the form close when its
	 * paper has gone.
	 */
	protected boolean isExistSheet() {
		return true;
	}

	/**
	 * True for DEFAULT and CURRENCY; since getCellDataType folds CURRENCY into DEFAULT, in
	 * practice it is true for DEFAULT cells.
	 */
	public boolean isChangeUnitType(Cell cell) {
		DataTypeEnum cellDataType = getCellDataType(cell);
		if (DataTypeEnum.DEFAULT == cellDataType || DataTypeEnum.CURRENCY == cellDataType) {
			return true;
		}
		return false;
	}

	/**
	 * On a real load (not a mocked one) registers shortcuts and shows linkquery only in the RPT
	 * and CM applications.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (!isMockCreateNewData()) {
			registSpreadShortcutKey();
			if (ModelUtil.queryApp(getView()) != ApplicationTypeEnum.RPT && ApplicationTypeEnum.CM != ModelUtil.queryApp(getView())) {
				getView().setVisible(false, "linkquery");
			} else {
				getView().setVisible(true, "linkquery");
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
	}

	/**
	 * Rounds an edited amount to currencyScale, stores it, then sends the display value divided by
	 * ten to the dataunit. Example: 12345.678 with unit 4 is stored as 12345.68 and shown as
	 * 1.234568.
	 */
	private void handleCurrencyScale(Cell cell) {
		if (!cell.isMdDataDomain()) {
			return;
		}

		Variant val = cell.getVariant();
		if (val.isNull() || val.isEmpty() || !val.isNumeric()) {
			return;
		}

		// Float-member cells are skipped and keep the value as entered.
		if (cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")){
			return;
		}

		BigDecimal numVal = val.toBigDecimal();
		int scale = currencyScale;
		if (numVal != null) {

			numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
			cell.setValue(numVal);
		}
		int unit = getReportUnitInfo();
		//精度要求根据可读金额定义
		if (unit != 0) {
			// 选取了 万元、亿元
			if (numVal != null) {
				// Dividing by a power of ten always ends in a finite decimal, so divide without a
				// rounding mode does not throw here.
				numVal = numVal.divide(BigDecimal.TEN.pow(unit));
			}
		}
		// 不要再调用setValue() 立即返回，产生递归
		if (!cell.hasFormula()) {
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
		}
	}

	/**
	 * 表格没有设置浮动时，不允许增加行、列
	 *
	 * @param e
	 */
	private void checkRowColCanDeal(NotifyEvent e) {
		if (isDirectHoriz() == null) {
			e.setCancel(true);
		}
	}

	/**
	 * Returns the direction of the first base point of the first float position found; the result
	 * only tells whether a float area exists and which way it grows.
	 */
	private Boolean isDirectHoriz() {
		for (PositionInfo position : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (position.isFloatPosition()) {
				return position.getBasePoints().get(0).isDirectHoriz();
			}
		}
		getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9", "fi-bcm-formplugin", new Object[0]));
		return null;
	}

	/**
	 * Mutable holder so the nested lambdas below can set a flag a local variable could not.
	 */
	private static class ClickOnFloatRecord {
		private Boolean ison = false;
	}

	/**
	 * Horizontal base points are tested against selected columns, vertical ones against selected
	 * rows. Example: a base range covering columns 5 to 8 and a selection including column 6
	 * returns true.
	 */
	private boolean isClickOnFloatArea(SpreadPostDataInfo spreadPostDataInfo) {
		// 如果点击到了浮动区域，不允许执行特殊操作；如果没有点击到，则可以对锁定单元格操作。
		// 这么处理可以给用户最大的便利。例如我们锁定S列不让用户录入，用户习惯仍选中S列进行列删除和清空数据，这时候我们应当告诉用户无法完成，而不是什么也不做
		List<Integer> selrows = spreadPostDataInfo.getSelRows();
		List<Integer> selcols = spreadPostDataInfo.getSelCols();
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		//检查点击到了区域的自己不让用户录入的锁定列【例如抵销净额列】
		// 暂时不支持自定义锁定范围
		// 检查不允许编辑区域，暂时只规定浮动列
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> position.getBasePoints().forEach(basepoint -> {
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
			if (basepoint.isDirectHoriz()) {
				Iterator<Integer> coliterator = selcols.iterator();
				while (coliterator.hasNext()) {
					Integer it = coliterator.next();
					if (it >= rangemodel.getX_start() && it <= rangemodel.getX_end()) {
						record.ison = true;
						break;
					}
				}
			} else {
				Iterator<Integer> rowiterator = selrows.iterator();
				while (rowiterator.hasNext()) {
					Integer it = rowiterator.next();
					if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
						record.ison = true;
						break;
					}
				}
			}
		}));
		// 如果选择区域内一个匹配就说明是在不能编辑的区域
		return record.ison;
	}

	/**
	 * Sends the flag to the client to enable or grey out spread toolbar items.
	 */
	private void LockOrUnlockSpreadItems(boolean lock) {
		// 对部分按钮置灰
		SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class),
				"report", lock);
	}

	/**
	 * Records the selected tab, switches models (caching the old one first) and reloads the sheet.
	 */
	protected void reportTabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		getPageCache().put(TABKEYSELECTED, tabKey);
		switchTab(tabKey);
		loadReport();
	}

	/**
	 * Permission check against the report list form in the cm application; a result of 1 means
	 * allowed.
	 */
	public boolean isHasPerm() {
		int isHasPerm = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo("cm").getId(),
				"bcm_report_list", "4715a0df000000ac");
		if (isHasPerm == 1) {
			return true;
		}
		return false;
	}

	protected void setMockCreateNewData(boolean isMock) {
		isMockCreateNewData = isMock;
	}

	protected boolean isMockCreateNewData() {
		return isMockCreateNewData;
	}

	@Override
	public SpreadManager getSpreadModel() {
		if (spread == null) {
			spread = getCurrentTabModel().getSpreadModel();
			initSpreadFilter(spread);
		}
		return spread;
	}

	/**
	 * 获取多页签管理，多页签管理存储页面的页签和页签对应属性，如报表编号，模板，上次修改日期，状态，过滤字段、过滤值等
	 *
	 * @return
	 */
	protected SheetTabManager getReportTabInfoManager() {
		if (this.manager != null)
			return manager;
		this.manager = cacheService.getReportTabInfoManager();
		if (this.manager == null)
			this.manager = new SheetTabManager();
		return manager;
	}

	/**
	 * Rebuilds the tab list from scratch: one tab per postman pair, named after the paper record
	 * whose id is the pair's second value.
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
		getReportTabInfoManager().releaseAll();

		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		int index = 0;
		for (Pair<Object, Object> e : postman.getPairs()) {
			SheetTabInfo tabInfo = new SheetTabInfo(postman.getTabKey(e), names.get(LongUtil.toLong(e.p2)).getString("name"), e.p2,
					e.p1, getLoadReportModelType());
			// When tabs are not sorted by entity, each tab keeps its own entity filter taken from
			// the record for its sort key.
			if (!postman.isSortByEntity()) {
				tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
			}
			// Report list ids are matched to pairs by position; pairs beyond the id list keep no
			// report list id.
			if (postman.getReportListId().size() > index) {
				tabInfo.setReportListId(postman.getReportListId().get(index));
			}
			index++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}

	/**
	 * Loads id, name and number of every paper in the postman's report list, keyed by id; returns
	 * an empty map when the list is empty.
	 */
	private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {

		Map<Object, DynamicObject> nameMap = new HashMap<>();
		if (!postman.getReportListId().isEmpty()) {
			String tmplSelector = "id,name,number";
			DynamicObject[] templates = BusinessDataServiceHelper.load(
					"bcm_invlimsheetentity",
					tmplSelector, new QFilter[]{new QFilter("id", "in", postman.getReportListId())});
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}
		return nameMap;
	}

	protected void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}

	protected SheetTabInfo getReportTabInfo(String tabKey) {
		return getReportTabInfoManager().searchTab(tabKey);
	}

	/**
	 * Loads the tab's cached model and reinitialises its spread model, which sets up the formula
	 * engine and model context.
	 */
	private void initCurrentTabModel(String tabKey) {
		SheetTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
		currTabModel = cacheService.getReportTabModel(tab);
		//初始化公式引擎、模型上下文
		currTabModel.reInitSpreadModel();
	}

	protected void lockCell(List<Map<String, Object>> cells) {
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);

	}

	protected void unlockCell(List<Map<String, Object>> cells) {
		SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), "report", cells);
	}

	/**
	 * Falls back to the cache for the selected tab; the page cache is reattached on every call.
	 */
	protected SheetTabModel getCurrentTabModel() {
		if (currTabModel == null) {

			currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
		}
		currTabModel.setPageCache(getPageCache()); // 用于使用技术公式时使用
		return currTabModel;
	}

	protected SheetTabInfo getCurrentReportTabInfo() {
		return this.getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	/**
	 * 将SpreadModel  缓存到 SharedCacheKey中 关闭时提取出来
	 */
	protected void cacheCurrentTabModel() {
		if (currTabModel == null)
			return;
		if (getCurrentReportTabInfo() == null || getSpreadModel() == null) {
			return;
		}
		// Writes the live spread model back onto the tab model before caching.
		getCurrentTabModel().setSpreadModel(getSpreadModel()); // 修复  spreadModel不同步
		cacheService.cacheReportTabModel(getCurrentTabModel());
	}

	/**
	 * 切换报表，先缓存当前的cache，再清空整个缓存
	 *
	 * @param targTabKey
	 */
	protected void switchTab(String targTabKey) {
		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		// 必须先缓存 当前报表内，再切换报表。
		// 由于切换行为报表内容，数据被失效，已经修改的数据，在切回来的时候，保存在普通缓存中，因此我们需要明确每次修改后，必须把内容持久化到 公式缓存。
		// 这个是为了有些修改，没有保存到 spreadmanager 中（是单向覆盖，不是双向关联修改）的，但是点击公式计算按纽，就会重新计算的，不会被中途 清空
		cacheCurrentTabModel();
		// Selection must change before initCurrentTabModel, which looks up the target tab by key,
		// and resetModel2Null must follow so the template and spread are re-read from the new
		// model.
		getReportTabInfoManager().setSelectReportTabInfo(targTabKey);
		initCurrentTabModel(targTabKey);
		resetModel2Null();
		//缓存需要自动保存的临时数据
		cacherReportTabManager();
	}

	/**
	 * Clears the lazily loaded template and spread so the next accessors read them from the
	 * current tab model.
	 */
	private void resetModel2Null() {
		template = null;
		spread = null;
	}

	/**
	 * 首个报表tab选中
	 */
	private void setFirstReportTab2Selected() {
		Object templateId = null ;
		SheetTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);
		getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();
		Tab reporttab = this.getControl(REPORT_TAB);
		reporttab.activeTab(tab.getTabKey());
	}

	/**
	 * 构造报表方法
	 *
	 * @param postman
	 */
	protected void initReportTabEnv(AbstractReportPostman postman) {
		resetModel2Null();
		collectCommonDimensionInfo(postman);
		initReportTabInfoByPostman(postman);
		setFirstReportTab2Selected();
		contructReportTab();
		cacheIsRptTabVisible(true);
	}

	/**
	 * Rebuilds the tab control metadata from the manager, giving every page a close button and the
	 * control a loading tip.
	 */
	private void contructReportTab() {
		TabAp tabap = new TabAp();
		tabap.setKey(REPORT_TAB);
		tabap.setName(new LocaleString(REPORT_TAB));
		tabap.setGrow(0);
		List<String> keys = new ArrayList<>();
		Iterator<SheetTabInfo> it = getReportTabInfoManager().iterator();
		while (it.hasNext()) {
			SheetTabInfo tab = it.next();
			TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}
		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiSheetPlugin_10", "fi-bcm-formplugin", new Object[0]));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata(REPORT_TAB, features);
		Map<String, Object> closeMap = new HashMap<>();
		closeMap.put("closable", true);
		keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		if (CMDNAMEKEY.equals(name)) {
			// With one tab left nothing is released; only the bcm_multireportprocess form closes
			// itself.
			if (getReportTabInfoManager().getTabCount() == 1) {
				// 第一个页签关闭
				// 组织合并批量编制特民
				if ("bcm_multireportprocess".equals(getView().getEntityId())) {
					getView().close();
				}
			} else {
				String selectKey = getPageCache().get(TABKEYSELECTED);
				//判断提交状态是否更改且具备交互权限
				if (!key.equals(selectKey)) {
					closeTab(key);
				} else {
					if (needAutoSave() && isHasPerm()) {
						showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiSheetPlugin_14",
								"fi-bcm-formplugin", new Object[0]), String.format("%s,%s", CALLBACK_CLOSE_TAB_CONFIRM, key));
					} else {
						closeTab(key);
					}
				}
			}
		}
		//批量关闭页签
		if (CMDNAMEKEYS.equals(name)) {
			// Closing as many tabs as exist closes the whole form; otherwise each listed id is
			// closed in turn.
			JSONArray keyArray = JSONArray.parseArray(key);
			if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
				// 全部页签关闭
				getView().close();
			} else {
				for (Object o : keyArray) {
					JSONObject jsonObject = (JSONObject) o;
					String closeKey = jsonObject.getString("id");
					closeTab(closeKey);
				}
			}
		}

	}

	/**
	 * Drops the tab and its cached model, recaches the manager, activates the neighbouring tab
	 * when it differs from the selected one, and tells the client to remove the page.
	 */
	private void closeTab(String key) {
		if (key == null || key.isEmpty())
			return;
		SheetTabManager sheetTabManager = this.getReportTabInfoManager();
		sheetTabManager.releaseByKey(key);
		//释放缓存
		cacheService.release(key);
		cacheService.cacheReportTabInfoManager(sheetTabManager);
		String lastTabKey = sheetTabManager.getLastTabKey(key);
		if (lastTabKey != null && !lastTabKey.equals(getPageCache().get(TABKEYSELECTED))) {
			getPageCache().put(TABKEYSELECTED, lastTabKey);
			Tab tab = this.getControl(REPORT_TAB);
			tab.activeTab(lastTabKey);
		}
		getView().executeClientCommand(CMDNAMEKEY, key);
	}

	/**
	 * Memo of the page-cache string written by collectCommonDimensionInfo;
	 * changeCommonDimensionInfo resets it.
	 */
	private String filterDimensinInfo = null;

	/**
	 * Cache Map
	 * key=维度实体编码
	 * item === {Long id, String name, String number}
	 *
	 * @return
	 */
	protected String getCommonFilterDimensionInfo() {
		if (filterDimensinInfo == null) {
			filterDimensinInfo = getPageCache().get("FilterDimensinInfo");
		}
		return filterDimensinInfo;
	}

	@Override
	public String getModelNumber() {
		return QueryDimensionServiceHelper.getModelNumber(LongUtil.toLong(getCurrentTabModel().getModelid()));
	}

	/**
	 * Memo of the model id; 0 means not yet resolved.
	 */
	private long modelId = 0;

	@Override
	public long getModelId() {
		// The cached string "0" or "null" counts as missing, and the id is then read from the
		// current tab model and written back to the cache.
		if (modelId == 0) {
			String modelIdStr = getPageCache().get("KEY_MODEL_ID");
			if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr) && !"null".equals(modelIdStr)) {
				modelId = Long.parseLong(modelIdStr);
			} else {
				if (getCurrentTabModel() == null) {
					return modelId;
				}
				getPageCache().put("KEY_MODEL_ID", String.valueOf(getCurrentTabModel().getModelid()));
				modelId = LongUtil.toLong(getCurrentTabModel().getModelid());
			}
		}
		return modelId;
	}

	/**
	 * 多组织
	 */
	protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
		DynamicObject dyEntity = queryDynamic("bcm_entitymembertree", postman.getEntityPK(null));
		DynamicObject dyScenario = queryDynamic("bcm_scenemembertree", postman.getScenarioPK());
		DynamicObject dyYear = queryDynamic("bcm_fymembertree", postman.getYearPK());
		DynamicObject dyCurrency = fixBaseCurrency2MembCurrency(postman.getCurrencyPK(), postman.getModelPK());
		DynamicObject dyPeriod = queryDynamic("bcm_periodmembertree", postman.getPeriodPK());
		JSONObject dimInfoMap = new JSONObject();
		int index = 0;
		for (DynamicObject dimObj : new DynamicObject[]{
				dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod}) {
			// A missing member still advances index so later members keep their own keys; with no
			// scenario, the year still lands under bcm_fymembertree.
			if (dimObj == null) {
				index++;
				continue;
			}
			Map<String, Object> dimItem = new HashMap<>();
			dimItem.put("name", dimObj.getString("name"));
			dimItem.put(NUMBER, dimObj.getString(NUMBER));
			dimItem.put("id", dimObj.getLong("id"));
			dimInfoMap.put(entityNums[index++], dimItem);
		}
		getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
	}

	/**
	 * Replaces name, number and id of the matching entry and clears both memos so later reads
	 * parse the new JSON.
	 */
	protected void changeCommonDimensionInfo(String entity, DynamicObject member) {
		String dimensinInfo = getCommonFilterDimensionInfo();
		if (StringUtils.isNotEmpty(dimensinInfo)) {
			JSONObject dims = JSONObject.parseObject(dimensinInfo);
			for (Map.Entry<String, Object> entry : dims.entrySet()) {
				String entityNum = entry.getKey();
				JSONObject item = (JSONObject) entry.getValue();
				if (entity.equals(entityNum)) {
					item.put("name", member.getString("name"));
					item.put(NUMBER, member.getString(NUMBER));
					item.put("id", member.getLong("id"));
				}
			}
			getPageCache().put("FilterDimensinInfo", dims.toJSONString());
			defaultDimInfo = null;
			filterDimensinInfo = null;
		}
	}

	private DynamicObject queryDynamic(String entityNum, Object pk) {
		return QueryServiceHelper.queryOne(entityNum, "id,name,number",
				new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pk))});
	}

	/**
	 * Maps the postman's base currency to a currency member of the model.
	 */
	protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
		return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
	}

	/**
	 * 加载报表
	 */
	protected void loadReport() {
		getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiSheetPlugin_10",
				"fi-bcm-formplugin", new Object[0])));
		// 初始化表格
		Map<String, Object> spreadStyle = reloadReportSchema();
		if (!noEntity()) {
			intWeaveInfo();
			if (spreadStyle == null) {
				afterLoadReport4WorkPaper();
				// 回去单元格内容信息，渲染单元格
				updateClientSpreadValues();
			}
			if (spreadStyle != null) {
				updateClientSpreadValues(spreadStyle);
			}
		} else {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
		}
		afterLoadReport();
		getView().hideLoading();
	}

	/**
	 * 设置固定样式，非自报模式
	 */
	protected void setSpreadCommonStyle() {
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
		SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), "report");
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
		hideContextMenuItem();
	}

	protected void afterLoadReport() {
	}

	protected void afterLoadReport4WorkPaper() {
	}

	/**
	 * 去掉调整过滤条件的内容
	 */
	private void hideContextMenuItem() {
		// 去掉隐藏菜单点击的input属性错误
		List<Map<String, Object>> menuItems = new ArrayList<>(10);
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", menuItems);
	}

	/**
	 * 刷新报表数据，无组织时不刷新
	 */
	@Override
	protected void refreshReport() {
		if (noEntity()) {
			return;
		}
		super.refreshReport();
		setModified(false);
	}

	/**
	 * Asks the client to call back invokeAction with the given method name.
	 */
	protected void invokeCallBack(String callBackMethod) {
		Map<String, Object> params = new HashMap<>(2);
		params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
		SpreadClientInvoker.invokeCallBack(getClientViewProxy(), "report", params);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (checkControlKeyPrefix(this.getView(), e.getProperty().getName()) && !e.getProperty().getName().endsWith("_id")) {
			DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
			String propname = e.getProperty().getName();
			if (member != null) {
				ThreadCache.put(propname, propname);
				// A new scenario sets period to its first scene period inside beginInit and
				// endInit, so that setValue does not fire another propertyChanged.
				if ("bcm_scenemembertree".equals(propname)) {
					getModel().beginInit();
					if (!((DynamicObjectCollection) member.get("sceneperiod")).isEmpty()) {
						Long periodid = ((DynamicObjectCollection) member.get("sceneperiod")).get(0)
								.getDynamicObject("fbasedataid").getLong("id");
						getModel().setValue("bcm_periodmembertree", periodid);
						getView().updateView("bcm_periodmembertree");
					}
					getModel().endInit();
				}
				// Year, period and scenario changes clear the sheet and load the paper for the new
				// filter; with no such paper the method stops after a tip.
				if (isReportPropertyChanged(propname)) {
					deleteRank();
					this.changeCommonDimensionInfo(propname, member);
					boolean result = reInitModel();
					if (!result) {
						return;
					}
				}
				// 校验期间生效性
				if ("bcm_periodmembertree".equals(propname)) {
					// 插件中校验组织的生效性
					boolean isEffect = checkEffivePeriod();
					// A period in which the current organisation is not effective is put back to
					// the old value without marking data changed.
					if (!isEffect) {
						// 生效性失效需要重置状态
						member = (DynamicObject) e.getChangeSet()[0].getOldValue();
						getModel().beginInit();
						getModel().setDataChanged(false);
						getModel().getDataEntity().set(e.getProperty().getName(), member);
						getView().updateView("bcm_periodmembertree");
						getModel().endInit();
						return;
					}
				}
				this.rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
				// The variable dimension is not pushed into the spread filter.
				if (!isVarDimension(propname)) {
					setDynaFilter2SpreadFilter(member);
				}

				reloadReportSchema();
				// 处理水印
				intWeaveInfo();
				if (!noEntity()) {
					afterLoadReport4WorkPaper();
					updateClientSpreadValues();
				}
				if (DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
					//单组织互抵组织切换执行
					setPageComponentEnable();
				}
			} else {
				member = (DynamicObject) e.getChangeSet()[0].getOldValue();
				getModel().getDataEntity().set(e.getProperty().getName(), member);
			}
			removeCache("isIgnoreChangeSaved");
		}
		this.forcePushCache();
	}

	/**
	 * Loads the organisation tree valid for the selected scenario, year and period; the current
	 * organisation must be in it.
	 */
	private boolean checkEffivePeriod() {
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
		long scenarioid = (Long) idMap.get(DimTypesEnum.SCENARIO);
		Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(),
				getSchemeId(), scenarioid, yearid, periodid, Pair.onePair(() -> {
					StringBuilder selectCase = new StringBuilder();
					selectCase.append("currency.number, currency.name, simplename,");
					return selectCase.toString();
				}, obj -> {
					Map<String, Object> map = new HashMap<>();
					map.put("currency.name", obj.getString("currency.name"));
					map.put("currency.number", obj.getString("currency.number"));
					return map;
				}));
		MemberTreeNode currentOrgNode = orgCache.get(getCurrentOrgInfo().p1);
		if (currentOrgNode == null) {
			getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。", "AbstractMultiSheetPlugin_11",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Wraps the member in its dimension and sets it as a page dimension of the spread filter.
	 */
	private void setDynaFilter2SpreadFilter(DynamicObject member) {
		IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
		dim.addMember(m);
		getSpreadModel().getFilter().changePageDim(dim);
	}


	protected boolean isFloatRow(String spreadType) {
		return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
	}

	/**
	 * Clears the data area before a dimension change. Extent runs from the start row and column to
	 * the last cell with user objects, and the other axis spans 2 plus the relation count.
	 */
	private void deleteRank() {
		Sheet sheet = getEffectiveSheet();
		List<Cell> cells = new ArrayList<>();
		sheet.iteratorCells(cells::add);
		if (sheet.getUserObject(START_ROW) == null) {
			return;
		}
		int minRow = (int) sheet.getUserObject(START_ROW);
		int maxRow = Integer.MIN_VALUE;
		int minCol = (int) sheet.getUserObject(START_COL);
		int maxCol = Integer.MIN_VALUE;
		for (Cell cell : cells) {
			if(cell.getUserObject().size() == 0){
				continue;
			}
			maxRow = Math.max(maxRow, cell.getRow());
			maxCol = Math.max(maxCol, cell.getCol());
		}
		//加载主模板判断横向or纵向
		DynamicObject template = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()), "bcm_papertemplate");
		// Without a template the type is "1" and the area is treated as not float-row.
		String spreadType = template == null ? "1" : template.getString("spreadtype");
		int relaCount = 0;
		if(template != null){
			relaCount = getInvRelasCount(template.getString("invrelationtype"));
		}
		if(!isFloatRow(spreadType)){
			// maxRow stays at Integer.MIN_VALUE when every cell is empty, which makes the count
			// zero and the clearing loop does nothing.
			int rowCount = maxRow == Integer.MIN_VALUE ? 0 : maxRow - minRow + 1;
			// Example: start row 3, last used row 10 and no relations clears 8 rows by 2 columns
			// from the start column.
			SearchHelper.clearCellsStyle(getClientViewProxy(), getSpreadKey(), minRow, minCol,rowCount, 2+relaCount);
			deleteCellValue(minRow, minCol, rowCount, 2+relaCount);
		}else{
			int colCount = maxCol == Integer.MIN_VALUE ? 0 : maxCol - minCol + 1;
			SearchHelper.clearCellsStyle(getClientViewProxy(), getSpreadKey(), minRow, minCol,2+relaCount,colCount);
			deleteCellValue(minRow, minCol, 2+relaCount,colCount);
		}
        // The server sheet is cleared after the client, then the emptied model is cached.
        sheet.clear();
        // 清理SJ
		cacheSpreadModel(getSpreadModel());
	}

	/**
	 * Clears an rc by cc rectangle from (r, c): formulas first, then values, each sent as one
	 * batch.
	 */
	private void deleteCellValue(int r, int c, int rc, int cc){
		List<Map<String, Object>> formulaList = new ArrayList<>();
		List<Map<String, Object>> updateList = new ArrayList<>();
		for(int i = 0;i < rc;i++){
			for(int j = 0;j < cc;j++) {
				Map<String, Object> formula = new HashMap<>();
				formula.put(SpreadProperties.SetFormulaMethod.R.k(), r + i);
				formula.put(SpreadProperties.SetFormulaMethod.C.k(), c + j);
				formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
				formulaList.add(formula);
				updateList.add(packedUpdateCellMap(r + i, c + j, null));
			}
		}
		//批量清除
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), formulaList);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), updateList);
	}

	/**
	 * 切换动态字段情况下，情况当前spreadModel中内容，重新加载
	 */
	private boolean reInitModel() {
		DynamicObject report = queryReportRecord(commonFilterMap(), "id,template.id");
		SheetTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		if (report == null) {
			getView().showTipNotification(ResManager.loadKDString("该条件下不存在抵销底稿！", "AbstractMultiSheetPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// The tab must hold the new report and template ids before the model is fetched by force
		// from them.
		tabInfo.setReportId(report.getLong("id"));
		tabInfo.setTemplateId(report.getLong("template.id"));
		SheetTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
		this.correctModelFilter();
		// 由于切换过滤字段的其他过滤值 没有被保存，先过滤作用在新模版的filter上，
		// 1. 在这里影响了 spread_model的 context  上下文显示值， 2. 关闭页面时，没有保存最新切换的字段。
		// 解决 1
		tabModel.getSpreadModel().setFilter(this.getSpreadModel().getFilter());
		// 初次切换重新 加载当前集合 到 SJ
		spread = tabModel.getSpreadModel();
		currTabModel = tabModel;
		this.cacheCurrentTabModel();
		this.cacherReportTabManager();
		return true;
	}

	/**
	 * 过滤值和 当前模版最新的过滤字段 之间可能会出现不一致情况，这时候，需要重新 充实下
	 */
	private boolean correctModelFilter() {
		List<String> pDims = new ArrayList<>(16);
		List<String> vDims = new ArrayList<>(16);
		boolean isVRemove = this.getSpreadModel().getFilter().getViewPointDomain().getDimensions().removeIf(v -> !vDims.contains(v.getNumber()));
		boolean isPRemove = this.getSpreadModel().getFilter().getPageDomain().getDimensions().removeIf(v -> !pDims.contains(v.getNumber()));
		return isVRemove && isPRemove;
	}

	/**
	 * Only year, period and scenario changes reload the paper record.
	 */
	private boolean isReportPropertyChanged(String propname) {
		if ("bcm_fymembertree".equals(propname)) {
			return true;
		} else if ("bcm_periodmembertree".equals(propname)) {
			return true;
		} else if ("bcm_scenemembertree".equals(propname)) {
			return true;
		}
		return false;
	}

	/**
	 * isleaf and parent are copied only when the member's entity type defines them.
	 */
	protected Map<String, Object> convertDyna2Map(DynamicObject member) {
		Map<String, Object> cacheItem = new HashMap<>();
		cacheItem.put("id", member.get("id"));
		cacheItem.put("name", member.getString("name"));
		cacheItem.put(NUMBER, member.get(NUMBER));
		if (member.getDataEntityType().getProperties().containsKey("isleaf")) {
			cacheItem.put("isleaf", member.get("isleaf"));
		}
		if (member.getDataEntityType().getProperties().containsKey("parent")) {
			cacheItem.put("parent", member.get("parent"));
		}
		return cacheItem;
	}

	/**
	 * Sends all sheet values to the client after unit scaling, then caches the spread model.
	 */
	protected void updateClientSpreadValues() {
		List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
		changeCellValueDisplayByUnit(cellValues);
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
		}
		this.cacheSpreadModel();
	}

	/**
	 * 各个底稿获取行列数
	 * @param invRelaType
	 * @return
	 */
	public int getInvRelasCount(String invRelaType) {
		return 0;
	}

	/**
	 * Writes each value into dataTable[row][col].v of every sheet in the style JSON, creating
	 * missing rows and cells; the JSON may be wrapped in a "spread" object or not.
	 */
	protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
		List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
		changeCellValueDisplayByUnit(cellValues);
		if (!cellValues.isEmpty()) {
			Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
			if (spread == null) {
				spread = spreadStyle;
			}
			Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
			// 遍历sheets
			for (Map.Entry<String, Object> entry : sheets.entrySet()) {
				Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
				Map<String, Object> data = (Map<String, Object>) sheet.get("data");
				Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
				for (Map<String, Object> val : cellValues) {
					Map<String, Object> row = dataTable.get(val.get("r").toString());
					if (row == null) {
						row = new HashMap<>();
						dataTable.put(val.get("r").toString(), row);
					}
					Map<String, Object> cell = (Map<String, Object>) row.get(val.get("c").toString());
					if (cell == null) {
						cell = new HashMap<>();
						row.put(val.get("c").toString(), cell);
					}
					cell.put("v", val.get("v"));
				}

			}
		}
	}

	/**
	 * A "base64" string goes to the client as is after the sheet-name hook; a JSON with "styles"
	 * is sent as a map and returned; anything else is sent as the raw string.
	 */
	protected Map<String, Object> reloadReportSchema() {
		Map<String, Object> spreadStyle = null;
		String spreadStr = getCurrentTabModel().getSpreadJson();
		if (spreadStr.startsWith("base64")) {
			//换 sheetname
			spreadStr = updateWorkPaperSheetName(spreadStr);
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
		} else {
			Map<String, Object> sps = JSON.parseObject(spreadStr, Map.class);
			if (sps != null && sps.containsKey("styles")) {
				spreadStyle = sps;
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
			} else {
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
			}
		}
		setSpreadCommonStyle();
		return spreadStyle;
	}

    protected String updateWorkPaperSheetName(String spreadStr) {
		return spreadStr;
    }

	protected void afterInitPage() {
	}

	protected void afterInitShortCut() {
	}

	protected void setICMemeberBackgroundColor() {
	}

	/**
	 * 单组织互抵控制组织控件为锁定状态
	 */
	protected void setPageComponentEnable() {
	}

	/**
	 * Stores the filter on the selected tab and recaches the manager so it survives tab switches.
	 */
	protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
		SheetTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		tabInfo.putFilter(k, v);
		this.cacherReportTabManager();
	}

	/**
	 * 动态绑定控件，这个必须优先考虑，否则控件加载不上去，不能在事件中触发。
	 */
	private void bindCtrlMapping() {
		String f7MapFields = getPageCache().get("f7MapFields");
		if (StringUtils.isEmpty(f7MapFields))
			return;
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequenceNoHw);
	}

	private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
									  DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
		for (String field : fields) {
			if (props.containsKey(field)) {
				continue;
			}
			// field是自定义字段
			if (displaySequenceMap.containsKey(field) && isNewDisplayStyle() || !isNewDisplayStyle() || isVarDimension(field)) {
				// 排序前两个常用的
				DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
			} else {
				DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("morefieldsetpanel"), mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
			}
		}
	}

	/**
	 * User-defined dimensions share one member entity; other keys are already entity numbers.
	 */
	private String unpackEntityNumber(String f7Key) {
		return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
	}

	/**
	 * The new style is recognised only by the presence of the morefieldsetpanel control.
	 */
	private boolean isNewDisplayStyle() {
		Control moreFieldSetPanel = this.getControl("morefieldsetpanel");
		return moreFieldSetPanel != null;
	}

	@Override
	public void doubleClickLockedCell(int row, int col) {

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) (e.getOriginalEntityType()).clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
	}

	/**
	 * Builds an id-in filter from the scenario's periods, skipping entries without a base period;
	 * null when the scenario has none.
	 */
	public QFilter buildPeriodFilter(long modelId, long scenarioId) {
		DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, scenarioId);
		if (coll == null || coll.isEmpty()) {
			return null;
		}
		List<Long> list = new ArrayList<>();
		coll.forEach(p -> {
			DynamicObject period = p.getDynamicObject("fbasedataid");
			if (period != null) {
				list.add(period.getLong("id"));
			}
		});
		return new QFilter("id", "in", list.toArray());
	}

	@Override
	public void click(EventObject evt) {
		String itemKey = ((Button) evt.getSource()).getKey();
		switch (itemKey) {
			case SHOW_MORE:
				this.getView().setVisible(true, "morefieldsetpanel", SHOW_LESS);
				this.getView().setVisible(false, SHOW_MORE);
				this.cacheTrueOrFalseFlag("has_display_more", true);
				break;
			case SHOW_LESS:
				this.getView().setVisible(false, "morefieldsetpanel", SHOW_LESS);
				this.getView().setVisible(true, SHOW_MORE);
				this.cacheTrueOrFalseFlag("has_display_more", false);
				break;
			default:
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "query_export":
				Map<String, Object> map = new HashMap<>();
				map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getCurrentTabModel().getName());
				SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map);
				writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
				break;
			// Asks before closing only when data changed and the paper template still exists;
			// otherwise closes at once.
			case "btn_close":
				//兼容历史数据
				if(isModified() && QueryServiceHelper.exists("bcm_papertemplate", new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId())).toArray())) {
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否放弃修改并退出？", "AbstractMultiSheetPlugin_36", "fi-bcm-formplugin", new Object[0]), "exit_confirm");
				}else{
					getView().close();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Re-floats a sheet flagged by floatStaus and clears the flag before removing extra formulas,
	 * then starts the client round trip that saves.
	 */
	protected void saveOp() {
		Boolean floatStaus = (Boolean) getEffectiveSheet().getUserObject("floatStaus");
		if (floatStaus != null && floatStaus) {
			reFloatSheetHandle();
			setFloatStaus(null);
			cacheCurrentTabModel();
		}
		removeSpreadClientFormula();
		syncDataAndSave();
		setRefreshListFlag();
		setReportStausBar(null);
	}

	/**
	 * 执行保存时，移除多余公式
	 */
	protected abstract void removeSpreadClientFormula();

	protected void setFloatStaus(Object o) {
		getEffectiveSheet().putUserObject("floatStaus", o);
	}

	/**
	 * 保存底稿主表前的检查 return boolean
	 * true -- 存在异常 false -- 校验通过
	 *
	 * @return true -- 存在异常 false -- 校验通过
	 */
	protected boolean saveCheck() {
		return false;
	}

	protected abstract void reFloatSheetHandle();

	public void setRefreshListFlag() {
		cacheTrueOrFalseFlag("refresh_list", true);// 底稿列表刷新
	}

	protected void cacheIsRptTabVisible(Boolean isVisible) {
		getPageCache().put(ISVISIBLE_RPT_TAB, isVisible.toString());
	}

	/**
	 * Yes/No box whose answer returns to confirmCallBack with the given id.
	 */
	protected void showConfirm(String msg, String callBackId) {
		getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
	}

	/**
	 * Asks first when edits exist; otherwise refreshes and repushes values at once.
	 */
	protected void refresh() {
		if (isModified()) {
			showConfirm(ResManager.loadKDString("数据发生了变化，是否刷新？", "AbstractMultiSheetPlugin_37", "fi-bcm-formplugin",
					new Object[0]), CALLBACK_REFRESH_CONFIRM);
		} else {
			refreshReport();
			updateClientSpreadValues();
		}
	}

	/**
	 * True only when parameter CM012 is on and the organisation's data period is not open.
	 */
	public boolean checkPeriodCanNotSave() {

		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
		long scenarioid = (Long) idMap.get(DimTypesEnum.SCENARIO);
		boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber,
				scenarioid, yearid, periodid, "datastatus");
		return isEnable && !isOpen;
	}

	public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
		// 子类实现
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (checkPeriodList.contains(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// 判断期间是否开启或者关闭
				if (checkPeriod()) {
					return;
				}
			}
		}
		// 保存
		if (CALLBACK_CHANGE_CONFIRM.equals(callBackId)) {
			boolean isClearChangeStatus = false;
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				doSave();
				isClearChangeStatus = true;
			}
			// 提示关闭点击保存后自动关闭，点击取消保存后不勾选显示 再属性变更时会触发此事件
			if (isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
				updateCellValIsNotChangedState();
				this.getView().close();
			}

			// 刷新
		} else if (CALLBACK_REFRESH_CONFIRM.equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// Refresh rebuilds the model from cache, reloads, rebuilds row data and drops
				// pending deletions.
				getCurrentTabModel().reInitSpreadModel();
				loadReport();
				buildRowData(getCurrentTabModel(), getSpreadModel());
				clearDeleteListCache();
				setModified(false);
			}
		} else if (CALLBACK_EXIT_CONFIRM.equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				getView().close();
			}
		} else if (CALLBACK_CONFIRM_SAVE_CONFIRM.equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				doSave();
			} else {
				this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
			}
			setModified(false);
			// 组织、年度F7改变，带公式Pair
			String serStr = getPageCache().get("f7closeValue");
			if (serStr != null && !serStr.isEmpty()) {
				// The cached pair holds the F7 field and a pair of (new, old) ids; Yes applies the
				// new one, No the old one.
				Pair<String, Pair<Long, Long>> old2NewV = (Pair<String, Pair<Long, Long>>) deSerializedBytes(serStr);
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					getModel().setValue(old2NewV.p1, old2NewV.p2.p1);// 新值
				} else {
					getModel().setValue(old2NewV.p1, old2NewV.p2.p2);// 老值
				}
				getPageCache().remove("f7closeValue");
			}
			clearDeleteListCache();
			//点击”保存“按钮切换页签或关闭页签
		}else if (callBackId.startsWith(CALLBACK_CLOSE_TAB_CONFIRM)) {
			String key = callBackId.split(",")[1];
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				//判断保存时期间是否开启
				if (checkPeriod()) {
					return;
				}
				// Flags tell afterSaveReportData to close this tab once the asynchronous save
				// finishes.
				getPageCache().put(CLOSESIGNCACHEKEY, "true");
				getPageCache().put(CLOSECACHEKEY, key);
				doSave();
			} else {
				this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
				//不保存时更新按钮状态和待刷新的列表
				setModified(false);
				clearDeleteListCache();
				closeTab(key);
			}
		}
	}

	protected abstract void doSave();

	protected abstract void saveClick();

	protected abstract void clearDeleteListCache();
	/**
	 * Returns true after a tip when saving is blocked by a closed or unopened period.
	 */
	public boolean checkPeriod() {
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiSheetPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * False for a missing or 0 report id; otherwise true when the report entity is in COMPLETE or
	 * COMMIT status.
	 */
	public boolean isCommitOrCompleteForReport() {
		SheetTabInfo reportTabInfo = getCurrentReportTabInfo();
		Object reportId = reportTabInfo.getReportId();
		if (reportId == null || reportId.equals(0L)) {
			return false;
		}
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(reportId));
		filter.and("reportstatus", "in", Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
		return QueryServiceHelper.exists("bcm_reportentity", filter.toArray());
	}


	/**
	 * 生成投资抵销底稿前端方法
	 */
	public void invokeSaveSpreadJsonEvent() {
		//在保存时清除标识（防止影响刷新操作），如若保存不成功且重新编辑并自动保存时，则取消刷新数据
		this.getEffectiveSheet().getUserObject().remove("fromCopy");
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSaveSpreadJson");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}

	/**
	 * 保存底稿设置方法
	 *
	 * @param spreadJson
	 */
	public void actionSaveSpreadJson(String spreadJson) {
		DynamicObject record = QueryServiceHelper.queryOne("bcm_invlimsheetentity",
				"id,creator,createtime,spreadjson",
				new QFilter[]{new QFilter("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getReportId()))});
		saveReportRecord(spreadJson, record);
		getView().hideLoading();
		afterSaveReportData();
		if (isTrueFlagInCache("isClosePageConfirm")) {// 提示关闭点击保存后自动关闭
			this.getView().close();
			this.getPageCache().remove("isClosePageConfirm");
		}
		String action = ResManager.loadKDString("保存",
				"AbstractMultiSheetPlugin_24", "fi-bcm-formplugin", new Object[0]);
		writeLog(action,
				String.format(ResManager.loadKDString("权益底稿%s成功。", "AbstractMultiSheetPlugin_19", "fi-bcm-formplugin", new Object[0]), action));
		// 提示框提示，据配置判断
		if (isNotifyFlag()) {
			getView().showSuccessNotification(
					String.format(ResManager.loadKDString("权益底稿%s成功。", "AbstractMultiSheetPlugin_19", "fi-bcm-formplugin", new Object[0]), action));

		}
	}

	/**
	 * Marks every cell in the book as unchanged and caches the model.
	 */
	private void updateCellValIsNotChangedState() {
		SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
		cacheSpreadModel();
	}

	/**
	 * 同步js数据到java数据结构后，执行保存逻辑。
	 */
	protected void syncDataAndSave() {
		invokeSaveSpreadJsonEvent();
		getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiSheetPlugin_26", "fi-bcm-formplugin", new Object[0])));
	}


	private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
		return saveReportRecord(spreadJson, record, true);
	}

	/**
	 * Finds the paper by filter when no record is given, creates a new one when none exists,
	 * saves, then updates the tab's list info and the cached spread JSON.
	 */
	protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
		Map<String, Long> filterMap = commonFilterMap();
		record = record == null ? queryReportRecord(filterMap) : record;
		boolean isExists = true;
		if (record == null) {
			isExists = false;
		}
		record = record == null ? ORM.create().newDynamicObject("bcm_invlimsheetentity")
				: BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_invlimsheetentity");
		fillValue2Record(record, filterMap, isExists, spreadJson);
		Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });
		setModified(false);
		updateClientSpreadValues();
		getCurrentReportTabInfo().setReportListModifier(getUserId());
		getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
		getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
		// 维护选中关系
		getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
		getCurrentReportTabInfo().setReportId(record.getString("id"));
		cacherReportTabManager();
		setReportStausBar(null);
		getCurrentTabModel().setSpreadJson(spreadJson, getSpreadModel());
		cacheCurrentTabModel();
		return result;
	}

	/**
	 * 将过滤条件字段的值及底稿数据填充至底稿实体
	 *
	 * @param record  底稿实体
	 * @param filterMap 过滤条件字段的值键值对
	 * @param isExists  底稿是否存在
	 * @param spreadJson 底稿数据（sj）
	 */
	private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
		filterMap.entrySet().forEach(e -> {
			if ("bcm_entitymembertree".equals(e.getKey())) {
				record.set(getPropertyName(e.getKey()), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
			}
		});
		// 如果有组织指标
		handleEntityFilter(filterMap).ifPresent(
				e -> record.set(getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue())));
		record.set("modifier", getUserId());
		record.set("modifytime", getCurrentSysTime());
		record.set(MODEL, getModelId());
		//底稿数据保存
		record.set("spreadjson", spreadJson);
		// The filter is detached while serialising so it is not stored in "data", and put back
		// afterwards.
		FilterView filterView = getSpreadModel().getFilter();
		getSpreadModel().setFilter(null);
		record.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
		getSpreadModel().setFilter(filterView);
		// 自动生成的底稿保存后变更为存储状态
		String from = (String) record.get("from");
		if (!StringUtils.isBlank(from) && from.equals(SheetStatusEnum.AUTO.status())) {
			record.set("from", SheetStatusEnum.STORAGE.status());
		}
		// 新建底稿记录创建人及创建时间
		if (!isExists) {
			record.set("creator", getUserId());
			record.set("createtime", getCurrentSysTime());
		}
	}

	protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
		return queryReportRecord(filterMap, null);
	}

	/**
	 * Returns null without a report id, selected tab or real entity; otherwise queries by every
	 * filter dimension, model and the number of the loaded draft.
	 */
	private DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
		if(null ==  getCurrentReportTabInfo().getReportId()){
			return null;
		}
		DynamicObject draft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity");
		if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
			return null;
		}
		// 存储底稿固定组织为指标，根据过滤值查询数据
		QFBuilder qf = new QFBuilder();
		filterMap.entrySet().forEach(e -> {
			if ("bcm_entitymembertree".equals(e.getKey())) {
				qf.add(getPropertyName(e.getKey()), "=",
						getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
			} else {
				qf.add(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap));
			}
		});
		// 如果有组织指标
		handleEntityFilter(filterMap).ifPresent(e -> qf.add(getPropertyName("bcm_entitymembertree"), "=",
				getEntityBaseMemberId(e.getValue())));
		qf.add(MODEL, "=", getModelId());
		qf.add(NUMBER,"=",draft.getString(NUMBER));
		return QueryServiceHelper.queryOne("bcm_invlimsheetentity",
				StringUtils.isEmpty(select) ? "spreadjson,data,model,from,name,id" : select, qf.toArray());
	}

	/**
	 * 获取当前报表公共维度参数
	 *
	 * @param filtField
	 * @return
	 */
	protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
		Map<String, Long> filterMap = commonFilterMap();
		Map<DimTypesEnum, Object> commonParam = new HashMap<>();
		Supplier<String> fieldSupplier = () -> {
			return filtField;
		};
		filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()),
				getDimNumberFromDynamic(e.getKey(), fieldSupplier)));
		if (getReportTabInfoManager().getCurrSelectReportTabInfo()
				.containsFilterKey("bcm_entitymembertree")) {
			Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo()
					.getFilterVal("bcm_entitymembertree");
			commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
		}

		// 组织名称取所选年度期间的生效名称
		if ("name".equals(filtField) && commonParam.containsKey(DimTypesEnum.ENTITY)) {
			Long orgId = filterMap.get("bcm_entitymembertree");
			Long yearId = this.getYearOrPeriodBySign("bcm_fymembertree", filterMap);
			Long periodId = this.getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
			String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, getModelId(), yearId, periodId);
			commonParam.put(DimTypesEnum.ENTITY, orgName);
		}
		return commonParam;
	}

	/**
	 * 根据不同的情况获取相应的年或期间
	 * 适用：期初、本期
	 *
	 * @param sign                   标识
	 * @param parentCommonFilterMap
	 * @return
	 */
	private Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
		SheetTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
		if (filterVal == null) {
			return parentCommonFilterMap.get(sign);
		}
		return (Long) filterVal.get("id");
	}

	/**
	 * Same as getCurrentReportCommonParam but keyed by dimension number, without the
	 * effective-name step.
	 */
	protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
		Map<String, Long> filterMap = commonFilterMap();
		Map<String, Object> commonParam = new HashMap<>();
		Supplier<String> fieldSupplier = () -> {
			return filtField;
		};
		filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),
				getDimNumberFromDynamic(e.getKey(), fieldSupplier)));
		if (getReportTabInfoManager().getCurrSelectReportTabInfo()
				.containsFilterKey("bcm_entitymembertree")) {
			Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo()
					.getFilterVal("bcm_entitymembertree");
			commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
		}
		return commonParam;
	}

	/**
	 * 只获取id和number的情况
	 *
	 * @return
	 */
	protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
		Map<String, Long> filterMap = commonFilterMap();
		Map<String, Pair<Long, String>> commonParam = new HashMap<>();
		filterMap.entrySet().forEach(e -> {
			commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),
					Pair.onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"),
							(String) getDimNumberFromDynamic(e.getKey(), () -> NUMBER)));
		});
		if (getReportTabInfoManager().getCurrSelectReportTabInfo()
				.containsFilterKey("bcm_entitymembertree")) {
			Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo()
					.getFilterVal("bcm_entitymembertree");
			commonParam.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair((Long) map.get("id"), (String) map.get(NUMBER)));
		}
		return commonParam;
	}

	/**
	 * Falls back step by step: the F7 value on the form, then a query by the _id property, then
	 * the shared dimension JSON.
	 */
	private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
		Object val = this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
				&& this.getModel().getDataEntity().getDynamicObject(ctrlKey) != null
				? this.getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
		if (val == null) {
			//根据指标id对应值进行查询，排除影响，此类型应在加载模型是使用
			if (this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
				DynamicObject obj = this.queryDynamic(ctrlKey, this.getModel().getDataEntity().get(ctrlKey + "_id"));
				if (obj != null) {
					val = obj.get(s.get());
				} else {
					val = getDefaultDimInfoProp(ctrlKey, s);
				}
			} else {
				val = getDefaultDimInfoProp(ctrlKey, s);
			}
		}
		return val;
	}

	/**
	 * Looks the key up in the shared dimension JSON; a field missing there is queried by the
	 * stored id.
	 */
	private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
		JSONObject defaultDimInfo = getDefaultDimJsonObject();
		if (defaultDimInfo == null) {
			return null;
		}
		for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
			String entityNum = entry.getKey();
			if (entityNum.equals(ctrlKey)) {
				JSONObject item = (JSONObject) entry.getValue();
				if (item.get(s.get()) == null) {
					return QueryServiceHelper.queryOne(ctrlKey, s.get(),
							new QFilter[]{new QFilter("id", "=", item.get("id"))}).get(s.get());
				} else {
					return item.get(s.get());
				}
			}
		}
		return null;
	}

	/**
	 * Parsed form of the shared dimension JSON; changeCommonDimensionInfo resets it.
	 */
	private JSONObject defaultDimInfo;

	private JSONObject getDefaultDimJsonObject() {
		if (defaultDimInfo == null) {
			String filterDimensinInfo = getCommonFilterDimensionInfo();
			if (StringUtils.isNotEmpty(filterDimensinInfo)) {
				defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
			}
		}
		return defaultDimInfo;
	}

	/**
	 * Keys not listed return null.
	 */
	private DimTypesEnum getDimTypesEnumByPropKey(String key) {
		DimTypesEnum type = null;
		switch (key) {
			case "bcm_entitymembertree":
				type = DimTypesEnum.ENTITY;
				break;
			case "bcm_fymembertree":
				type = DimTypesEnum.YEAR;
				break;
			case "bcm_periodmembertree":
				type = DimTypesEnum.PERIOD;
				break;
			case "bcm_scenemembertree":
				type = DimTypesEnum.SCENARIO;
				break;
			case "bcm_currencymembertree":
				type = DimTypesEnum.CURRENCY;
				break;
			case "bcm_eb_versionmembertree":
				type = DimTypesEnum.VERSION;
				break;
			default:
				break;
		}
		return type;
	}

	/**
	 * Present only when the selected tab has its own entity filter, holding that entity id.
	 */
	private Optional<QFilter> handleEntityFilter(Map<String, Long> filterMap) {
		QFilter entityFilter = null;
		if (getReportTabInfoManager().getCurrSelectReportTabInfo()
				.containsFilterKey("bcm_entitymembertree")) {
			Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo()
					.getFilterVal("bcm_entitymembertree");
			entityFilter = new QFilter(getPropertyName("bcm_entitymembertree"), "=",
					map.get("id"));
		}
		return Optional.ofNullable(entityFilter);
	}

	/**
	 * 获取过滤条件key对应的过滤值
	 *
	 * @param key
	 * @return
	 */
	protected Object getFilterVal(String key, Map<String, Long> filterMap) {
		if ("bcm_currencymembertree".equals(key)) {
			if (isForConvert) {
				return filterMap.get(key);
			}
			Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
			if (CurrencyEnum.EC.getNumber().equals(currency)) {
				Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
				Object orgId = ids.get(DimTypesEnum.ENTITY);
				DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) orgId,
						Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				return currencyDynaObj.getLong("id");
			}
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (CurrencyEnum.DC.getNumber().equals(currency)) {
				if (process != null) {
					String cuDim = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), (long)getRealOrgInfo().p1, process,
							CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
					long curId =  MemberReader.findCurrencyMemberByNum(getModelNumber(), cuDim).getId();
					return curId;
				}
				return MemberReader.findCurrencyMemberByNum(getModelNumber(), MemberReader.findEntityMemberById(getModelNumber(), (long)getRealOrgInfo().p1).getCurrency()).getId();
			}
			return getModel().getDataEntityType().getProperties().containsKey(key)
					? getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
		}
		return getModel().getDataEntityType().getProperties().containsKey(key)
				? getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
	}

	/**
	 * 过滤条件key转为实体属性名
	 *
	 * @param key
	 * @return
	 */
	private String getPropertyName(String key) {
		String propName = null;
		switch (key) {
			case "bcm_entitymembertree":
				propName = "entity";
				break;
			case "bcm_fymembertree":
				propName = "year";
				break;
			case "bcm_periodmembertree":
				propName = "period";
				break;
			case "bcm_scenemembertree":
				propName = "scenario";
				break;
			case "bcm_currencymembertree":
				propName = "currency";
				break;
			case "bcm_eb_versionmembertree":
				propName = "version";
				break;
			default:
				break;
		}
		return propName;
	}

	/**
	 * Builds entity-number-to-id pairs from the shared dimension JSON. A DC currency is replaced
	 * by the currency of the tab's entity, or of the shared entity when the tab has none.
	 */
	protected Map<String, Long> commonFilterMap() {
		String filterDimensinInfo = getCommonFilterDimensionInfo();//【实体、币别、年度、期间、情景】
		Map<String, Long> filterMap = new HashMap<>();
		String currencyNumber = "";
		//获取过滤字段的值，将字段和对应的ID放入filterMap
		if (StringUtils.isNotEmpty(filterDimensinInfo)) {
			JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
			for (Map.Entry<String, Object> entry : dims.entrySet()) {
				String entityNum = entry.getKey();
				JSONObject item = (JSONObject) entry.getValue();
				filterMap.put(entityNum, item.getLong("id"));
				if ("bcm_currencymembertree".equals(entityNum)) {
					currencyNumber = item.getString("number");
				}
			}
		}
		// 处理本位币
		if (CurrencyEnum.DC.getNumber().equals(currencyNumber)) {
			Long orgId = filterMap.get("bcm_entitymembertree");
			Recorder<Object> r = new Recorder<>(null);
			// 委派方法回写
			handleEntityFilter(filterMap).ifPresent(f -> r.setRecord(f.getValue()));
			orgId = r.getRecord() == null ? orgId : (Long) r.getRecord();
			DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId(orgId,
					filterMap.get("bcm_fymembertree"),
					filterMap.get("bcm_periodmembertree"));
			if (currencyDynaObj != null) {
				filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
			}

		}
		return filterMap;
	}

	/**
	 * Looks up the organisation's currency for the year and period.
	 */
	protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
		return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
	}

	/**
	 * 底表添加报表
	 *
	 * @param postman
	 */
	@Override
	public void increaseReportTab(AbstractReportPostman postman) {
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		List<String> newTabSelKey = new ArrayList<>(1);
		postman.getPairs().forEach(e -> {
			SheetTabInfo tabInfo = new SheetTabInfo(postman.getTabKey(e),
					names.get(LongUtil.toLong(e.p2)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
			if (!postman.isSortByEntity()) {
				// On bcm_chksettingrpt the entity filter comes from the org form parameter instead
				// of the postman.
				if ("bcm_chksettingrpt".equals(this.getView().getFormShowParameter().getFormId())) {
					if (getFormCustomParam("org") != null) {
						DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
								Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree",
								"id,name,number,isleaf");
						tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(org));
					}
				} else {
					tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
				}
			}
			boolean hasAdd = this.getReportTabInfoManager().addReportTabInfo4List(tabInfo);
			// 新添加的页签选中
			if (hasAdd && newTabSelKey.isEmpty()) {
				newTabSelKey.add(tabInfo.getTabKey());
			}
		});
		cacherReportTabManager();
		if (!newTabSelKey.isEmpty()) {
			contructReportTab();
			Tab reporttab = this.getControl(REPORT_TAB);
			reporttab.activeTab(newTabSelKey.get(0));
		}
		// A lone tab is marked selected and cached directly.
		if (getReportTabInfoManager().getTabCount() == 1) {
			getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
			cacheCurrentTabModel();
			cacherReportTabManager();
		}
		this.forcePushCache();
	}

	@Override
	public void activeReportTab(String tab) {
		SheetTabManager sheetTabManager = this.getReportTabInfoManager();
		List<SheetTabInfo> tabsInfo = sheetTabManager.getTabs();
		for (SheetTabInfo tabInfo : tabsInfo) {
			if (tab.equals(tabInfo.getTabName())) {
				Tab reportTab = this.getControl(REPORT_TAB);
				reportTab.activeTab(tabInfo.getTabKey());
				break;
			}
		}

	}

	protected SheetModelTypeEnum getLoadReportModelType() {
		return SheetModelTypeEnum.REPORT;
	}

	/**
	 * 判断自动保存
	 * @return
	 */
	private boolean needAutoSave() {
		boolean isModified = isModified();
		if (!isModified) {
			return false;
		}
		//兼容编制侧和知道侧自动保存判断,提交或完成状态下的底稿不自动保存
		return checkCSTECanEdit() && !checkECSubmitStatus() && !isCommitOrCompleteForReport();
	}

	/**
	 * Outside CSTE, or when any of the five dimensions is missing, always true; otherwise false
	 * only when the matching non-CSTE report is in COMMIT status.
	 */
	private boolean checkCSTECanEdit() {
		if (this.isCSTE()) {
			Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
			if (!pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) ||
					!pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) ||
					!pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) ||
					!pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) ||
					!pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
				return true;
			}
			QFilter model = new QFilter("model", "=", getModelId());
			QFilter org = new QFilter("entity", "=", pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1);
			QFilter scenario = new QFilter("scene", "=", pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1);
			QFilter year = new QFilter("fyear", "=", pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1);
			QFilter period = new QFilter("period", "=", pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1);
			QFilter currency = new QFilter("currency", "=", pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1);
			QFilter temfilter = new QFilter("template", "=", getTemplateModel().getId());
			// 排除沟通表类型
			QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);

			DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[]{
					org, scenario, year, period, currency, model, temfilter, type});
			return dot == null || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
		}
		return true;
	}

	/**
	 * Modified only while the report tab is visible, the modify flag is set and a real entity is
	 * chosen.
	 */
	protected boolean isModified() {
		return isTrueFlagInCache(ISVISIBLE_RPT_TAB) && isTrueFlagInCache(IS_MODIFY) && !noEntity();
	}

	protected void setModified(boolean isModified) {
		cacheTrueOrFalseFlag(IS_MODIFY, isModified);
	}

	/**
	 * 是否消息提示框弹出
	 */
	protected boolean isNotifyFlag() {
		// 提示框提示，据配置判断
		return isTrueFlagInCache("afsa_cmp");
	}

	protected void setNotifyFlag(boolean isNotifyFlag) {
		cacheTrueOrFalseFlag("afsa_cmp", isNotifyFlag);
	}

	/**
	 * 当维度切换和载入界面的时候，更新水印信息
	 */
	private void intWeaveInfo() {
		this.getPageCache().remove("positionOfUnit");
		this.getPageCache().remove("CurrencyUnitInfo");
		Sheet sheet = getEffectiveSheet();
		Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
		sheet.iteratorCells(cell -> {
			if (cell != null) {
				String formlua = cell.getFormula();
				if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
					String cellvalue = null;
					if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
						String ss = formlua.substring(5, formlua.length() - 1);
						cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);
					} else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
						String ss = formlua.substring(5, formlua.length() - 1);
						cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
					} else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						String ss = formlua.substring(9, formlua.length() - 1);
						String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
						// A default-currency name is replaced by the organisation's own currency
						// name; the RMB name then shows as the yuan label.
						if (ResManager.loadKDString("默认币", "AbstractMultiSheetPlugin_27", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
							// 如果露出的是默认币，则需要转换成相应的原币
							Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
							DynamicObject cur = getCurrencyDynaObjByOrgId(
									Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
									Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
									Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
							if (cur != null) {
								curname = cur.getString("name");
							}
						}
						if (ResManager.loadKDString("人民币", "AbstractMultiSheetPlugin_28", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
							curname = ResManager.loadKDString("元", "AbstractMultiSheetPlugin_29", "fi-bcm-formplugin", new Object[0]);
						}
						cellvalue = ss + " " + curname;
						// Position and label of the currency cell are recorded for later use.
						this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						this.getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
					}
					// Values are set only when they differ, with the change flag raised.
					if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
						cell.setChangeVal(true);
						cell.setValue(cellvalue);
					}
				}
			}
		});
	}

	/**
	 * Any failure reading the form's scenario, including none chosen, falls back to loading the
	 * scenario by its filter id.
	 */
	protected Set<Long> getPeriodMemberIds() {
		Set<Long> pk = new HashSet<>();
		DynamicObjectCollection col = null;
		try {
			Object obj = this.getModel().getValue("bcm_scenemembertree");
			if (obj == null) {
				throw new KDBizException(ResManager.loadKDString("请选择情景!",
						"AbstractMultiSheetPlugin_30", "fi-bcm-formplugin", new Object[0]));
			}
			col = ((DynamicObject) obj).getDynamicObjectCollection("sceneperiod");
		} catch (Exception e) {
			Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
			col = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,sceneperiod",
					new QFBuilder("id", "=", id).toArray()).getDynamicObjectCollection("sceneperiod");
		}
		col.forEach(e1 -> pk.add(e1.getDynamicObject("fbasedataid").getLong("id")));
		return pk;
	}

	@Override
	public void spreadF7Click(int row, int col) {

	}


	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
	}

	/**
	 * Id and number of the current entity, taken through getCurrentReportCommonParam.
	 */
	@Override
	protected Pair<Long, String> getCurrentOrgInfo() {
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
		return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
				numbers.get(DimTypesEnum.ENTITY).toString());
	}

	@Override
	public Set<Long> unionPermEntityIds() {
		Set<Long> entityIds = new HashSet<>();
		Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
		entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	/**
	 * Left empty because every tab already passed the permission check.
	 */
	@Override
	protected void checkDimensionMembers() {
		// 多页签都有权限，不用检查
	}


	/**
	 * A missing dataunit is stored as 0 so later reads find it.
	 */
	private int getReportUnitInfo() {
		Sheet activeSheet = getEffectiveSheet();
		if (activeSheet.getUserObject("dataunit") == null) {
			activeSheet.putUserObject("dataunit", 0);
			return 0;
		}
		return (int) activeSheet.getUserObject("dataunit");
	}

	/**
	 * 根据单位类型调整数据实际大小
	 *
	 * @param cellsUpdate
	 */
	public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
		Sheet activeSheet = getEffectiveSheet();
		int unitSize = getReportUnitInfo();
		if (unitSize == 0) {
			return;
		}
		BigDecimal unit = BigDecimal.TEN.pow(unitSize);
		for (Map<String, Object> cellData : cellsUpdate) {
			Object value = cellData.get("v");
			int row = (int) cellData.get("r");
			int col = (int) cellData.get("c");
			Cell cell = activeSheet.getCell(row, col);
			if (value != null && getCellDataType(cell) == DataTypeEnum.DEFAULT && value != null
					&& StringUtil.checkNumber(value.toString())) {
				if (value instanceof String) {
					cellData.put("v", new BigDecimal(value.toString()).divide(unit));
				} else {
					cellData.put("v", ((BigDecimal) value).divide(unit));
				}
			}
		}
	}

	/**
	 * CURRENCY is folded into DEFAULT; any other model type becomes TXT, and its value is turned
	 * into a string as a side effect.
	 */
	protected DataTypeEnum getCellDataType(Cell cell) {
		if (cell.isMdDataDomain()) {
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), new HashMap<>());
			if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
				return DataTypeEnum.DEFAULT;
			} else if (DataTypeEnum.PROPORTION == dataType) {
				return DataTypeEnum.PROPORTION;
			} else if (DataTypeEnum.UNCURRENCY == dataType) {
				return DataTypeEnum.UNCURRENCY;
			} else if (DataTypeEnum.ENUMTP == dataType) {
				return DataTypeEnum.ENUMTP;
			} else {
				if (cell.getValue() != null) {
					cell.setValue(cell.getValue() + "");
				}
				return DataTypeEnum.TXT;
			}
		} else {
			// 所有非模型取数的都是文本类型
			// 日期实际也归属到这一类对待
			return DataTypeEnum.TXT;
		}
	}

	/**
	 * 转换描述信息
	 *
	 * @return
	 */
	protected String getConvertInfo() {
		// 组装各种转换信息
		StringBuilder sb = new StringBuilder();
		// 组织转换信息
		sb.append(createConvertInfoFromEntity());
		return sb.toString();
	}

	/**
	 * 组装组织转换信息
	 *
	 * @return
	 */
	private String createConvertInfoFromEntity() {
		Map<String, Object> map = getCurrentReportCommonParam4StringKey("id");
		long yearId = Long.parseLong(map.get("Year").toString());
		long periodId = Long.parseLong(map.get("Period").toString());
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getRealOrg();
		long orgId = org.getLong("id");
		if (org.getInt("level") < 3) {
			return sb.toString();
		}
		DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
		// Throws a business error naming the organisation when it has no currency for the year and
		// period.
		KDAssert.assertTrue(before != null, () -> new KDBizException(String.format(ResManager.loadKDString("成员组织【%1$s】在当前财年期间的默认币别存在问题，请到检查。", "AbstractMultiSheetPlugin_39", "fi-bcm-formplugin", new Object[0]), org.getString(NUMBER))));
		IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(orgId, getModelId());
		sb.append(org.getString(NUMBER)).append('(').append(before.getString("name")).append("->")
				.append(cyNode.getName()).append(')');
		return sb.toString();
	}

	private DynamicObject getRealOrg() {
		QFilter qFilter = new QFilter("id", "=", getRealOrgInfo().p1);
		StringBuilder selectFields = new StringBuilder(
				"id, number, parent.currency.number, model, level");
		return QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(),
				new QFilter[] {qFilter});
	}

	protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
		SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);
	}

	/**
	 * Shows cell info, paper status and conversion text; conversion text is cached per entity
	 * number.
	 */
	protected void setReportStausBar(NotifyEvent e) {
		StatusBarModel statusBarModel = new StatusBarModel();
		statusBarModel.setCellNameStr(getAreaCellMessage(e));
		String reportStatus = getCurrentReportStatus();
		String statusStr = SheetStatusEnum.getStatusEnumBy(reportStatus).text();
		statusBarModel.setStatus(statusStr);
		StringBuilder info = new StringBuilder();
		Object tabKey = getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.ENTITY);
		if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
			info.append(getPageCache().get("ConvertInfo" + tabKey));
		} else {
			String convertInfo = getConvertInfo();
			getPageCache().put("ConvertInfo" + tabKey, convertInfo);
			info.append(convertInfo);
		}
		statusBarModel.setConvertStatus(info.toString());
		invokeSetDisplayContentMethod(statusBarModel);
	}
	
	private DynamicObject getDraftRecord() {
		return queryReportRecord(commonFilterMap());
	}
	
	/**
	 * Status comes from the record's "from" field, "0" when missing, and the tab's report id is
	 * updated as a side effect.
	 */
	public String getCurrentReportStatus() {
		DynamicObject record = getDraftRecord();
		String curReportStatus = (record == null || StringUtils.isEmpty(record.getString("from"))) ? "0" : record.getString("from");
		getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
		return curReportStatus;
	}

	/**
	 * 获取选择区域单元格信息
	 * @param e
	 * @return
	 */
	private String getAreaCellMessage(NotifyEvent e) {
		if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1) {
			return "";
		}
		// 获取行列位置
		Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
		if (e != null) {
			HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, false);
		}
		
		if (!cell.isMdDataDomain()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}

	/**
	 * Closes the tab chosen in the close-tab confirm once the save has finished.
	 */
	protected void afterSaveReportData() {
		if ("true".equals(getPageCache().get(CLOSESIGNCACHEKEY))){
			String key = getPageCache().get(CLOSECACHEKEY);
			closeTab(key);
			getPageCache().remove(CLOSESIGNCACHEKEY);
		}
	}

	/**
	 * 判断交互是否提交
	 *
	 * @return true 已提交（不刷新sj）；
	 */
	private boolean checkECSubmitStatus() {
		Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
		if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
			String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
			JSONObject dims = new JSONObject();
			if (StringUtils.isNotEmpty(commonFilterDimensionInfo)){
				dims = JSONObject.parseObject(commonFilterDimensionInfo);
			}
			Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
			for (Map.Entry<String, Object> entry : dims.entrySet()) {
				JSONObject item = (JSONObject) entry.getValue();
				commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString(NUMBER)));
			}
			String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
			String orgNum = pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p2;
			long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
			long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
			long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
			long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
			String currencyNum = pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p2
					: commonFilterMap.get(DimTypesEnum.CURRENCY.getNumber()).p2;
			// Any missing id or currency returns false.
			if (StringUtils.isEmpty(currencyNum) || yearId == 0L || periodId == 0L || orgId == 0L || scenarioId == 0L)
				return false;

			//当期间无被投资企业报表数据时，过滤值币别为EC、DC时，不走自动保存判断。
			if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
				Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum, currencyNum, yearId, periodId);
				currencyNum = pair.p2;
			}

			DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
			String orgCurrencyNum = orgCurrency.getString(NUMBER);

			if (currencyNum.equals(orgCurrencyNum)){
				if(!PowerUserServiceHelper.isPowerUserThreadCache(this.modelId)) {
					return true;
				}
				McStatus.Status flow = DataFlowControlStatusAccess.getMcStatus(this.getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
				return flow.isSubmit();
			}

		}
		return false;
	}

	/**
	 * Page-view members win over the shared filter.
	 */
	private long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap, String dimNum, Map<String, Pair<Long, String>> commonFilterMap) {
		long id = 0;
		if (pageViewMemberMap.containsKey(dimNum)) {
			id = (long) pageViewMemberMap.get(dimNum).p1;
		} else {
			id = (long) commonFilterMap.get(dimNum).p1;
		}
		return id;
	}

	/**
	 * Page-domain members override view-point members of the same dimension; members not found in
	 * the model are skipped.
	 */
	public Map<String, Pair<Long, String>> getPageViewMember() {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		Map<String, Pair<Long, String>> map = new HashMap<>(16);
		//视角上的维度
		getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null)
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
		});

		//页面上的维度
		getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null)
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
		});
		return map;
	}

	/**
	 * 缓存sj数据
	 */
	@Override
	public void cacheSpreadModel() {
		cacheSpreadModel(this.getSpreadModel());
	}

	/**
	 * Set when the spread model changed this request, so beforeDestroy persists it.
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * 缓存sj数据
	 */
	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		isCacheSpreadModel = true;
		getCurrentTabModel().setSpreadModel(getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		if (isCacheSpreadModel) {
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

	/**
	 * 获取融合维度
	 *
	 * @param dimension
	 * @return
	 */
	protected boolean isVarDimension(String dimension) {
		return dimension.equals(getPageCache().get(VARDIM));
	}

	/**
	 * Prefers cslscheme (a string) over schemeId (a Long); 0 when neither is given.
	 */
	private long getSchemeId() {
		long schemeId = 0;
		if (getFormCustomParam("cslscheme") != null) {
			schemeId = Long.parseLong((String) getFormCustomParam("cslscheme"));
		} else if (getView().getFormShowParameter().getCustomParam("schemeId") != null) {
			schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
		}
		return schemeId;
	}

	/**
	 * True when the real organisation number is the literal "Entity"; loading, refresh and saving
	 * queries then skip data work.
	 */
	protected boolean noEntity() {
		return "Entity".equals(getRealOrgInfo().p2);
	}

	/**
	 * 构件类型
	 */
	protected enum ComponentType {
		/**
		 * 标签
		 */
		LABEL,
		/**
		 * f7
		 */
		F7,
		/**
		 * 文本框
		 */
		TEXTAREA,
		/**
		 * 富文本域
		 */
		RICHTXT
	}
}
