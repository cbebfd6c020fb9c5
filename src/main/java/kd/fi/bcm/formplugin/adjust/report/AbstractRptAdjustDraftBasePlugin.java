/*
 * Runs a spreadsheet-style report adjustment entry page. Cell edits are checked as dimension
 * members or amounts, written back to the sheet and summed into debit and credit totals on the
 * status bar. Saving takes two steps. invokeSaveEvent numbers the rows, checks balance and caches
 * saveStatus and isSuccess in the page cache, then asks the client for the spread JSON and names
 * actionSave (or actionTempSave) as the method to call. That method turns effective rows into
 * bcm_rptadjustdata records and rewrites them, with the bcm_rptadjust header, in one transaction.
 * Cancel submit, ratify, cancel ratify and audit go through flowStatusOperation, while grouping,
 * back, linkage and journal-type changes have their own paths. State shared between these steps
 * lives in the page cache (effectRow, saveStatus, isSuccess, debtorTo, lenderTo, permission flags,
 * otherCurrencyMap) and in the cached AdjustModel.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;
import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Report adjustment draft form: routes edited spread cells into dimension, amount and plain
 * updates, fills balancing rows and recalculates money columns.
 *
 * 抽象调整工作底稿 抽象类
 *
 * 报表调整草稿基类
 *
 * 报表调整录入插件
 *
 * Shared base for report adjustment draft pages. It opens the linked source adjustment, checks
 * balance before a save, shows debit and credit totals in the status bar, switches the journal
 * type and fills the two title labels.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Page-cache key for the operation-permission flag. setOperationPerm writes "1" or "0" under
     * the same literal and getOperationPerm reads it, so the literal and this value must stay
     * identical.
     */
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";

    /**
     * A "+" typed into a debit, credit or summoney cell marks that row as its group's balancing
     * row. handleUpdateMulvalueAfterEvent collects such rows and calculateGroupBalanceData fills
     * them with the amount that offsets the rest of the group.
     */
    public static final String CAL_BALANCE_DATA_SYMBLE = "+";

    protected static final String f7MapCACHEKEY = "f7KeyValueMap";

    protected static final String f7KeyPrefix = "bcm_";

    /**
     * Key of the spread control. Every client call in this class passes the same "adjustreport"
     * literal, and getSpreadKey returns it as well.
     */
    protected static final String SPREAD_KEY = "adjustreport";

    /**
     * Callback id answered in confirmCallBack; on a Yes answer, extension records of the current
     * adjustment are deleted.
     */
    private static final String action_back = "action_back";

    /**
     * Action id answered in closedCallBack, where a non-null returned map leads to the audit
     * success notice.
     */
    private static final String action_audit = "action_audit";

    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";

    protected static final String IS_ADD_VIEW = "isAddView";

    protected static final String IS_MODIFIABLE = "isModifiable";

    /**
     * Cache entry that removeCache clears after a successful save or temporary save, inside the
     * save transaction.
     */
    protected static final String SHOW_NUMBER = "showNumber";

    /**
     * Fields that copyDyObject carries from the per-save template record into each new
     * bcm_rptadjustdata record. A field is copied only when the template holds a non-null value
     * for it, so unset common dimensions stay unset on the row records.
     */
    private static final String[] pro = { "adjust", "model", "scenario", "year", "period", "process", "audittrail", "entity",
            "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany", "dim1", "dim2",
            "dim3", "dim4", "dim5", "dim6" };

	/**
	 *
	 * @param datetmp
	 *            bcm_adjustdetail
	 * @param indexmap
	 * @param curid
	 * @param isDefaultCurr
	 *            是否默认币别
	 * @param seqNumber
	 */
	private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
			Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow, AdjustModel model, String curNumber,
			String curid, List<DynamicObject> datalist, String orgid, Sheet effectiveSheet, int effectRowIndex,
			boolean isMultiCurrency, String currrntOrgCurNumber, Object seqNumber, boolean isDefaultCurr) {
		// Builds one bcm_rptadjustdata record for one effective row in one currency and appends it
		// to datalist. Dimension ids come from the row's cells, amounts come from either the
		// default columns or the currency-suffixed columns, and the bookkeeping columns (sequence,
		// group, source, row type, change flag) are copied across. In multi-currency saves
		// getData2Save calls this once per currency for the same row, so one sheet row becomes
		// several records.
		Cell cell = null;
		DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		// The template already holds model, adjust and the common dimensions chosen on the form,
		// so only spread-specific values are set after this copy.
		copyDyObject(datetmp, newDy);

		// effectRowIndex is a position in effectRow, not a sheet row. For example, effectRow [3,
		// 5, 9] with index 1 reads sheet row 5.
		int row = effectRow.get(effectRowIndex);

		// Each spread dimension has its own column, found through indexmap by the dimension
		// number.
		for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
			String sign = sp.getDimension().getMemberEntityNumber();
			int col = indexmap.get(sp.getDimension().getNumber());
			cell = effectiveSheet.getCell(row, col);
			// 空成员直接跳过
			if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
				continue;
			}
			IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
			// The member id stored as the cell's "membid" user object is what gets saved.
			// User-defined dimensions go into their mapped field, and every other dimension goes
			// into the field named by its lower-cased number, so "Account" is written to
			// "account".
			Long memId = (Long) cell.getUserObject("membid");
			if ("bcm_userdefinedmembertree".equals(sign)) {
				newDy.set(sp.getDimension().getFieldmapped(), memId);
			} else {
				newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
			}
			// Process members found on rows are collected into the model's process string,
			// separated by ";". A number is appended only when the current string does not already
			// contain it, so rows with ADJ then EJE give "ADJ;EJE".
			if ("bcm_processmembertree".equals(sign)) {
				if (StringUtils.isEmpty(model.getProcess())) {
					model.setProcess(mem.getNumber());
				} else if (!model.getProcess().contains(mem.getNumber())) {
					model.setProcess(model.getProcess() + ";" + mem.getNumber());
				}
			}
		}
		// The merge node and currency come from the adjustment and the caller, not from the row
		// cells.
		newDy.set("merge", getAdjustModel().getMergeId());
		newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), LongUtil.toLong(curid));
		// Stored as the text "1" or "0". The check further down compares against "1" to decide
		// whether the row may reuse an existing record id.
		newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
		// Before-conversion amounts are copied as they are, with an empty cell stored as 0.
		cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
		newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
		newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
		newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());

		// 1.处理汇率、本方发生额、对方发生额、合计发生额
		// 1) 当前组织币别非多币别。则取汇率、本方、对方、合计字段
		// 2) 当前组织币别是多币别，并且和当前币别相同，则也取汇率、本方、对方、合计字段
		// 3) 当前组织币别是多币别，并且和当前币别不相同，则取子模板上的对应汇率列和金额列
		if (!isMultiCurrency) {
			// This path parses the rate and amount cells as BigDecimal from their text; the
			// multi-currency path stores the raw cell values.
			dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
		} else {
			// 多币别
			if (currrntOrgCurNumber.equals(curNumber)) {
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
			} else {
				multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
			}
		}

		// showseq is seqNumber + 1. Callers pass the loop index, so the first effective row gets
		// display sequence 1.
		cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
		if (isLinkPage()) {
			// 联动分录只取序号，不设置显示序号
			newDy.set("dseq", cell.getValue());
		} else {
			newDy.set("dseq", cell.getValue());
			newDy.set("showseq", (Integer) seqNumber + 1);
		}
		cell = effectiveSheet.getCell(row, indexmap.get("description"));
		newDy.set("description", cell.getValue());
		// The same group-number cell is read again below for the id, because it also carries
		// stored adjustment-data info in its user data.
		cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
		newDy.set("groupnum", cell.getValue());

		// 只有默认币别才需要关联本位币分录的id，多币别不需要该字段
		if ("1".equals(newDy.getString("isdefaultcurrency"))) {
			// Only the default-currency record takes over a stored id. A nonzero "id" in the map
			// becomes this record's id, while currency copies get new ids when saved.
			Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
			if (adjustDataInfo != null) {
				long id = (Long) adjustDataInfo.getOrDefault("id", 0L);
				if (id != 0) {
					newDy.set("id", id);
				}
			}
		}

		// The text of a cell's value decides the source. When it is empty or longer than one
		// character, the source becomes 4 on a linkage page and 3 otherwise; when it is a single
		// character, the value is kept. For example "12" gives 3 on a normal page, and "2" stays
		// 2.
		cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
		newDy.set("entrysource",
				ObjectUtils.isEmpty(cell.getValue()) || cell.getValue().toString().length() > 1 ? (isLinkPage() ? 4 : 3)
						: cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
		newDy.set("entryrowtype", cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
		// A row never flagged keeps "0" as its change flag.
		newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());

		cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
		// LongUtil.toLong turns the cell value into the linked source id.
		newDy.set("linksource", LongUtil.toLong(cell.getValue()));

		cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent"));
		newDy.set("calculatecontent", cell.getValue());
		// Both helpers are given the model number so they can rewrite org-related fields and "my
		// company" variables on the record before it is kept.
		AdjustOperationHelper.fillAdjustDataOfOlapOrg(getCtx().getModelNum(), adjust.getProcess(), newDy);
		// 处理 我的公司 变量
		AdjustOperationHelper.transformMyCompanyVars(getCtx().getModelNum(), newDy);
		datalist.add(newDy);
		// 处理新增分录的一些操作
		dealNewAdjustEntry(row, newDy);
	}

	/**
	 * Empty extension point called for every record built by singleRptaAdjustData, with the sheet
	 * row it came from.
	 */
	@SDKMark
	protected void dealNewAdjustEntry(int row, DynamicObject newEntryDy) {
		// 供子类扩展
	}

	private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber,
			Sheet effectiveSheet, DynamicObject newDy, int row) {
		// Runs only when the sheet has a "rate_<currency>" column. It then expects the matching
		// debit_, credit_ and summoney_ columns too, and copies them raw with empty cells stored
		// as 0. If there is no rate column, the record's rate and amounts are left unset.
		if (muitlCurrencyIndexMap.containsKey("rate_" + curNumber)) {
			Cell cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("rate_" + curNumber));
			newDy.set("rate", cell.getValue() == null ? 0 : cell.getValue());
			cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("debit_" + curNumber));
			newDy.set("debit", cell.getValue() == null ? 0 : cell.getValue());
			cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("credit_" + curNumber));
			newDy.set("credit", cell.getValue() == null ? 0 : cell.getValue());
			cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("summoney_" + curNumber));
			newDy.set("summoney", cell.getValue() == null ? 0 : cell.getValue());

		}
	}

	private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet,
			DynamicObject newDy, int row) {
		// Each value is converted through its text into BigDecimal, so the four base columns must
		// exist in indexmap. Text that is not a plain number makes new BigDecimal throw
		// NumberFormatException, which aborts the save.
		Cell cell = effectiveSheet.getCell(row, indexmap.get("rate"));
		newDy.set("rate",
				cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
		cell = effectiveSheet.getCell(row, indexmap.get("debit"));
		newDy.set("debit",
				cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
		cell = effectiveSheet.getCell(row, indexmap.get("credit"));
		newDy.set("credit",
				cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
		cell = effectiveSheet.getCell(row, indexmap.get("summoney"));
		newDy.set("summoney",
				cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
	}

	/**
	 * 复制 pro 中非空的字段
	 * 
	 * @param temp
	 * @param obj
	 */
	private void copyDyObject(DynamicObject temp, DynamicObject obj) {
		// Copies only non-null template values and never clears anything on the target, so values
		// already set on obj survive unless the template overrides them.
		for (String string : pro) {
			if (temp.get(string) != null) {
				obj.set(string, temp.get(string));
			}
		}
	}


	/**
	 * Handles the results of dialogs opened by this page; each action id has its own branch.
	 * checkPerm runs with the action id before the base class and before any branch.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String opkey = closedCallBackEvent.getActionId();
		checkPerm(opkey);
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// When the layout dialog returns a model, it is cached as the current adjustment. The
		// cached spread model, data and JSON are then dropped so initPage rebuilds the sheet from
		// the new layout instead of the old one.
		if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			cacheReturnAdjustSerial(closedCallBackEvent);
			if (closedCallBackEvent.getReturnData() != null) {
				getPageCache().remove(KEY_SPREAD_MODEL);
				getAdjustModel().setData(null);
				getAdjustModel().setSpreadJson(null);
				spread = null;
				initPage();
			}
		} else if ("confirm_creatlinkage".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				String result = (String) closedCallBackEvent.getReturnData();
				doRebuildLinkage("2".equals(result));
			}

		} else if ("cellF7".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			// The value is written to the top-left cell of the current selection, which is the
			// cell the F7 was opened from.
			int row = getSpreadSelector().getStartRow();
			int col = getSpreadSelector().getStartCol();
			String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
			DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
			// Entity and merge-node columns take the selected record's id, while every other
			// dimension takes its number. handleUpdateCellvalue then resolves the text like typed
			// input.
			String input = ("Entity".equalsIgnoreCase(entitysign) || "bcm_mergenode".equalsIgnoreCase(entitysign))
					? result.get("id").toString()
					: result.get("number").toString();
			handleUpdateCellvalue(row, col, input);

		} else if ("action_audit".equals(actionId)) {
			Map<String, Long> yearPeriod = null;
			Map<String, Long> returnData = (Map) closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			yearPeriod = returnData;
			if (yearPeriod != null) {
				QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
						.and(new QFilter("extend", "=", getAdjustModel().getId()))
						.toArray();
				DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
				if (query != null && query.size() > 0) {
					getView()
							.showSuccessNotification(
									ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			getView()
					.showSuccessNotification(
							ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
		}
	}

	protected void afterF7ValueChanged(Cell newCell) {
	}

	protected boolean isAddNew() {
		// A new, unsaved page is in ADDNEW status. actionSave switches the status to EDIT after
		// the first save.
		return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
	}

	private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
		// With no returned data the cached model is kept; otherwise the returned model replaces
		// both the cache and the adjust field.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
		if (model != null) {
			cacheAdjustModel(model);
			adjust = model;
		}
	}

	/**
	 * Empty hook that closedCallBack calls after a layout change, once the spread cache has been
	 * cleared.
	 */
	protected void initPage() {
	}

	/**
	 * Empty hook that refreshSpreadData calls after reloading status, spread JSON and data from
	 * the database.
	 */
	protected void buildSpreadData() {
	}


	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);

	}

	private String getFiledNameByNumber(long modelid, String number) {
		// Reads the column a user-defined dimension maps to in bcm_rptadjustdata. It assumes a
		// dimension with this number exists in the model, because the result is read without a
		// null check.
		String selectFields = "fieldmapped";
		QFilter fmodelid = new QFilter("model", "=", modelid);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[] { fmodelid, fmodelid2 });
		return dy.getString("fieldmapped");
	}

	protected Cell getHeaderBySignAndRow(String sign, int row) {
		// Scans the given row from left to right and returns the first cell whose "entitysign"
		// user object equals sign, or null when none does.
		Sheet sheet = getEffectiveSheet();
		int maxcol = sheet.getMaxColumnCount();
		for (int col = 0; col < maxcol; col++) {
			Cell cell = sheet.getCell(row, col);
			if (sign.equals(cell.getUserObject("entitysign"))) {
				return cell;
			}
		}
		return null;
	}

	@Override
	protected ISpreadAction getSpreadDataModelService() {
		// Registered as the ISpreadAction service in initialize, so spread actions on this page
		// are served by SpreadDataModel.
		return new SpreadDataModel(this);
	}

	// 判断是否有联动分录
	private boolean hasLinkage() {
		// Checks whether linkage data exists for this adjustment. In draft statuses the check also
		// resets the historical linkage mapping and caches the resulting linkage id on the model.
		boolean hasLinkPage = false;
		AdjustModel adjust = getAdjustModel();
		Long linkageAdjustId = adjust.getLinkagelinksourceId();
		// 是否有联动分录以默认币别分录为准
		QFBuilder linkBuilder = new QFBuilder();
		linkBuilder.add("model", "=", adjust.getModelId());
		// When the adjustment already points to a linkage adjustment, data under either id counts.
		if (linkageAdjustId != 0) {
			linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
		} else {
			linkBuilder.add("adjust", "=", adjust.getId());
		}
		linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
		linkBuilder.add("isdefaultcurrency", "=", "1");
		// 是否有联动挂载在草稿下面
		if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
			// 草稿
			if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus())
					|| RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
					|| RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
				// 重置历史联动分录，并缓存联动分录id
				Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(), adjust.getYearId(),
						adjust.getScenarioId(), adjust.getPeriodId(), Collections.singletonList(adjust.getId())).resetHistoryLinkageAdjustData();
				Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
				adjust.setLinkagelinksourceId(linkPageId);
				cacheAdjustModel(adjust);
			}
			hasLinkPage = true;
		}
		return hasLinkPage;
	}


	/**
	 * 查看类型：联动分录
	 */
	private void actionViewLinkage() {
		// Opens or activates the linkage page for this adjustment, with a notice instead when no
		// linkage data is found.
		if (!hasLinkage()) {
			getView().showTipNotification(ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		AdjustModel adjustModel = getAdjustModel();
		if (adjustModel.getLinkagelinksourceId() != 0) {
			AdjustModel linkageAdjust = new AdjustModel();
			// When the linkage header cannot be loaded, the exception is swallowed and the current
			// adjustment model is passed on instead.
			try {
				DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
						EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
				linkageAdjust.loadDynaObj2Model(dy);
				adjustModel = linkageAdjust;
			} catch (Exception ignored) {
			}
		}
		// This marker travels with the serialised model to the linkage page.
		adjustModel.put("isIncludeLinkage", "true");
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		// The tab id combines the first segment of this page id with the adjustment id and "link".
		// For example, page "abc-123" with adjustment 55 gives "abc-55link", so a second click
		// reuses the open tab instead of opening another.
		String pageId = getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_adjustoffset_entry");
			param.setCustomParam("isLinkPage", true);
			param.setStatus(OperationStatus.EDIT);
			param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79", "fi-bcm-formplugin", new Object[0]));
			param.setPageId(pageId);
			param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.getOpenStyle().setTargetKey("_submaintab_");
			// Assumes the page cache holds KEY_MODEL_ID, since Long.valueOf of a missing value
			// throws.
			param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
			param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
			if (scenario != null && scenario.get("id") != null) {
				param.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenario.getLong("id")));
			}

			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
			param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
			param.setCustomParam("frompage", "editpage");
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("opentype", getFormCustomParam("opentype"));
			param.setCustomParam("cslscheme", getFormCustomParam("cslscheme"));
			param.setCustomParam("yearNum",
					MemberReader.findFyMemberById(getAdjustModel().getModelId(), getAdjustModel().getYearId()).getNumber());
			param.setCustomParam("periodId", getAdjustModel().getPeriodId());
			param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
			param.setCustomParam("multiplecurrency", adjustModel != null ? adjustModel.getMultiplecurrency() : null);
			// The form is shown through the parent view when there is one, and sendFormAction then
			// pushes that view's pending actions to the client.
			if (parentView == null) {
				getView().showForm(param);
			} else {
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}

	}

    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";

    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";

    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";

    /**
     * Page-cache key under which getMuitlCurrencyIndexMap stores the serialised map from
     * currency-column sign to column index.
     */
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";

    public static final String FOREIGN_CONVERT_DIFF = "1";

    public static final String RATE_CONVERT_DIFF = "2";

    // 排序标识
    public static final String CACHE_SORT_FLAG = "sortFlag";


	/**
	 * Extra status codes treated like audited ones: lockAuditedSheet locks the sheet for them, and
	 * afterCreateNewData shows the audit text for them.
	 */
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	/**
	 * 用于流程操作：提交、撤销提交、审核、撤销审核等，并记录具体操作人员。
	 * @param operTypeEnum
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		// Runs one flow operation on the saved adjustment and mirrors a successful result onto the
		// cached model and the status bar. On failure, the errors are collected instead.
		long id = getAdjustModel().getId();
		DynamicObject one = getRptAdjustById(id);
		if (one != null) {
			// The op_scene, op_year and op_period form parameters override the adjustment's own
			// scenario, year and period when they are present.
			long scene = getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
			long year = getFormCustomParam("op_year", getAdjustModel().getYearId());
			long period = getFormCustomParam("op_period", getAdjustModel().getPeriodId());
			AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);
			AdjustFlowOperation o = null;
			// Automatic audit has its own operation class. Other operations use the cancel or the
			// forward class, chosen by isCancelOpertaion.
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				o = new AdjustAutoAuditOperation(ctx, Collections.singletonList(id));
			} else if (isCancelOpertaion) {
				o = new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), operTypeEnum);
			} else {
				o = new AdjustFlowOperation(ctx, Collections.singletonList(id), operTypeEnum);
			}

			o.excute();
			OperationResult r = o.getOperationResult();

			// Success needs both a successful result and an empty error list; a successful result
			// that still carries errors is reported as a failure.
			if (r.isSuccess() && r.getAllErrorInfo().size() <= 0) {
				// 更新状态
				setDisplayContent(statusEnum.text());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION
						|| operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}
				// The modifier and modify time are refreshed on every successful operation,
				// whichever branch ran.
				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getName(), true);
				// Re-applies locking and context-menu hiding for the new status, so an audited or
				// submitted sheet becomes read-only at once.
				lockAuditedSheet();

				getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", // 参数对应 提交，与提交按钮名称对应
						"AbstractRptAdjustDraftBasePlugin_38", "fi-bcm-formplugin", new Object[0]), statusEnum.text()));// 目标状态参数

			} else {
				// Reports a heading with the operation name, then the first error when there is
				// one, then the overall result message.
				getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39",
								"fi-bcm-formplugin", new Object[0]), operTypeEnum.getName()));
				if (!r.getAllErrorInfo().isEmpty()) {
					getErrorCatcher().collectErrorMsg(-1, r.getAllErrorInfo().get(0).getMessage());
				}
				getErrorCatcher().collectErrorMsg(-1, r.getMessage());
				writeOperationLogForConsole(operTypeEnum.getName(), false);
				afterCollectError();
			}

		}
	}

	protected List<Integer> getEffectRows() {
		// Reads the list of effective sheet rows that other code serialises into the page cache.
		// Each call deserialises a new list, and the result is an empty list when nothing is
		// cached.
		String effectRowString = this.getPageCache().get("effectRow");

		if (StringUtils.isEmpty(effectRowString)) {
			return new ArrayList<>(10);
		}
		@SuppressWarnings("unchecked")
		List<Integer> rowlist = (List<Integer>) deSerializedBytes(effectRowString);
		return rowlist;
	}

	private boolean beforeActionCheck(String key, OperationResult result) {
		// Gate run before every toolbar action. It returns false after showing a tip when the
		// action must not run; with no adjustment model, every action passes.
		AdjustModel am = getAdjustModel();
		if (am == null)
			return true;
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		// Apart from refreshing styles, any action on a saved page whose record has vanished from
		// the database is refused.
		if (!"btn_refresh_style".equals(key) && !isAddNew() && !isExist) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。",
					"AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// On a new, unsaved page the record does not exist yet, so creating linkage asks for a
		// save first.
		if (!isExist && ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。",
					"AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
			// Linkage is not rebuilt when the related page is already submitted or audited, or
			// when there are unsaved edits.
			if (checkLinkPageStatus(RptAdjustStatusEnum.COMMIT) || checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;

			} else if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if ("btn_adddiffentry".equals(key) && isModifyStatus()) {
			getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
					"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		// Compares a status with the current header's status when that header is itself a linkage
		// header; otherwise it uses the header its "linkagelinksource" points to. With CM017 on
		// and no link id, the answer is false without any status check.
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		boolean isLinkageHeader = adjust.getString("entrysource")
				.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || adjust.getString("entrysource")
						.equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		long sourceAdjustId = adjust.getLong("linkagelinksource");

		if (sourceAdjustId == 0 && isCM017())
		{
			return false;
		}

		if (!isLinkageHeader && sourceAdjustId != 0) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}

		return adjust != null && adjust.getString("status").equals(status.status());
	}

	@Override
	public AdjustOperationContext getCtx() {
		long sceneId = getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
		long yearId = getFormCustomParam("op_year", getAdjustModel().getYearId());
		long periodId = getFormCustomParam("op_period", getAdjustModel().getPeriodId());
		AdjustOperationContext ctx = super.getCtx();
		ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
		ctx.setScenarioId(sceneId);
		ctx.setFyId(yearId);
		ctx.setPeriodId(periodId);
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
		ctx.addUserObject("isRADJ", getAdjustModel().isRADJ());
		ctx.addUserObject("process", getAdjustModel().getProcess());
		return ctx;
	}

	protected boolean isCommonAdjust() {
		// Adjustments of the common link-create type skip linkage rebuilding in doRebuildLinkage.
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	/**
	 * 执行重建联动
	 *
	 * @param isKeepModified
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		// Rebuilds linkage data for the current adjustment and stores the new link. isKeepModified
		// is passed on to LinkageMappingService; common adjustments return at once.
		AdjustModel model = getAdjustModel();
		if (isCommonAdjust()) {
			return;
		}
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), model.getYearId(),
				model.getScenarioId(), model.getPeriodId(), Sets.newHashSet(model.getId()), isKeepModified);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		// 修正状态
		model.setModifyStatus("0");
		// The new linkage id is read from the collector's source-to-linkage map, with 0 when this
		// adjustment produced no linkage.
		model.setLinkagelinksourceId(
				linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));// 增加联动分录的拉链关系
		// An incomplete build is not an error: the page shows a tip for 5000 ms that points to the
		// linkage page.
		if (linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showSuccessNotification(ResManager.loadKDString("执行生成联动分录完成。",
					"AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。",
					"AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin", new Object[0]), 5000);
		}
		cacheAdjustModel(model);
		// Only a linkage page displays linkage rows, so only there is the sheet reloaded.
		if (this.isLinkPage()) {
			refreshSpreadData();
		}
		writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46", "fi-bcm-formplugin", new Object[0]));
	}

	protected void refreshSpreadData() {
		// Reloads the sheet from the database, with a tip and no change when the record is gone or
		// was never saved.
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
					"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The client sheet and the cached spread model are cleared first, so buildSpreadData
		// starts from the stored JSON and data.
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		this.getPageCache().remove(KEY_SPREAD_MODEL);
		this.spread = null;

		QFilter qfilter = new QFilter("model", "=", getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[] { qfilter });
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();// 刷新数据
		// The reloaded sheet matches the database, so the modified flag is cleared and no save
		// prompt appears on close.
		setModifyStatus(false);
		this.getPageCache().remove("sortFlag");
		cacheAdjustModel(adjust);
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	private void clearGroupNum(List<Integer> list) {
		// Clears the group number of each listed row on the server sheet, and sends all changes to
		// the client in one update call.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
		for (int i : list) {
			// Row 0 is the header row and is never cleared.
			if (i == 0) {
				continue;
			}
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		this.cacheSpreadModel();
		getView()
				.showSuccessNotification(ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48",
						"fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 查找所有以G字母开头的分组号，取其后数字的最大值并加一
	 */

	private int getMaxGroupNum() {
		// Returns one more than the highest numeric suffix among group numbers that start with
		// "G". For example, cells G3, G12, Gx and H5 give 13, and a sheet with no such group gives
		// 1. A digit string too long for an int makes parseInt throw.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);

			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();

				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					// The suffix must be digits only, so "G1a" counts as 0 and does not raise the
					// maximum.
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;

					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}

			}
		}
		return maxGroupNum + 1;

	}

	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// The base class counts every row.
		return true;
	}

	/**
	 * Empty hook run after a successful back or ratify operation.
	 */
	protected void afterBack() {
	}

	protected void afterRatify() {
	}

	/**
	 * Applies read-only rules that follow from the adjustment status, then re-applies the fixed
	 * cell locks. Context-menu items are hidden first in every case.
	 */
	protected void lockAuditedSheet() {
		// 提交后不能调整右键菜单
		hideContextMenuItems();
		if (getAdjustModel() != null && RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));


		}
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			// Status codes "3", "4" and "5" and any code in interseq lock the whole sheet. Other
			// statuses unlock it only when the user has operation permission, and the header row
			// is then locked again. Without permission, the menu items are hidden and the lock
			// state is left as it is.
			if (("3".equals(status) || "4".equals(status) || "5".equals(status) || interseq.contains(status))) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else {
				if (getOperationPerm()) {
					SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
							Collections.singletonList(getEffectiveSheet().getSheetName()));
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
							getEffectiveSheet().getMaxColumnCount());
				} else {
					hideContextMenuItems();
				}
			}

		}
		// Runs last, so the header-row lock and the currency-column rule hold whichever branch ran
		// above.
		restAjustLockCell();
	}

	protected void restAjustLockCell() {
		// The currency column is locked unless the process is RAdj, which matches
		// handleUpdateMulvalueAfterEvent taking pasted Currency values only for RAdj. The header
		// row is always locked across every column.
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess()))
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		getAdjustSheetHandler().setCellLock(0, 1, 0, getEffectiveSheet().getMaxColumnCount());
	}

	@SuppressWarnings("unchecked")
	protected void lockCell(int r, int c, int rc, int cc) {
		// Sends a single lock range in the client's R, C, RC and CC keys, meaning start row, start
		// column, row count and column count as SpreadProperties names them.
		List<Map<String, Object>> cells = new ArrayList<>(10);

		Map<String, Object> cel = new HashMap<>(16);
		cel.put(SpreadProperties.LockCellMethod.R.k(), r);
		cel.put(SpreadProperties.LockCellMethod.C.k(), c);
		cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
		cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
		cells.add(cel);
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
	}

	protected String isMutexLocked() {
		// Requests the edit mutex when the form has a number and returns the second element of the
		// reply when it is set; otherwise it returns null. Calling it takes the lock and does not
		// just test for it.
		String number = getModel().getValue("number").toString();

		if (StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());
			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}

		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		// Stores the permission as "1" or "0" under the key that getOperationPerm reads.
		this.getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	public boolean getOperationPerm() {
		// Both conditions must hold: read-write data permission, and a cached "1". A page where
		// setOperationPerm was never called has no operation permission.
		return PermEnum.READWRITE.getValue() == this.getDataPerm()
				&& "1".equals(this.getPageCache().get("OperationPermControl"));
	}
	
	
	
	private DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {
		// Resolves typed or pasted input into candidate members of the dimension, then narrows
		// them through rule checks. Each failed rule records a row message and returns null, so
		// the caller clears the cell. The first member left after every check is the result.
		Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);
        // Redirects apply only after the page has loaded, so members restored during
        // initialisation keep their stored ids.
        if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(
                    getModelId(), dimNum )).collect(Collectors.toSet());   
        }
        // For MyCompany, a related-entity variable is swapped for the member matching the row's
        // entity. Any system variable still left is dropped, so an unresolved variable ends as
        // empty input.
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            dimMemSet =dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row))
                    .filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
        }

		if (dimMemSet.isEmpty()) {
			// Long input is a member id restored from data, so a failed lookup is silent for ids
			// but reported for text.
			if (!(input instanceof Long)) {
				getErrorCatcher().collectMsg(row, String.format(
						ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。",
								"AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]),
						dimNum, input));
			}
			return null;
		}
		// The first candidate is taken before filtering, so later messages can still name a member
		// after every candidate has been removed.
		DimMemberNode tempNode = dimMemSet.iterator().next();

		// Each check removes the members that fail it, so later checks see only survivors. For
		// example {A (label), B}: the label check leaves {B}, and the leaf check then looks only
		// at B.
		if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getStorageType() != StorageTypeEnum.LABEL)) {
			getErrorCatcher().collectMsg(row, String.format(
					ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。",
							"AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
					dimNum, tempNode.getNumber()));
			return null;
		}
		// Entity is the one dimension excused from the leaf rule here; it gets its own,
		// process-specific rules further down.
		if ((!"Entity".equals(dimNum)) && !validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
			getErrorCatcher().collectMsg(row, String.format(
					ResManager.loadKDString("%s 维度请选择明细成员。",
							"AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]),
					dimNum));
			return null;
		}
       // In an org-related process, entity-column input skips the permission filter entirely.
       // Everywhere else, members without write permission are removed, and when none remain the
       // method falls through to the no-permission message at the end.
       if (("bcm_entitymembertree".equals(entitySign) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()))
                   || validateInputValue(dimMemSet, dimMemberNode -> checkDimMemPerm(dimNum, dimMemberNode.getId()))) {
			if ("Account".equals(dimNum)) {
				// Accounts must not be calculated members, must have a data type other than text,
				// date or enumeration, and must have a debit or credit direction.
				if (!validateInputValue(dimMemSet, dimMemberNode -> !ConfigServiceHelper.resolverConfigParam(dimMemberNode.getProperty("iscaltype")))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。",
							"AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]), tempNode.getNumber()));
					return null;
				}
		        if(!validateInputValue(dimMemSet, dimMemberNode -> !DataTypeEnum.TXT.index.equals(dimMemberNode.getProperty("datatype"))
		                && !DataTypeEnum.DATETP.index.equals(dimMemberNode.getProperty("datatype")) && !DataTypeEnum.ENUMTP.index.equals(dimMemberNode.getProperty("datatype")))){
		            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
		                    "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]),
		                    tempNode.getNumber(),DataTypeEnum.getDataTypeEnumByIndex((String)tempNode.getProperty("datatype")).getName()));
		            return null;					
				}
		        if(!validateInputValue(dimMemSet, dimMemberNode -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMemberNode.getProperty("drcrdirect")))){
                    getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                    return null;
                }
			} else if ("Entity".equals(dimNum)) {
				// An entity must carry both its Currency and cvtcurrency properties, because the
				// follow-up code fills the row currency and the EC and PC markers from them.
				if(!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty(DimTypesEnum.CURRENCY.getNumber()) != null && 
						dimMemberNode.getProperty("cvtcurrency") != null)){
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。",
							   "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					 return null;
				}
		       // In an org-related process the entity must sit under the form's entity. Its long
		       // number must start with the parent's long number followed by "!", so "A!B" accepts
		       // "A!B!C" but not "A!BX".
		       if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
                   String plongnumber = ((DynamicObject)getModel().getValue("entity")).getString("longnumber");
                   if(!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty("longnumber").toString().startsWith(plongnumber + '!'))){
                       getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。",
                               "AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                       return null;
                   }
               } else {
		        	// Outside related processes, DADJ and DEJE require a non-leaf entity, and
		        	// every entity is refused when it is quote-locked for the adjustment's
		        	// scenario, year and period.
		        	if("DADJ".equals(getAdjustModel().getProcess()) || "DEJE".equals(getAdjustModel().getProcess())){
	                    if(!validateInputValue(dimMemSet, dim -> !dim.isLeaf())){
	                        getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点",
	                        		"AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
	                        return null;
	                    }
	                }
		            if( !validateInputValue(dimMemSet, dimMemberNode -> !(MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(),
	                        getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), dimMemberNode.getId())))) {
	                    getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg(tempNode == null ? input : tempNode.getNumber(),
	                            getCtx().getFyNum(), getCtx().getPeriodNum()));
	                    return null;
	                }
		        }
			} else if ("AuditTrail".equals(dimNum)) {
				// Audit trails must have data source "3" and must also pass the account's
				// dimension-value restriction for this row.
				if (!validateInputValue(dimMemSet, dimMemberNode -> "3".equals(dimMemberNode.getProperty("datasource").toString()))) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。",
							"AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin",new Object[0])
							);
					 return null;
				}
				if (!validateInputValue(dimMemSet, dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString(
							"%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6",
							"fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
					return null;
				}
        } else { //有可能为货币或其他维度
        	if("Currency".equals(dimNum)) {
        		// Currency input must be a leaf and must not be PC, EC or DC (the DC check ignores
        		// case). Those placeholders are resolved per row by resloveRowCurrency instead.
        		if (!validateInputValue(dimMemSet, dimMemberNode ->dimMemberNode.isLeaf()
	                    && !dimMemberNode.getNumber().equals("PC")
	                    && !dimMemberNode.getNumber().equals("EC")
	                    && !dimMemberNode.getNumber().equalsIgnoreCase("DC"))) {
            		getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币别不能为EC DC PC",
						"AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin",new Object[0])
						);
            		return null;
            	}
        	} else {
				// Any other dimension must be among the values the row's account allows.
				// checkAccountDimVal treats an unrestricted account as allowing everything.
				if (!validateInputValue(dimMemSet,
						dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher()
							.collectMsg(row,
									String.format(
											ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。",
													"AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin",
													new Object[0]),
											dimNum, tempNode.getNumber()));
					return null;
				}
        	}
        }
		// The hook may change the set. If it empties the set, null is returned without a message.
		dealValidateDimMemberNode(dimNum, dimMemSet);
		return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();
       }
        getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。",
                "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
        return null;
	}

	/**
	 * Extension point given the validated candidates before one is chosen; the base does nothing.
	 */
	@SDKMark
	protected void dealValidateDimMemberNode(String dimNum, Set<DimMemberNode> dimMemSet) { }

    private Boolean checkDimMemPerm(String dimNum, Long id) {
        // Entity members in an org-related process need only read or write permission; every other
        // case needs write permission on the member.
        if ("Entity".equalsIgnoreCase(dimNum) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            return PermissionServiceImpl.getInstance(getModelId())
                    .hasWriteOrReadPerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
        }
        return PermissionServiceImpl.getInstance(getModelId())
                .hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
    }

	// Removes the members failing the check; true if any member is left
	private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
		// removeIf changes the caller's set, which is how the checks in resolveMemberMsgByInput
		// build on one another.
		dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
		return dimMemSet.size() > 0;

	}

	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		// After the base class moves columns to rows, totals are recalculated and the page is
		// marked modified, unless the event was cancelled.
		super.handleDealCol2RowAfterEvent(e);
		if (e.isCancel()) {
			return;
		}
		calMoney();
		setModifyStatus(true);
		destory();
	}
	
	@Override
	public String getSpreadKey() {
		return "adjustreport";
	}

	@Override
	protected void addChangeDataSign(Integer... row) {
		super.addChangeDataSign(row);
		for (int r : row) {
			if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.class) == null) {
				getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"),
						Integer.toString(isLinkPage() ? 4 : 3));
			}
		}
		calMoney();
		setModifyStatus(true);
	}
	
	@Override
	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        // Any row or column insert or delete makes the page modified.
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }
	
	@Override
	 public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Only value updates mark the page modified; other spread events leave the flag alone.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            setModifyStatus(true);
        }
    }

	@Override
	public void showFormulaPanel(int row, int col) {
	}
	
	@Override
	protected void handleUpdateValueEvent(Cell cell) {
		// A single edited cell takes the same path as F7 fill-back, with the cell's raw value as
		// input.
		handleUpdateCellvalue(cell.getRow(), cell.getCol(), cell.getValue());
	}
	
	protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
		// A member passes when the account on the row sets no values for this dimension, or when
		// the allowed set contains the member's number.
		Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
		return dimValList.isEmpty() || dimValList.contains(memeberNum);
	}
	
	protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
		// Turns the account's allowed member ids for one dimension into member numbers, looked up
		// in that dimension's member entity. An account with no entry for the dimension gives an
		// empty set.
		Set<String> result = new HashSet<>(10);
		Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId,
				this.getModelId());
		if(accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
			accountDimValMap.get(dimnumber).forEach(p -> {
				IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
				result.add(memNode.getNumber());
			});
		}
		return result;
	}
	
	protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
		// The header row and the Account dimension itself are never restricted. A row without an
		// account member or "membid" also gets an empty set, which allows any value.
		if(row == 0 || "Account".equalsIgnoreCase(dimnumber)) {
			return new HashSet<>(2);
		}
		
		Map<String, Integer> indexMap = createOrGetIndexMap();
		int accountIndex = indexMap.get("Account");
		
		Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
		
		if (accountCell.getUserObject().getMemberFromUserObject() != null
				&& !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
			Object membid = accountCell.getUserObject("membid");
			if (membid != null) {
				return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
			}
		}
		return new HashSet<>(2);
	}
	
	@Override
	public void spreadF7Click(int row, int col) {
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
	}

	protected void spreadF7LookUpDataFilter(QFilter qFilter, LookUpDataArgs arg) {
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// The F7 number is handled like typed input, and the base destory step then runs.
		handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
		destory();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Clearing the cached adjustment and spread makes the base class load them again for the
		// new data.
		adjust = null;
		spread = null;
		super.afterCreateNewData(e);
		cacheSpreadModel();
		// The maximum group number comes from the page cache, or from the maxgroup form parameter
		// when the cache has none, and is cached for later use.
		String maxgroup = this.getPageCache().get("maxgroup");
        if (maxgroup == null && this.getFormCustomParam("maxgroup") != null) {
            maxgroup = this.getFormCustomParam("maxgroup").toString();
        }
        this.getPageCache().put("maxgroup", maxgroup);
        if (getAdjustModel() != null) {
            // Status codes "a" to "i" are shown with the audit text; other codes show their own
            // status text.
            if (interseq.contains(getAdjustModel().getStatus())) {
                setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
            } else {
                setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text());
            }
        }
	}

    @Override
    public void initialize() {
        super.initialize();
        // The spread action service must be registered before listeners are attached, so spread
        // events reach SpreadDataModel.
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        // A page opened from a copy source (parent page id starting "copyFrom") cannot create
        // linkage.
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(Boolean.FALSE, "btn_createlinkage");
        }
    }

    /**
     * Bookkeeping columns that the page itself maintains; getNoNeedManualChangedColNumSet hands
     * this set to the base class.
     */
    private static final Set<String> noNeedManualChangedColNumSet = Collections.unmodifiableSet(new HashSet<String>(16){
        private static final long serialVersionUID = 1L;
    {
        add("entryrowtype");
        add("entrysource");
        add("linksource");
        add("ischanged");
    }});

    @Override
    protected Set<String> getNoNeedManualChangedColNumSet() {
        return noNeedManualChangedColNumSet;
    }

    /**
     * 多值并集事件处理
     */
    @Override
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        // Applies a batch of pasted or multi-cell edits. Values are first sorted by column kind,
        // then applied in a fixed order: dimension columns, hidden dimension defaults, amount
        // recalculation, group balancing, and finally plain columns. Every touched row is then
        // marked changed.
        if (postDataInfoList == null || postDataInfoList.isEmpty()) {
            return;
        }
        SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
        Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(getEffectiveSheet());
        // dimMemDataTable每列存储的是某个维度下在每行的值
        Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();
        // summoryDataTable每列存储的是某个数据纬度行的值
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        // Three tables keyed by row and column. Dimension cells go through member validation,
        // amount cells go through money resolution, and the rest are written directly.
        Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();
        Map<Integer, String> balanceRows = new LinkedHashMap<>(16);
        String sign = null;
        Object value = null;
        Set<Integer> rows = new HashSet<>(16);
        Set<Integer> autoFillEntityColumSet = getAutoFillEntityColum();
        for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
            int row = Integer.parseInt(postDataInfo.get("r").toString());
            int col = Integer.parseInt(postDataInfo.get("c").toString());
            sign = signMap.get(col);
            if (sign != null) {
                // A missing value becomes "", so a cleared cell still reaches the handlers as an
                // explicit blank.
                value = Objects.isNull(postDataInfo.get("v")) ? "" : postDataInfo.get("v");
                if (sctx.getNumberMap().containsKey(sign)) {
                    // Pasted Currency is taken only for RAdj, matching the currency-column lock
                    // outside RAdj. Account, ChangeType, Entity and Currency changes also add the
                    // row to the amount table, so its money is resolved again with the new account
                    // or currency.
                    if ("RAdj".equals(getAdjustModel().getProcess()) || !"Currency".equals(sign)) {
                        dimMemDataTable.put(row, col, value);
                        if ("Account".equals(sign) || "ChangeType".equals(sign) || "Entity".equals(sign)
                                || "Currency".equals(sign)) {
                            summoryDataTable.put(row, col, value);
                        }
                    }
                } else if (sign.startsWith("credit")) {
                    // "+" only marks the balancing row and side; calculateGroupBalanceData
                    // replaces it with a number.
                    if (CAL_BALANCE_DATA_SYMBLE.equals(value)) {
                        balanceRows.put(row, "credit");
                    }
                    summoryDataTable.put(row, col, value);
                } else if (sign.startsWith("debit")) {
                    if (CAL_BALANCE_DATA_SYMBLE.equals(value)) {
                        balanceRows.put(row, "debit");
                    }
                    summoryDataTable.put(row, col, value);
                } else if (sign.startsWith("summoney")) {
                    if (CAL_BALANCE_DATA_SYMBLE.equals(value)) {
                        // A summoney "+" never replaces a debit or credit mark on the same row.
                        // Debit and credit marks overwrite each other, so the last one posted
                        // decides the side.
                        balanceRows.computeIfAbsent(row, k -> "summoney");
                    }
                    summoryDataTable.put(row, col, value);
                } else if (sign.startsWith("cvtbefore")
                        || sign.startsWith("rate")) {
                    summoryDataTable.put(row, col, value);
                } else {
                    otherDataTable.put(row, col, value);
                }
                rows.add(row);
                // For RADJ on the offset entry form, any non-empty dimension or amount cell on a
                // row whose entity is blank puts the merge node into that row's entity.
                if (autoFillEntityColumSet.contains(col) && getAdjustModel().isRADJ()
                        && !"Entity".equals(sign) && !"".equals(value)
                        && "bcm_adjustoffset_entry".equals(getView().getEntityId())) {
                    Integer entityCol = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet())
                            .get("Entity");
                    // 实体列为空时，自动填入合并节点
                    if (getEffectiveSheet().getCell(row, entityCol).getValue() == null) {
                        dimMemDataTable.put(row, entityCol, getAdjustModel().getMergeId());
                    }
                }
            }
        }
        // Hidden dimension columns are filled afterwards with defaults. The update set lists
        // Account, Entity and Currency first, then the visible dimension columns, and as a linked
        // set it keeps that order without duplicates. Entity therefore fills the row currency
        // before an explicit Currency value is applied, and the later explicit value wins.
        List<Colmun> hiddenColmun = new ArrayList<>(16);
        // 挂维度的字段
        Set<String> toUpdateDimSet = new LinkedHashSet<String>() {
            {
                add("Account");
                add("Entity");
                add("Currency");
                getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null)
                        .forEach(colmun -> {
                            if (colmun.isHidden()) {
                                hiddenColmun.add(colmun);
                            } else {
                                add(colmun.getDim().getNumber());
                            }
                        });
            }
        };
        Integer dimIndex = 0;
        for (String dimNum : toUpdateDimSet) {
            // The table column gives a row-to-value map for one dimension, holding only the rows
            // that have a posted value.
            if ((dimIndex = createOrGetIndexMap().get(dimNum)) != null) {
                handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
            }
        }
        Object userValue = null;
        // A row counts as empty here when its visible dimension cells and its value cells are
        // empty, so blank hidden cells on such rows get 0 instead of the column default.
        Set<Integer> emptyRowSet = rows.stream().filter(r -> isEmptyRow(r, true)).collect(Collectors.toSet());
        for (Colmun colmun : hiddenColmun) {
            for (Integer r : rows) {
                userValue = dimMemDataTable.get(r,
                        getAreaPositionManger().getColIndexBySign(colmun.getColKey()));
                // A hidden cell with no posted value, or a blank one, gets the default. Because
                // rows is the set of every posted row, every row in the batch takes the default
                // unless a value was pasted into the hidden column.
                if (userValue == null || StringUtils.isEmpty(userValue.toString())) {
                    dimMemDataTable.put(r, getAreaPositionManger().getColIndexBySign(colmun.getColKey()),
                            emptyRowSet.contains(r) ? Long.valueOf(0L) : colmun.getDefaultValue());
                }
            }
            if ((dimIndex = createOrGetIndexMap().get(colmun.getColKey())) != null) {
                handleMutiUpdateDimensionValue(colmun.getColKey(), dimMemDataTable.column(dimIndex));
            }
        }
        handleMutiUpdateSummuryValue(summoryDataTable);
        // Balancing runs after the normal amounts are resolved, so the group sums it reads already
        // reflect this paste.
        calculateGroupBalanceData(balanceRows);
        otherDataTable.cellSet().forEach(
                p -> getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(), p.getColumnKey(), p.getValue()));
        addChangeDataSign(rows.toArray(new Integer[] {}));
        setModifyStatus(true);
    }

    private Set<Integer> getAutoFillEntityColum() {
        // Columns whose edit can trigger entity auto-fill are every dimension column plus the six
        // debit, credit and summoney columns, before and after conversion.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<Integer> colSet = getAreaPositionManger().createOrGetColmunMap().values().stream()
                .filter(colmun -> colmun.getDim() != null).map(c -> indexmap.get(c.getColKey()))
                .collect(Collectors.toSet());
        colSet.add(indexmap.get("debit"));
        colSet.add(indexmap.get("credit"));
        colSet.add(indexmap.get("summoney"));
        colSet.add(indexmap.get("cvtbeforedebit"));
        colSet.add(indexmap.get("cvtbeforecredit"));
        colSet.add(indexmap.get("cvtbeforesummoney"));
        return colSet;
    }

    private void calculateGroupBalanceData(Map<Integer, String> balanceRows) {
        // Fills each marked balancing row with the amount that offsets the rest of its group. For
        // each group, the other effective rows' summoney values are added, with the sign flipped
        // for rows whose dimensions need redirect negation. The negated total is then written to
        // the marked side.
        if (balanceRows == null || balanceRows.isEmpty()) {
            return;
        }
        AreaPositionManger positionManger = getAreaPositionManger();
        int groupNmIndex = positionManger.getColIndexBySign("groupnum");
        Map<String, Integer> gNum2RowMap = new HashMap<>(balanceRows.size());
        // Maps each group number to its balancing row; when two rows of one group are marked, the
        // later one in iteration order is used.
        for (Integer row : balanceRows.keySet()) {
            gNum2RowMap.put(Optional
                    .ofNullable(getAdjustSheetHandler().getCellValue(row, groupNmIndex, String.class))
                    .orElse(""), row);
        }
        if (gNum2RowMap.isEmpty()) {
            return;
        }
        // In multi-currency saves the before-conversion summoney is balanced instead of the base
        // summoney.
        int sumIndex = positionManger.getColIndexBySign(isMultiCurrencySave()
                ? "cvtbeforesummoney" : "summoney");
        // The dimensions used for balancing, plus Account, decide redirect negation. Only those
        // present as sheet columns are kept.
        Set<String> dimNumSet = AdjustOperationHelper.getUseBalanceDims(getModelId()).stream().map(Dimension::getNumber)
                .collect(Collectors.toSet());
        dimNumSet.add("Account");
        dimNumSet.retainAll(positionManger.createOrGetIndexMap().keySet());
        Map<String, Long> rowDimData = new HashMap<>(16);
        // groupNum -> 维度对应的维度值
        Map<String, Map<String, Long>> groupDataMap = new HashMap<>(16);
        Map<String, BigDecimal> groupSumMap = new HashMap<>(16);
        for (Integer row : getRealEffectRows()) {
            for (String dimNum : dimNumSet) {
                Object membid = getAdjustSheetHandler()
                        .getUserObject(row, positionManger.getColIndexBySign(dimNum))
                        .get("membid");
                // Every effective row must have all these dimensions. One missing member records
                // an error and stops the whole balancing, so no group is filled.
                if (LongUtil.isvalidLong(membid)) {
                    rowDimData.put(dimNum, LongUtil.toLong(membid));
                } else {
                    getErrorCatcher().collectErrorMsg(row,
                            String.format(
                                    ResManager.loadKDString("%1$s为空，请检查数据。", "RptAdjustOffsetPlugin_58",
                                            "fi-bcm-formplugin", new Object[0]),
                                    dimNum));
                    return;
                }
            }
            String groupNum = Optional
                    .ofNullable(getAdjustSheetHandler().getCellValue(row,
                            createOrGetIndexMap().get("groupnum"), String.class))
                    .orElse("");
            // The balancing row is left out of its own group sum; its dimensions are kept to
            // decide the sign of the result.
            if (gNum2RowMap.containsValue(row)) {
                groupDataMap.put(groupNum, new HashMap<>(rowDimData));
            } else {
                BigDecimal oldSum = groupSumMap.computeIfAbsent(groupNum, k -> BigDecimal.ZERO);
                BigDecimal sum = Optional
                        .ofNullable(getAdjustSheetHandler().getCellValue(row, sumIndex, BigDecimal.class))
                        .orElse(BigDecimal.ZERO);
                groupSumMap.put(groupNum, AdjustOperationHelper.isRedirectNegate(getModelId(), rowDimData)
                        ? oldSum.add(sum.negate()) : oldSum.add(sum));
                rowDimData.clear();
            }
        }
        int debitIndex = positionManger.getColIndexBySign(isMultiCurrencySave()
                ? "cvtbeforedebit" : "debit");
        int crebitIndex = positionManger.getColIndexBySign(isMultiCurrencySave()
                ? "cvtbeforecredit" : "credit");
        Table<Integer, Integer, Object> updateValue = HashBasedTable.create();
        gNum2RowMap.forEach((gNum, groupRow) -> {
            String balPos = balanceRows.get(groupRow);
            if (balPos != null) {
                BigDecimal sumVal = groupSumMap.getOrDefault(gNum, BigDecimal.ZERO);
                sumVal = AdjustOperationHelper.isRedirectNegate(getModelId(), groupDataMap.get(gNum)) ? sumVal.negate()
                        : sumVal;
                // For example, group G1 with summoney 100 and 50 and no negation: a "+" in
                // summoney or debit gives -150, and a "+" in credit gives 150.
                sumVal = sumVal.negate();
                switch (balPos) {
                case "summoney":
                    updateValue.put(groupRow, sumIndex, sumVal);
                    break;
                case "debit":
                    updateValue.put(groupRow, debitIndex, sumVal);
                    break;
                case "credit":
                    updateValue.put(groupRow, crebitIndex, sumVal.negate());
                    break;
                default:
                    break;
                }
            }
        });
        // The balancing values pass through the normal amount path, so their other money columns
        // are filled in the same way.
        handleMutiUpdateSummuryValue(updateValue);
    }

    protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
        // Resolves each listed row's money columns from the posted values and the cells' current
        // values, then writes the results back to the sheet. Nothing is done when the sheet has no
        // index map.
        if (CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
            return;
        }
        Integer debitIndex = createOrGetIndexMap().get("debit");
        Integer creditIndex = createOrGetIndexMap().get("credit");
        Integer summoneyIndex = createOrGetIndexMap().get("summoney");
        Integer rateIndex = createOrGetIndexMap().get("rate");

        Map<String, Long> dimComb = createCommonDimComb();
        List<DimMember> mutiCurrList = null;
        // One node is reused for every row and cleared at the end of each pass, so values never
        // carry over between rows.
        ConvertMoneyNode moneyNode = new ConvertMoneyNode();
        for (Integer row : groupDataTable.rowKeySet()) {
            Map<Integer, Object> rowData = groupDataTable.row(row);
            fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
            if (this.isMultiCurrencySave()) {
                CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
                fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);
                if (mutiCurrList == null) {
                    // The currency list is loaded at most once per call, on the first
                    // multi-currency row.
                    mutiCurrList = getMultipleCurrency(false);
                }
                for (DimMember curMem : mutiCurrList) {
                    CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
                    fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
                }
                // Conversion needs the row's full dimension combination: the form's common
                // dimensions, overlaid with the row's spread dimension ids.
                moneyNode.getDimComb().putAll(dimComb);
                for (SpreadDimensionEntry spread : getAdjustModel().getSpreadDimensionEntries()) {
                    Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
                    moneyNode.getDimComb().put(spread.getDimension().getNumber(), (Long) getEffectiveSheet()
                            .getCell(row, dimIndex).getUserObject("membid"));
                }
                moneyNode = getInputMemberReader().resolveConvertInputMoney(moneyNode);
                // Conversion errors are recorded against the row, and the computed values are
                // still written.
                getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"),
                        moneyNode.getCvtBeforMoneyNode().getRealDebit());
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"),
                        moneyNode.getCvtBeforMoneyNode().getRealCredit());
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"),
                        moneyNode.getCvtBeforMoneyNode().getRealSummoney());

                getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
                getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
                getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
                getAdjustSheetHandler().setCellValue(row, rateIndex, moneyNode.getRate());

                moneyNode.getOtherMoneyNodeMap().forEach((curNum, otherNode) -> {
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("debit_" + curNum), otherNode.getRealDebit());
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("credit_" + curNum), otherNode.getRealCredit());
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("summoney_" + curNum), otherNode.getRealSummoney());
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate_" + curNum), otherNode.getRate());
                });

            } else {
                // In single-currency mode the before-conversion columns and the rate are always
                // emptied, so only debit, credit and summoney carry values.
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"),
                        null);
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"),
                        null);
                getAdjustSheetHandler().setCellValue(row
                        , createOrGetIndexMap().get("cvtbeforesummoney"),
                        null);
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate"),
                        null);
                getInputMemberReader().resolveInputMoney(moneyNode);
                getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
                getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
                getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
            }
            moneyNode.clear();
        }
        // Totals are recalculated once, after every row is done.
        calMoney();
    }

    private Map<String, Long> createCommonDimComb() {
        Map<String, Long> commonMemMap = new HashMap<>(16);
        for (CommDimensionEntry commdim : getAdjustModel().getCommDimensionEntries()) {
            // A common dimension without a member is entered as 0.
            commonMemMap.put(commdim.getDimension().getNumber(), commdim.getMember() == null ? 0L : commdim.getMember().getId());
        }
        return commonMemMap;
    }


	/**
	 * 填充借贷与方向
	 */
	private void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData, CurrencyMoneyNode moneyNode) {
		// Loads one currency's debit, credit, summoney and rate into moneyNode. Values posted in
		// the batch take precedence over the values in the cells.
		Integer debitIndex = null;
		Integer creditIndex = null;
		Integer summoneyIndex = null;
		Integer rateIndex = null;
		// "cvtbefore" selects the before-conversion columns, with the currency taken from the
		// adjustment. A currency number selects the columns with that suffix. null selects the
		// base columns and the row currency. Only the before-conversion case has no rate column.
		if ("cvtbefore".equals(curNum)) {
			debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
			creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
			summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");
			curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
		} else if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(curNum)) {
			debitIndex = createOrGetIndexMap().get("debit_" + curNum);
			creditIndex = createOrGetIndexMap().get("credit_" + curNum);
			summoneyIndex = createOrGetIndexMap().get("summoney_" + curNum);
			rateIndex = createOrGetIndexMap().get("rate_" + curNum);
		} else {
			debitIndex = createOrGetIndexMap().get("debit");
			creditIndex = createOrGetIndexMap().get("credit");
			summoneyIndex = createOrGetIndexMap().get("summoney");
			rateIndex = createOrGetIndexMap().get("rate");
			curNum = resloveRowCurrency(row).p2;
		}
		moneyNode.setAccNum(((String) getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber")));

		DimMemberNode accNode = getInputMemberReader().resolveSingleDimMemInputValue("Account", moneyNode.getAccNum());
		// When the account cannot be resolved or has no direction, the node is left untouched, so
		// the row's amounts are not recalculated from this currency.
		if (accNode != null && !DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
			moneyNode.setCurrencyNumber(curNum);
			moneyNode.setDebit(getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
			moneyNode.setCredit(getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));
			// An entered debit replaces the cell debit and clears the credit, and an entered
			// credit does the reverse. A blank entry clears only its own side. For example, a cell
			// debit of 100 with credit 40 entered gives debit null and credit 40.
			if (rowData.containsKey(debitIndex)) {
				Object value = rowData.get(debitIndex);
				if (value != null && StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
					moneyNode.setCredit(null);
				} else {
					moneyNode.setDebit(null);
				}
			}
			if (rowData.containsKey(creditIndex)) {
				Object value = rowData.get(creditIndex);
				if (value != null && StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setCredit(InvestUtils.convertToBigDecimal(rowData.get(creditIndex)));
					moneyNode.setDebit(null);
				} else {
					moneyNode.setCredit(null);
				}
			}
			// The total comes from debit and credit first; a posted summoney then replaces it,
			// which in practice means any summoney cell that was part of the batch.
			moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
			if (rowData.containsKey(summoneyIndex)) {
				Object value = rowData.get(summoneyIndex);
				BigDecimal summory = InvestUtils.convertToBigDecimal(value);  // 本币
				if (value != null || summory != null) {
					moneyNode.setIschanged(true);
					moneyNode.setSummoney(summory);
				}
			}
			// The cell rate is the default, and a posted rate replaces it.
			if (rateIndex != null) {
				moneyNode.setRate(getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
				if (rowData.containsKey(rateIndex)) {
					moneyNode.setRate(InvestUtils.convertToBigDecimal(rowData.get(rateIndex)));
				}
			}
		}
	}

	private void handleUpdateDimensionValue(String dimNum, int row, Object inputValue) {
		// Single-row form of handleMutiUpdateDimensionValue.
		handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));

	}

	/**
	 * 按行批量更新维度单元格的值，并按维度类型执行后续联动处理
	 *
	 * @param dimNum    维度编码
	 * @param dimMemMap 行号与输入值的映射
	 */
	private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
		// Validates and writes each row's value for one dimension column, then runs the follow-up
		// for entity, merge-node and account columns. Columns not on the sheet are ignored.
		Integer dimIndex = createOrGetIndexMap().get(dimNum);
		if(dimIndex == null || dimMemMap == null || dimMemMap.isEmpty()){
			return;
		}
		String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
		for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
			int row = entry.getKey();
			// Blank input clears the cell without validation. Input that fails validation also
			// clears it, after a message is recorded.
			DimMemberNode dimMemNode = (Objects.isNull(entry.getValue()) || StringUtils.isEmpty(entry.getValue().toString())) ? null : resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
			Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
			// 更新后数据预处理
			switch (entitySign) {
				case "bcm_entitymembertree":
					doUpEntityCellAfterOperation(dimCell, dimMemNode);
					break;
				case "bcm_mergenode":
					doUpMergeCellAfterOperation(dimCell, dimMemNode);
					break;
				case "bcm_accountmembertree":
					doUpAccountCellAfterOperation(dimCell, dimMemNode);
					break;
				default:
			}
			// 触发公式
			afterF7ValueChanged(dimCell);
		}
	}

	/**
	 * 设置单元格维度信息
	 */
	public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
		// Writes a member, or null, into a dimension cell. All earlier user objects and dimensions
		// on the cell are removed first, so nothing from the previous member survives.
		Cell dimCell = null;
		if (dimMemNode == null) {
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, null);
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
		} else {
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, dimMemNode.toString());
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
			// The id, name and number are stored as "membid", "membname" and "membnumber"; that is
			// how the save code, balance checks and account restrictions read the member back.
			dimCell.setUserObject("membid", dimMemNode.getId());
			dimCell.setUserObject("membname", dimMemNode.getName());
			dimCell.setUserObject("membnumber", dimMemNode.getNumber());
			kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(dimIndex).getDimension(0);
			dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
			dimCell.addDim2UserObject(new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, dim));  // 补全维度主体
			dimCell.addDimension(dim);
		}
		return dimCell;
	}

	/**
	 * 修改科目维度时的操作
	 */
	private void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
		// After an account is set, restricted dimensions on the row follow it. A single allowed
		// value is filled in, and several allowed values clear a current value that is outside
		// them. For example, {C1} fills C1, and {C1, C2} with current C3 clears the cell. Clearing
		// the account changes nothing.
		if (dimMemNode != null) {
			// 维度主体填充（只填充非组科目）
			Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(dimMemNode.getId(), getModelId());
			accountDimValMap.forEach((otherDimNum, memNums) -> {
				if (memNums.size() == 1) {
					handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memNums.iterator().next());
				} else if (!memNums.isEmpty()) {
					// 存在多条情况：原维度值不在可选范围内则清空
					Integer index = createOrGetIndexMap().get(otherDimNum);
					if (index != null) {
						String memNum = (String) getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membnumber");
						if (StringUtils.isNotEmpty(memNum) && !memNums.contains(memNum)) {
							handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
						}
					}
				}
			});
		}
	}

	/**
	 * 修改合并节点时的操作：清空时同时清空组织维度，否则记录币别信息并重新设置组织维度
	 */
	private void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
		// Clearing the merge node clears the entity, which in turn clears the currency.
		if (dimMemNode == null) {
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
		} else {
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue("Currency", dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				// The merge node's currency is kept on the cell as "id_number" under "ec", and its
				// id under "orgCurrency".
				mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				mergeCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			// 以原值重新设置组织维度，触发其后续处理
			String entityOldValue = getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"), String.class);
			// Setting the entity again from its own displayed value re-runs entity validation and
			// the currency fill against the new merge node.
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
		}
	}

	/**
	 * 修改组织维度时的操作：记录币别信息，并联动合并节点与币别维度
	 */
	private void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode dimMemNode) {
		// Keeps the entity's currencies on the cell and makes the merge node and currency follow
		// the entity.
		if (dimMemNode == null) {
			//如果组织维度为空，币别维度也要为空
			handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
		} else {
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				// The entity's own currency becomes "ec" and its conversion currency becomes "pc",
				// both as "id_number". Currencies that cannot be resolved are simply not stored.
				orgCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				orgCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			DimMemberNode cvtCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty("cvtcurrency"));
			if (cvtCurNode != null) {
				orgCell.setUserObject("pc", cvtCurNode.getId() + "_" + cvtCurNode.getNumber());
			}
			// 如果使用合并节点并且合并节点为空则同步上级主体
			if (getAdjustModel().isMergeinspread() && getEffectiveSheet().getCell(orgCell.getRow(), createOrGetIndexMap().get("bcm_mergenode")).getValue() == null) {
				handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(), dimMemNode.getProperty("parentnumber"));
			}
			// 填充币别维度
			if (isCurrInSpread()) {
				// 关联流程：同步合并主体的币别
				if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
					// In an org-related process the row currency is the adjustment merge node's
					// currency; otherwise it is the entity's own Currency property. Nothing is
					// filled when the sheet has no currency column.
					DimMemberNode mergeNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());
					if (mergeNode != null) {
						handleUpdateDimensionValue("Currency", orgCell.getRow(), mergeNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
					}
				} else {
					handleUpdateDimensionValue("Currency", orgCell.getRow(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
				}
			}
		}
	}

	private DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
		// Replaces the related-entity variable with the MyCompany member whose number equals the
		// row entity's number. Any other member, or a row without an entity id, comes back
		// unchanged, and the caller then drops the variable.
		if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
			Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
			Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
			Long orgId = (Long) cell.getUserObject("membid");
			if (orgId != null && orgId != 0L) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId);
				IDNumberTreeNode myCompanyNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
				// The new node keeps the display flags of the variable it replaces, so the cell
				// shows name and number the same way.
				DimMemberNode node = new DimMemberNode(myCompanyNode.getId(), myCompanyNode.getName(), myCompanyNode.getNumber());
				node.setLeaf(myCompanyNode.isLeaf());
				node.setStorageType(myCompanyNode.getStorageType());
				node.setShowName(dimMemberNode.isShowName());
				node.setShowNumber(dimMemberNode.isShowNumber());
				return node;
			}
		}
		return dimMemberNode;
	}


    /**
     * 隐藏右键菜单项
     */
    protected void hideContextMenuItems() {
        // Paste, column and rich-text items are always hidden. Submitted, ratified or audited
        // adjustments also lose insert-row, paste and delete-row items.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormula, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteOptions, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValues, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValuesFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormulaFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));
        if (getAdjustModel() != null && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
                || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
            MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), getSpreadKey(), MenuItems);
        // Extended paste ranges stay allowed, so a paste can grow the entry area.
        SpreadClientInvoker.invokeSpreadToolBarItems(this.getView().getService(IClientViewProxy.class), "adjustreport", true);

        /**
         * 底稿式分录允许扩展区域粘贴
         */
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), Boolean.TRUE));
    }

    /**
     * 页面数据绑定完成后
     *
     * @param e the event object
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getAdjustModel() == null) {
            return;
        }
    }


    /**
     * 点击关闭时检查是否需要保存
     *
     * @param e the event object
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With unsaved edits, closing asks whether to save, but only when the user could save:
        // operation permission, btn_save permission (counted as granted when absent) and a BACK,
        // SAVE or TEMPSAVE status. Otherwise the edit mutex is released and the page closes.
        super.beforeClosed(e);
        if (getAdjustModel() == null) {
            return;
        }
        //当有数据修改，弹信框提示保存
        if (isModifyStatus()) {
            // A linkage page with no linkage source id skips the prompt.
            boolean isLink_017 = isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0; //联动调整且为联动分录，不提示是否保存
            boolean hasSavePerm = getOperationPerm() && getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(new String[]{RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.TEMPSAVE.status()}).contains(getAdjustModel().getStatus());
            if (isLink_017 || !(hasSavePerm && statusCanSave)) {
                releaseMutexLock();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm", this));
                // Cancelling the close waits for the answer, which confirmCallBack handles under
                // "save_comfirm".
                e.setCancel(true);
            }
        } else {
            //释放互斥锁
            releaseMutexLock();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // The edit mutex is released when the page is discarded as well as on a normal close.
        releaseMutexLock();
    }

    /**
     * 释放互斥锁
     */
    public void releaseMutexLock() {
        // Releases the adjustment's edit mutex only when the current user holds it, so another
        // user's lock is never released from here.
        if (getAdjustModel() == null) {
            return;
        }
        String number = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(number)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    /**
     * 注册界面事件监听者（listener）
     *
     * @param e the event object
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks from "toolbarap" are routed to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 工具栏事件监听
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar keys after the beforeActionCheck gate.
        super.itemClick(evt);
        String key = evt.getItemKey();
        OperationResult operationResult = new OperationResult();
        if (!beforeActionCheck(key, operationResult)) {
            if (operationResult.getAllErrorInfo().size() > 0) {
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
            }
            return;
        }
        if ("btn_tempsave".equals(key)) {
            // Multi-currency temporary saves take the full save path. The single-currency path
            // asks the client for the JSON and goes straight to actionTempSave, with no
            // renumbering and no balance check.
            if (isMultiCurrencySave()) {
                invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
            } else {
                Map<String, String> params = new HashMap<>(16);
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionTempSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
            }
        } else if ("btn_save".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
            // invokeSaveEvent only requests the JSON, so this caches the model before actionSave
            // has run.
            this.cacheAdjustModel(adjust);
        } else if ("btn_submit".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
        } else if ("btn_cancel_submit".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
        } else if ("btn_cancel_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
            this.setVisible();
        } else if ("btn_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
        } else if ("btn_audit".equals(key)) {
            // 系统参数CM046开启时走自动审核
            if (ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM046")) {
                //有未保存的修改时须先保存
                if (this.isModifyStatus()) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            } else {
                flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            }
        } else if ("btn_back".equals(key)) {
            // Back uses the cancel operation class with the mutex check turned off. On success it
            // mirrors status BACK and the back-user fields onto the cached model.
            long id = getAdjustModel().getId();
            DynamicObject one = getRptAdjustById(id);
            if (one != null) {
                long scene = getFormCustomParam("op_scene", this.getAdjustModel().getScenarioId());
                long year = getFormCustomParam("op_year", this.getAdjustModel().getYearId());
                long period = getFormCustomParam("op_period", this.getAdjustModel().getPeriodId());
                AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);
                AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
                adSubOp.setOpenMutex(false);
                adSubOp.excute();
                operationResult = adSubOp.getOperationResult();
                if (operationResult.isSuccess()) {
                    this.getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
                    this.getAdjustModel().setCallBackerId(this.getUserId());
                    this.getAdjustModel().setCallBackTime(TimeServiceHelper.now());
                    this.cacheAdjustModel(adjust);
                    this.writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
                    setDisplayContent(RptAdjustStatusEnum.BACK.text());
                    this.lockAuditedSheet();

                    this.afterBack();
                    this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23",
                            "fi-bcm-formplugin", new Object[0]));
                } else {
                    // The failure text joins the result message and the first detailed error.
                    String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        error = error + operationResult.getAllErrorInfo().get(0).getMessage();
                    }
                    this.writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
                    this.getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25",
                            "fi-bcm-formplugin", new Object[0]).concat(error));
                }
            }
        } else if ("btn_export".equals(key)) {
            Map<String, Object> map = new HashMap<>(16);
            String name = this.getAdjustModel().getName();
            // The export file takes the adjustment name, or a default title when the name is
            // empty.
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26",
                        "fi-bcm-formplugin", new Object[0]);
            }
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(),
                    "adjustreport", map);
            this.writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27",
                    "fi-bcm-formplugin", new Object[0]), true);
        } else if ("btn_viewlinkage".equals(key)) {//查看联动分录工具栏及按钮
            actionViewLinkage();
        } else if ("btn_viewadjust".equals(key)) {//查看联动源分录工具栏及按钮
            actionViewSourcePage();

        } else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
            //开启确认生成联动分录界面
            if (!this.isLinkPage() && !hasLinkage()) {
                doRebuildLinkage(false);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                parameter.setFormId("bcm_confirm_creatlinkage");
                parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0]) :
                        ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        } else if ("btn_group".equals(key)) {
            // The header row and empty rows are left out, and the remaining selected rows share
            // the next free "G" number.
            List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList()); //排除首行和空行
            if (rowList.size() > 0) {
                int groupMaxNum = getMaxGroupNum();
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int groupCol = indexmap.get("groupnum");
                Sheet sheet = getEffectiveSheet();
                List<Map<String, Object>> cellValues = new ArrayList<>(10);
                setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                this.cacheSpreadModel();
                setModifyStatus(true);
                this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("btn_autogroup".equals(key)) {
            // setSeq returns true only when effect rows exist, so the cached effectRow entry is
            // present when it is read here.
            boolean setSeq = setSeq();
            if (setSeq) {
                List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
                boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(this.getAdjustModel().getBalancetype()));
                if (isSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin",
                            new Object[0]));
                }
            }
            setModifyStatus(true);
            afterCollectError();
        } else if ("btn_cleargroup".equals(key)) {
            List<Integer> list = getSelectRows();
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_clearallgroup".equals(key)) {
            // Every row except the header is cleared.
            List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
            for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                list.add(i);
            }
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || "btn_continue_to_normal".equals(key)) {
            changeJournalType(key);
        } else if ("btn_checkbalance".equals(key)) { //平衡检查
            // The balance type comes from the form field, not from the model, so an unsaved change
            // is checked as shown.
            BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(getModel().getValue("balancetype").toString()));
            //设置传递参数
            AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
            Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap = adjustBalanceCheckService.checkAdjustBalance(isMultiCurrencySave(),
                    balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
            //获取平衡失败的分录及信息列表
            List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);
            if (infos.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97", "fi-bcm-formplugin", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
                ShowOperationMsgUtil.showOperationResultMulti(infos, msg, this.getView(), msg);
            }
        }
    }


    public void setDataPerm(int dataPerm) {
        // Stored as text; getDataPerm falls back to read-write when nothing was stored.
        getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    public int getDataPerm() {
        String dataPerm = this.getPageCache().get("DataPermControl");
        return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answers to this page's confirm dialogs.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // On Yes, the page is allowed to close, validation runs and a save starts.
                // close_window stays false until actionSave sets it to true.
                this.getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            } else {
                // On No, the modified flag is cleared first, so beforeClosed takes the
                // release-and-close branch.
                this.setModifyStatus(false);
                this.getView().close();
            }
        } else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = this.getAdjustModel().getId();
                // Records extending this adjustment with status "1" or "0" are deleted. The notice
                // is shown whatever the answer was.
                QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1", "0"))).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query.size() > 0) {
                    Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array, OperateOption.create());
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            doRebuildLinkage(true);
        }

    }

    private List<DynamicObject> beforeStatusOperation(OperationResult operationResult, Long adjustId) {
        // Returns the ids of the adjustment's data rows. When there are none, an error is added to
        // operationResult and null is returned, which blocks the status change.
        DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[] {new QFilter("adjust.id", "=", adjustId)});
        if (rptAdjustDatas.size() == 0) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。","AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return null;
        }
        return rptAdjustDatas;
    }

    /**
     * 执行提交操作
     * 
     * @param checkStatus 审核状态
     * @return 提交之后状态标签Str
     */
    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        // Marks a saved adjustment as submitted in both the cached model and the stored record. It
        // returns the submitted label, or null when the record has no data rows.
        long id = getAdjustModel().getId();
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {
                getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                getAdjustModel().setCheckStatus(checkStatus.getStatus());

                getAdjustModel().setSubmitterId(getUserId());
                getAdjustModel().setSubmitTime(getCurrentSysTime());
                // Submitting clears any earlier cancel-submit user and time.
                getAdjustModel().setCancelSubmitterId(0L);
                getAdjustModel().setCancelSubmitTime(null);

                one.set("submitter", Long.valueOf(getUserId()));
                one.set("submittime", getCurrentSysTime());
                one.set("cancelsubmitter", null);
                one.set("cancelsubmittime", null);
                one.set("status", RptAdjustStatusEnum.COMMIT.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] {one});
                afterSubmit();
                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), true);

                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));

                return ResManager.loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin",
                    new Object[0]);
            } else {
                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
                // The failure path always has an error to show, because beforeStatusOperation adds
                // one before returning null.
                String error = ResManager.loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin",
                    new Object[0]).concat(operationResult.getAllErrorInfo().get(0).getMessage());
                this.getView().showErrorNotification(error);
            }
        }
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        this.writeLog(opName, objNumber);
    }

    /**
     * 执行提交后逻辑
     */
    protected void afterSubmit() {

    }

    private DynamicObject getRptAdjustById(long id) {
        // Loads the stored record of this adjustment's data entity, or throws a business exception
        // naming the adjustment number when the record does not exist.
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject(this.getAdjustModel().getDataEntityNumber());
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), Long.valueOf(id))){
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), one.getDynamicObjectType());
        }
        throw new KDBizException(
            String.format(ResManager.loadKDString("编码为%s的分录已不存在或者未保存，请先进行保存操作。",
                "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]), this.getAdjustModel().getNumber()));
    }

    protected void invokeSaveEvent(String saveStatus) {
        // First half of a save: validates and numbers the rows, checks balance for save and
        // submit, then asks the client for the spread JSON with actionSave as the callback.
        IPageCache pageCache = this.getPageCache();
        List<Integer> effectRow = this.getEffectRows();
        if (effectRow.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("无分录明细数据，请先维护明细数据。",
                "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!setSeq()) {
            afterCollectError();
            return;
        }
        // The rows are read again after setSeq, which has written the group and sequence cells.
        effectRow = this.getEffectRows();

        repairSummory(effectRow);
        boolean isSuccess = true;
        // 保存、提交时检查平衡和分组；联动页面且未启用CM017时不检查
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {
            String balanceType = this.getModel().getValue("balancetype").toString();
            // On a linkage page with CM017 off the balance check is skipped and counted as passed.
            // An unbalanced save or submit is not refused; it is downgraded to a temporary save.
            isSuccess = !isCM017() && isLinkPage() || checkBalanceAndGroupingForSave(effectRow, balanceType);
            if(!isSuccess) {
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                cacheSpreadModel();
            }
            // 分组编号未填时，生成分组编号
            if (isSuccess) {
                Sheet effectiveSheet = this.getEffectiveSheet();

                Map<String, Integer> indexMap = createOrGetIndexMap();
                int groupNumIndex = indexMap.get("groupnum");
                List<Integer> noGroupNumber = new ArrayList<>(10);
                // Rows still without a group number share one new "G" number.
                for (int i = 0; i < effectRow.size(); i++) {
                    int rowIndex = effectRow.get(i);
                    Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                    if (groupCell.getValue() == null) {
                        noGroupNumber.add(rowIndex);
                    }
                }
                // 生成新的分组编号
                if (noGroupNumber.size() > 0) {
                    List<Map<String, Object>> cellValues = new ArrayList<>(10);
                    setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                    cacheSpreadModel();
                }
            }
        }
        // actionSave reads these two entries when the JSON comes back. isSuccess decides whether
        // the success notice is shown.
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));
        // 获取前台数据
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        // Errors collected so far are pulled before the client round trip.
        getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);

    }

    private void repairSummory(List<Integer> effectRow) {
    }

    public boolean isLinkPage() {
        // Read from the form parameter; a missing parameter means a normal page.
        return getFormCustomParam("isLinkPage") == null ? Boolean.FALSE : (Boolean) getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(Long.valueOf(this.getAdjustModel().getModelId()), "CM017");
    }

    /**
     * 是否为货币换算分录
     */
    protected boolean isConvert() {
        // A nonzero before-conversion currency marks the adjustment as a converted one.
        return getAdjustModel().getCvtBeforeCurrencyId() != 0L;
    }

    /**
     * 设置序号，生成分录创建顺序
     */
    protected boolean setSeq() {
        // Fills missing group numbers and sequences on effective rows. It returns false when there
        // are none, and true when every row already has both, without rewriting anything.
        List<Integer> effectRowList = this.getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        int indexGroupNum = this.createOrGetIndexMap().get("groupnum");
        int indexSeq = this.createOrGetIndexMap().get("dseq");
        int indexEntryRowType = this.createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = this.createOrGetIndexMap().get("entrysource");
        // 分组编号和序号都已填写时无需重排
        if (effectRowList.stream().noneMatch(row -> StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                || StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class)))) {
            return true;
        }
        // 获取最大分组编号的值
        int maxGroupNum = getMaxGroupNum();
        // createNewGroupNum builds the new group number from the next free number, using its digit
        // count as the width.
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());
        // 上一源分录的序号Str
        String lastSrcRowSeqStr = "";
        // 上一源分录的分组编号Str
        String lastSrcRowGroupStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        Map<String, String> old2NewSeq = new HashMap<>(16);
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
        // 遍历有效值分录行，依次赋序号和规范分组编号
        for (int row : effectRowList) {

            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                // A row without a group joins the previous source row's group, or the new group
                // when there is none.
                currentRowGroupStr = StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

            // Rows whose source is in the linkage list get a sequence derived from their source
            // row's sequence, so linkage rows number after the entry they belong to.
            boolean isLinkRow = EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue().equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));
            // 填入序号列值
            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);
            // 联动分录，自动生成序号
            if (isLinkRow) {
                // 序号为空时沿用上一源分录的序号
                if (StringUtils.isEmpty(currentRowSeqStr)) {
                    currentRowSeqStr = lastSrcRowSeqStr;
                    // A linkage row with no sequence and no earlier source sequence is reported
                    // and skipped.
                    if (StringUtils.isEmpty(lastSrcRowSeqStr) || StringUtils.isEmpty(currentRowSeqStr)) {
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。",
                            "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }
                // 汇率差分录：按其所属联动分录的新序号替换序号前缀
                if (isRateDiffRow) {
                    String linkSeqStr = currentRowSeqStr
                            .substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq,
                            currentRowSeqStr.replaceFirst(linkSeqStr, old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // 新的联动分录序列
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    // 记录旧联动序号对应的新联动序号
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
            } else if (isLinkPage()) {
                // 联动页面：记录源分录的分组编号和序号，供其后的联动分录使用
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            } else {
                currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                if (StringUtils.isEmpty(currentRowGroupStr)) {
                    // "G" plus digits is rewritten to the common width, and any other group text
                    // is kept.
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    // 形如“G1”的分组编号按统一长度重新生成
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                // Sequences restart at 1 in each group, padded to at least two digits or to the
                // digit count of the row total. Five rows give "01" to "05", and 120 rows give
                // "001".
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                this.getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + Math.max( 2, rowSeqLength) + "d", currentRowSeq));
            }
        }

        // The base destory step runs after the cell writes.
        destory();
        return true;
    }

    protected boolean isEmptyRow(int rowIndex) {
        // Counts hidden dimension columns as well.
        return isEmptyRow(rowIndex, false);
    }

    protected boolean isEmptyRow(int rowIndex, boolean ignoreHiddenColmun) {
        // A row is empty only when it has no dimension member and no amount or rate value.
        if (isEmpty4DimensionCol(rowIndex, ignoreHiddenColmun) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为分隔行（首列由“=”“-”“|”组成）
     *
     * @param effectiveSheet
     * @param row
     * @return
     */
    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        // The first cell holds nothing but "=", "|" or "-" characters, as in "=====" or "-|-".
        Cell cell = effectiveSheet.getCell(row, 0);
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 维度是否为空
     *
     * @param rowIndex
     * @param ignoreHiddenColmun 是否忽略隐藏列
     * @return
     */
    protected boolean isEmpty4DimensionCol(int rowIndex, boolean ignoreHiddenColmun) {
        // True when no dimension column cell on the row has a "membid". A sheet with no dimension
        // columns counts every row as empty.
        return getAreaPositionManger().createOrGetColmunMap().values().stream()
            .filter(colmun -> (!ignoreHiddenColmun || !colmun.isHidden()) && colmun.getDim() != null)
            .allMatch(colmun -> !getEffectiveSheet()
                .getCell(rowIndex, getAreaPositionManger().getColIndexBySign(colmun.getColKey()))
                .getUserObject().containsKey("membid"));
    }


	protected boolean isEmpty4Value(int rowIndex) {
		// True only when all seven base money and rate cells are empty and, in multi-currency
		// mode, all four cells of every currency that has a summoney_ column. The seven base
		// columns must exist in indexmap, because a missing key fails when unboxed.
		Boolean isCheck = true;
		Sheet effectiveSheet = getEffectiveSheet();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexDebit = indexmap.get("debit");
		int indexCredit = indexmap.get("credit");
		int indexSummoney = indexmap.get("summoney");
		int indexRate = indexmap.get("rate");

		int indexbeforeDebit = indexmap.get("cvtbeforedebit");
		int indexbeforeCredit = indexmap.get("cvtbeforecredit");
		int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");

		Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
		Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
		Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
		Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

		Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
		Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
		Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);

		if (isCheck && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
				&& beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
				&& summeryCell.getValue() == null && rateCell.getValue() == null) {
			isCheck = true;
		} else {
			isCheck = false;
		}

		if (isMultiCurrencySave()) {
			List<DimMember> multipleCurrency = getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String key = "summoney_" + dimMember.getNumber();
				if(!indexmap.containsKey(key))continue;// 提交上来的表格数据中没有原币信息,跳过当前币别
				int colIndex = indexmap.get("summoney_" + dimMember.getNumber());
				Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("credit_" + dimMember.getNumber());
				Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("debit_" + dimMember.getNumber());
				Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("rate_" + dimMember.getNumber());
				Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				// Once one currency has a value the result stays false, because each check starts
				// from the current isCheck.
				if (isCheck && credit4MulCur.getValue() == null && debit4MulCur.getValue() == null &&
						summeryCell4MulCur.getValue() == null && rateCell4MulCur.getValue() == null &&
						beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null &&
						beforeSummoneyCell.getValue() == null && debit.getValue() == null &&
						credit.getValue() == null && summeryCell.getValue() == null && rateCell.getValue() == null) {
					isCheck = true;
				} else {
					isCheck = false;
				}
			}
		}
		return isCheck;
	}

	public void actionTempSave(String spreadJson) {
		// Saves the page as a temporary draft: the header with status TEMPSAVE and the rows as
		// they are, with no balance, grouping or sequence checks.
		AdjustModel model = getAdjustModel();
		// A new adjustment gets a global id before any record refers to it.
		if (model.getId() == 0) {
			model.setId(GlobalIdUtil.genGlobalLongId());
		}
		long adjustid = model.getId();
		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);
		String opentype = (String) getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		for (CommDimensionEntry com : model.getCommDimensionEntries()) {
			// Every common dimension needs a member. The first one missing stops the save with a
			// message that asks for the merge node when no entity is chosen and the open type is
			// not RPT.
			if (com.getMember() == null) {
				if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60",
							"fi-bcm-formplugin"));
				} else {
					getErrorCatcher().collectMsg(-1, String.format(
							ResManager.loadKDString("请选择%s成员", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin"),
							com.getDimension().getName()));

				}
				afterCollectError();
				return;
			}
			// Year, period, scenario, audit trail and process go onto both the model and the
			// template. Process is stored on the model by number but on the record by id.
			if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(com.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(com.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(com.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(com.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				model.setProcess(com.getMember().getNumber());
				datetmp.set("process", com.getMember().getId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				datetmp.set((com.getDimension().getNumber()).toLowerCase(Locale.ENGLISH), com.getMember().getId());
			} else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
				String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
				datetmp.set(field, com.getMember().getId());
			} else {
				datetmp.set((com.getDimension().getNumber()).toLowerCase(Locale.ENGLISH), com.getMember().getId());
			}
		}

		model.setNumber(getModel().getValue("number").toString());
		model.setName(getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
		model.setInputMode(getModel().getValue("inputmode").toString());
		model.setDescription(getModel().getValue("description").toString());
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());// 状态 默认保存 为 未提交
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		model.setIsContinuous("");// 暂不用，所以置空
		model.setBussnesstype(getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) getModel().getValue("entrysource"));
		// The dimension-entry ids are reset before the header is generated again.
		model.getSpreadDimensionEntries().forEach(p -> {
			p.setId(0L);
		});
		model.getCommDimensionEntries().forEach(p -> {
			p.setId(0L);
		});
		model.setMultiplecurrency("0");
		// Spread JSON and serial data are kept only in single-currency mode and when the model's
		// isNoKeepAdjustSpreadJson parameter is off.
		if (!this.isMultiCurrencySave() && !ConfigServiceHelper
				.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson")) {
			model.setData(getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		} else {
			model.setData(null);
			model.setSpreadJson(null);
		}
		cacheAdjustModel(model);
		List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);

		DynamicObject t = model.genDynamicObject();
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
		DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
		try (TXHandle tx = TX.required()) {
			try {
				// An existing header's fields that the form does not edit (extension links,
				// source, share entries and linkage source) are copied onto the new header before
				// the old one is deleted.
				if (adjust != null) {// 更新录入界面上没有的，保存一起保存进库里
					dealCheckRecordEntryList();
					t.set("iscontinuous", adjust.get("iscontinuous"));
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("sourcetype", adjust.get("sourcetype"));
					t.set("entrysource", adjust.get("entrysource"));
					t.set("allshareorg", adjust.get("allshareorg"));
					t.set("linkagelinksource", adjust.getLong("linkagelinksource"));
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(s -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", s.get("shareorg.id"));
						addNew.set("shareadjust", s.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				// The row filter limits deletion to the page's own rows. A linkage page removes
				// only sources "2", "4" and "6", and a normal page removes the source list from
				// EntrySourceEnum, so rows of the other kind survive.
				if (isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					qf.add("entrysource", "in", new String[] { "2", "4", "6" });
				} else {
					if(t.get("sourcetype") == null) { // sourcetype 已有值时不覆盖
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
				}
				// Header and rows are deleted and then saved again inside one transaction, so any
				// exception rolls back both and is raised again as a business exception.
				DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] { adjustid });
				DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
				setModifyStatus(false);
				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] { t });
				t.set("permission", getModel().getValue("permclass"));
				PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(),
						DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
				if (datalist != null && datalist.size() > 0) {
					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
				}
				removeCache("showNumber");
			} catch (final Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}

		setModifyStatus(false);
		getView().showSuccessNotification(ResManager.loadKDString("暂存成功。", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin"));

	}

	private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
		// Turns each non-empty, non-separator sheet row into a default-currency bcm_rptadjustdata
		// record without checks. It is used by temporary save.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexSeq = indexmap.get("dseq");
		int indexEntryRowType = indexmap.get("entryrowtype");
		int indexEntrySource = indexmap.get("entrysource");

		List<DynamicObject> datalist = new ArrayList<>();
		DynamicObject newDy;

		Sheet effectiveSheet = getEffectiveSheet();
		int maxRow = effectiveSheet.getMaxRowCount();
		boolean isUse;
		Cell cell = null;
		AdjustModel model = getAdjustModel();
		// Rows run from 1 to maxRow - 1; row 0 is never read.
		for (int row = 1; row < maxRow; row++) {
			if (isEmptyRow(row) || isSeparateRow(effectiveSheet, row)) {
				continue;
			}

			String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
			String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();
			// On a linkage page, rows whose sequence has no "-" are skipped, except rows with row
			// type "2" and source "4".
			if (isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null
					&& !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")) {
				if (!("2".equals(entryRowType) && "4".equals(entrySource))) {
					continue;
				}
			}
			newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
			copyDyObject(datetmp, newDy);
			isUse = true;
			List<SpreadDimensionEntry> spreadDimensionEntries = getAdjustModel().getSpreadDimensionEntries();
			for (SpreadDimensionEntry sp : spreadDimensionEntries) {
				String sign = sp.getDimension().getMemberEntityNumber();
				int col = indexmap.get(sp.getDimension().getNumber());
				cell = effectiveSheet.getCell(row, col);
				// A dimension cell containing "=" or "--" marks a separator-like row, which is
				// left out entirely.
				if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString())
						&& (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
					isUse = false;
					break;
				}
				if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
					continue;
				}
				IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
				Long memId = (Long) cell.getUserObject("membid");
				if ("bcm_userdefinedmembertree".equals(sign)) {
					newDy.set(sp.getDimension().getFieldmapped(), memId);
				} else if ("bcm_entitymembertree".equals(sign)) {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
					// Entity rows also record the merge node: the row's merge-node cell when that
					// column exists, otherwise the adjustment's merge node.
					Integer mergeNode = indexmap.get("bcm_mergenode");
					if (mergeNode != null) {
						Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
						newDy.set("merge", mergeCell.getUserObject("membid"));
					} else {
						newDy.set("merge", getAdjustModel().getMergeId());
					}
				} else {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
				}
				if ("bcm_processmembertree".equals(sign)) {
					if (StringUtils.isEmpty(model.getProcess())) {
						model.setProcess(mem.getNumber());
					} else {
						if (!model.getProcess().contains(mem.getNumber())) {
							model.setProcess(model.getProcess() + ";" + mem.getNumber());
						}
					}
				}
			}

			if (isUse) {
				Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
				// The resolved row currency id is used when present; otherwise the row's default
				// currency id.
				String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
				newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
						StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
				newDy.set("isdefaultcurrency", "1");

				// 存储原币 ，折算前数据
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
				newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
				newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
				newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());

				// 默认币别行的 金额与币别值
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
				cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
				newDy.set("dseq", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("description"));
				newDy.set("description", cell.getValue());

				cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
				// A nonzero stored id from the group cell is reused as the record id, as in
				// singleRptaAdjustData.
				Map<String, Object> adjustDataFromGroupDVal = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
				if (adjustDataFromGroupDVal != null) {
					long id = (long) adjustDataFromGroupDVal.getOrDefault("id", 0L);
					if (id != 0) {
						newDy.set("id", id);
					}
				}

				newDy.set("groupnum", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
				// Unlike singleRptaAdjustData, any non-null source value is kept as it is here.
				newDy.set("entrysource", cell.getValue() == null ? (isLinkPage() ? 4 : 3) : cell.getValue());// 数据源为空时按页面类型取默认值
				cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
				newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
				newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
				newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), adjust.getProcess(), newDy);
				AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);

				datalist.add(newDy);
			}
		}
		return datalist;
	}


	/**
	 * Empty hook called when a save stops on collected errors and after cancelling a ratify.
	 */
	public void setVisible() {
	}



    /**
     * 保存
     */

    public void actionSave(String spreadJson) {
        // Second half of a save, called with the spread JSON. It writes the header and rows with
        // the status cached by invokeSaveEvent, remaps linkage, then submits, saves the status, or
        // leaves a temporary save, and refreshes the page.
        String oldStatus = getAdjustModel().getStatus();
        IPageCache pageCache = this.getPageCache();
        DynamicObject datetmp;
        //这里如果是修改会update,取不到id值的时候会insert
        AdjustModel model = getAdjustModel();
        boolean isNewAdd = Boolean.FALSE;
        Long adjustid = null;
        // A new page gets a global id here and is logged as a new save inside the transaction.
        if (model.getId() != 0) {
            adjustid = model.getId();
        } else {
            adjustid = GlobalIdUtil.genGlobalLongId();
            isNewAdd = Boolean.TRUE;
        }
        model.setId(adjustid);
        datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);
        String opentype = (String) getFormCustomParam("opentype");
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        for (CommDimensionEntry commEntry : (List<CommDimensionEntry>) (List) model.getCommDimensionEntries()) {
            if (commEntry.getMember() == null) {
                if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("请选择%s成员", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), commEntry.getDimension().getName()));
                }

                // A missing common member stops the save through the error catcher before anything
                // is written.
                getErrorCatcher().throwError();
                return;
            }

            if (commEntry.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(commEntry.getMember().getId());
                datetmp.set("year", model.getYearId());

            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(commEntry.getMember().getId());
                datetmp.set("period", model.getPeriodId());

            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(commEntry.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(commEntry.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                model.setProcess(commEntry.getMember().getNumber());
                datetmp.set("process", commEntry.getMember().getId());
            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH), commEntry.getMember().getId());
            } else if (commEntry.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                String field = getFiledNameByNumber(model.getModelId(), commEntry.getDimension().getNumber());
                datetmp.set(field, commEntry.getMember().getId());
            } else
                datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH), commEntry.getMember().getId()); //其它维度

        }
        model.setNumber(this.getModel().getValue("number").toString());
        model.setName(this.getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(this.getModel().getValue("journaltype").toString()));
        model.setInputMode(this.getModel().getValue("inputmode").toString());
        model.setDescription(this.getModel().getValue("description").toString());
        // The target status comes from invokeSaveEvent, which may already have downgraded it to
        // TEMPSAVE.
        RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
        model.setStatus(saveStatus.status());

        // Submitting leaves the modifier untouched; every other save records the user and time.
        if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
            model.setModifierId(getUserId());
            model.setModifyTime(getCurrentSysTime());
        }
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        // An empty link-create type is saved as automatic creation, which is the type createLink
        // acts on.
        String linkcreatetype = null == getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : getValue("linkcreatetype").toString();
        model.setLinkCreateType(linkcreatetype);
        model.setBussnesstype(this.getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle((this.getModel().getValue("updatecycle").toString()));
        model.setEntrySource((String) this.getModel().getValue("entrysource"));


        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {
            datalist = getData2Save(datetmp);
        } else {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
            datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        }
        // A linkage page never stores spread JSON or data on its header.
        if (!isLinkPage()) {
            if (!isMultiCurrencySave() && !ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson")) {
                model.setData(getSpreadModelSerial());
                model.setSpreadJson(spreadJson);
            } else {
                model.setData(null);
                model.setSpreadJson(null);
            }
        }
        model.getSpreadDimensionEntries().forEach(spreadEntry -> spreadEntry.setId(0L));
        model.getCommDimensionEntries().forEach(commEntry -> commEntry.setId(0L));

        DynamicObject adjustObj = model.genDynamicObject();
        adjustObj.set("id", adjustid);
        DynamicObject adjust = null;

        // A failed load is treated like a missing header.
        try {
            adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
        } catch (Exception ex) {
        }

        // Errors collected while building the rows stop the save before the transaction. The model
        // falls back to TEMPSAVE in the cache only.
        if (getErrorCatcher().needThrow()) {

            getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
            cacheAdjustModel(getAdjustModel());
            setVisible();
            afterCollectError();
            return;
        }

        try (TXHandle tx = TX.required()) {//开启事务
            try {
                // Check-record links to rows no longer on the sheet are removed inside the same
                // transaction.
                dealCheckRecordEntryList();
                long linkagelinksourceId = 0l;
                if (adjust != null) {
                    linkagelinksourceId = adjust.getLong("linkagelinksource"); //联动关联的分录Id
                    adjustObj.set("extend", adjust.get("extend"));
                    adjustObj.set("extendfrom", adjust.get("extendfrom"));
                    adjustObj.set("entrysource", adjust.get("entrysource"));
                    adjustObj.set("allshareorg", adjust.get("allshareorg"));
                    // Source types in NOCHANGESOURCETYPESET are kept, and any other existing
                    // source type becomes manual.
                    if (AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
                        adjustObj.set("sourcetype", adjust.get("sourcetype"));
                    } else {
                        adjustObj.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = adjustObj.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach(shareItem -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", shareItem.get("shareorg.id"));
                        addNew.set("shareadjust", shareItem.get("shareadjust.id"));
                    });
                }
                adjustObj.set("templatecatalog", this.getModel().getValue("templatecatalog_id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                if (isLinkPage()) {
                    adjustObj.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    qf.add("entrysource", "in", new String[]{"2", "4", "6"});
                } else {
                    if (adjustObj.get("sourcetype") == null) {
                        adjustObj.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
                }

                DeleteServiceHelper.delete(adjustObj.getDataEntityType(), new Object[]{adjustid});//直接把主数据删了把
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
                SaveServiceHelper.save(adjustObj.getDataEntityType(), new DynamicObject[]{adjustObj});
                adjustObj.set("permission", this.getModel().getValue("permclass"));
                PermClassEntityHelper.savePermClassAndLog(adjustObj, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
                if (datalist != null && datalist.size() > 0) {
                    SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
                }
                if (isNewAdd) {
                    writeOperationLogForConsole(ResManager.loadKDString("新增保存", "AbstractRptAdjustDraftBasePlugin_64", "fi-bcm-formplugin", new Object[0]), true);
                }
                // The reset returns the source-to-linkage pair for this header. Its first key is
                // the source id and its first value the linkage id, and both are expected to be
                // present.
                Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(adjustObj,
                        EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
                long newSourceid;
                long newLinkid;
                newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
                newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
                if (isLinkPage()) {
                    // With CM017 on, a linkage page works on the linkage record. A missing linkage
                    // id means the relation changed, so the whole save is rolled back.
                    if (isCM017()) {
                        if (newLinkid == 0L) {
                            throw new KDBizException(ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。", "AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
                        }
                        model.setId(newLinkid);
                        model.setLinkagelinksourceId(newSourceid);
                        QFBuilder linkageTournalQF = new QFBuilder();
                        linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
                        linkageTournalQF.and("number", "=", "LinkageJournal");
                        // The linkage header takes the LinkageJournal audit trail when the model
                        // has one. Otherwise it takes the model's audit trail, and the model then
                        // takes the source header's audit trail.
                        DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
                        if (atDy != null) {
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            linkAdjust.set("audittrail", atDy);
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(atDy.getLong("id"));
                        } else {
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            linkAdjust.set("audittrail", model.getAudittrail());
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
                        }
                        //主键直接使用联动Id
                    } else {
                        // Without CM017 the page continues as the source adjustment, and later
                        // status writes use the source id.
                        model.setId(newSourceid);
                        model.setLinkagelinksourceId(0L);
                        if (linkagelinksourceId != 0) {
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
                            model.getSpreadDimensionEntries().clear();
                            model.loadDynaObj2Model(sourceAdjust);
                            model.getSpreadDimensionEntries().clear();
                            model.getSpreadDimensionEntries().addAll(sdes);
                        }
                        adjustid = newSourceid;
                    }
                } else { //非联动分录特殊处理
                    // A source page keeps the new linkage id. Without CM017, linkage is rebuilt
                    // now and may downgrade the status.
                    model.setId(newSourceid);
                    model.setLinkagelinksourceId(newLinkid);
                    if (!isCM017()) {
                        saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, adjustObj);
                    }
                }
                removeCache("showNumber");
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex));
            }
        }

        //保存历史
        AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(adjustObj));

        // A status other than TEMPSAVE ends with check status SUCCESS.
        RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
        Map<String, String> checkResultMap = null;
        if (RptAdjustStatusEnum.TEMPSAVE != saveStatus) {
            checkResultMap = null;
            if (checkResultMap != null) {
                if ("false".equals(checkResultMap.get("isPass"))) {
                    checkStatus = RptAdjustCheckStatusEnum.FAIL;
                    // 检查不通过
                    getView().showMessage(ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”", "AbstractRptAdjustDraftBasePlugin_67", "fi-bcm-formplugin", new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                } else if (checkResultMap.get("msg").length() > 0) {
                    checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
                    getView().showMessage(ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”", "AbstractRptAdjustDraftBasePlugin_68", "fi-bcm-formplugin", new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                } else {
                    checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
                }
            } else {
                checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
            }
        }

        if (RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus) {
            saveStatus = RptAdjustStatusEnum.SAVE;
        }
        // A submit goes through actionSubmit. A save writes SAVE and the check status to the
        // stored record, and a temporary save changes nothing more there.
        if (RptAdjustStatusEnum.COMMIT == saveStatus) {
            actionSubmit(checkStatus);
        } else {
            if (RptAdjustStatusEnum.SAVE == saveStatus) {
                model.setCheckStatus(checkStatus.getStatus());
                DynamicObject one = getRptAdjustById(adjustid);
                one.set("status", RptAdjustStatusEnum.SAVE.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[]{one});
            }
            model.setStatus(saveStatus.status());
            if (!isNewAdd) {
                writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
            }
            // The success notice appears only when the balance check and the linkage build both
            // succeeded.
            if ("true".equals(pageCache.get("isSuccess"))) {
                this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("成功。", "AbstractRptAdjustDraftBasePlugin_69", "fi-bcm-formplugin", new Object[0])));
            }
        }


        setDisplayContent(saveStatus.text());
        // close_window becomes true, which allows a close after a save started from the close
        // prompt.
        this.cacheTrueOrFalseFlag("close_window", true);
        this.cacheAdjustModel(model);
        lockAuditedSheet();
        resetMoney();
        setModifyStatus(false);
        // Errors collected during the save are raised only now, after the data has been stored and
        // the page refreshed.
        getErrorCatcher().throwError();
        // After the first save of a new record, an edit lock is requested on the adjustment id,
        // with the same entity and group that releaseMutexLock uses. The form then switches to
        // edit status.
        if (isAddNew()) {
            String number = getAdjustModel().getId() + "";
            MutexServiceHelper.request(number, "bcm_rptadjust", "adjustdata");
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        // 保存后事件执行
        doAfterSpreadEventHandle();
    }


    /**
     * 取消关联校验记录
     */
    private void dealCheckRecordEntryList() {
        // 联动分录不处理
        if (isLinkPage()) {
            return;
        }
        Set<Long> adjustDataIds = new HashSet<>(16);
        // The ids still in use are those stored in each effective row's group-number cell.
        for (Integer num : getEffectRows()) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num, createOrGetIndexMap().get("groupnum")));
            if (adjustDataInfo == null) {
                continue;
            }
            adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
        }

        // 查询出当前台账ID下的所有关联校验分录关联关系
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elimentry.id,linkid", new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("elim.id", "=", getAdjustModel().getId()) });

        List<Long> checkEntryIds = new ArrayList<>(16);
        List<Long> needDeleteMappingIds = new ArrayList<>(16);
        List<Long> allCheckEntryIds = new ArrayList<>(10);
        // A mapping whose adjustment row is gone is deleted, and its check entry becomes a reset
        // candidate. Every mapped entry is also collected to see whole check records.
        mappings.stream().forEach(e -> {
            if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
                checkEntryIds.add(e.getLong("linkid"));
                needDeleteMappingIds.add(e.getLong("id"));
            }
            allCheckEntryIds.add(e.getLong("linkid"));

        });
        if (!checkEntryIds.isEmpty()) {
            Map<Long, Boolean> checkDataMap = new HashMap<>(16);
            try (DataSet checkRecordSet = QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
                    new QFilter[] { new QFilter("entryentity.id", "in", allCheckEntryIds) }, null, -1)) {
            // A check record is reset only when every mapped entry it contains is being unlinked.
            // One entry still in use puts false, which later entries cannot turn back to true. For
            // example, entries {E1 removed, E2 kept} leave the record unchanged.
            checkRecordSet.forEachRemaining(e -> {
                if (checkEntryIds.contains(e.getLong("entryentity.id"))) {
                    checkDataMap.computeIfAbsent(e.getLong("id"), v -> true);
                } else {
                    checkDataMap.put(e.getLong("id"), false);
                }
            });
            }

            List<Long> deleteCheckIds = new ArrayList<>(10);
            checkDataMap.forEach((k, v) -> {
                if (v) {
                    deleteCheckIds.add(k);
                }
            });
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[] { new QFilter("id", "in", needDeleteMappingIds) });
            // 取消关联，删除校验分录中的关联状态
            Map<Long, String> idMap = deleteCheckIds.stream().collect(Collectors.toMap(k -> k, v -> " ", (v1, v2) -> v1));
            AdjustmentServiceHelper.updateCheckEntryState(idMap, false);

        }

    }

    private RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid, IPageCache pageCache, AdjustModel model, DynamicObject sourceData) {

        String linkCreateType = getAdjustModel().getLinkCreateType();

        // 联动创建类型为空或为保存生成时才生成联动分录
        boolean mustCondition = StringUtils.isEmpty(linkCreateType) || linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());

        if (!mustCondition) {
            // 不需要创建联动时直接返回
            return saveStatus;
        }

        QFBuilder sourceQF = new QFBuilder();

        // The existing-linkage check covers both the source id and the current linkage id,
        // restricted to the three linkage-created sources.
        sourceQF.add("adjust", "in", new Long[] { newSourceid, model.getLinkagelinksourceId() });
        // 联动创建的分录来源
        sourceQF.add("entrysource", "in", new String[] { EntrySourceEnum.MANUALLINKAGECREATE.getValue() + "", EntrySourceEnum.CHECKLINKAGECREATE.getValue() + "", EntrySourceEnum.INVLINKAGECREATE.getValue() + "" });

        if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
            // Existing linkage is rebuilt only on a status change that is not a submit, or when
            // the page has unsaved edits; otherwise the current status is returned.
            boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;

            // 状态变化或处于修改状态时才重新生成联动
            boolean isAutoCreateLink = flag || isModifyStatus();

            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }

        // Rebuilding keeps modified linkage rows (Boolean.TRUE).
        LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), getAdjustModel().getYearId(), getAdjustModel().getScenarioId(), getAdjustModel().getPeriodId(),
                Collections.singletonList(newSourceid), Boolean.TRUE);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            getView().showTipNotification(
                    ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]),
                    5000);
            // isSuccess is set to false so actionSave skips its success notice; the stored header
            // and the model go back to TEMPSAVE.
            pageCache.put("isSuccess", "false");
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            SaveServiceHelper.update(new DynamicObject[] { sourceAdjust });
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }


        return saveStatus;
    }

    protected void writeOperationLogForConsole(String operation, boolean isSuc) {
        // Logs "number [merge name] year period ,<operation><result> ". The merge node name
        // appears only in org-related processes.
        StringJoiner sj = new StringJoiner(" ");
        String modelnumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
        sj.add(getAdjustModel().getNumber());

        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            sj.add(MemberReader.findEntityMemberById(getAdjustModel().getModelId(), getAdjustModel().getMergeId()).getName());
        }
        sj.add(MemberReader.findFyMemberById(modelnumber, getAdjustModel().getYearId()).getName()).add(MemberReader.findPeriodMemberById(modelnumber, getAdjustModel().getPeriodId()).getName());
        String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        this.writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
    }

    @Override
    public String getBizEntityNumber() {
        // Entity number this page reports as its business object.
        return "bcm_adjustoffset_entry";
    }

    /**
     * 获取多币种
     */
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        // Returns null in the base class. The multi-currency branches, which iterate this list,
        // run only when isMultiCurrencySave returns true.
        return null;
    }

    /**
     * 获取多币种dataList
     */
    private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {

        // Returns null when no rows were built, so callers' size checks skip the row save;
        // otherwise it returns a copy of the list.
        List<DynamicObject> datalist = null;
        List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    /**
     * 按缓存金额重置状态栏合计
     */
    public void resetMoney() {
        // Redraws the status bar from the totals cached by recalMoneyFromCache. Those entries must
        // exist, because new BigDecimal(null) throws.
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }

    /**
     * 计算状态栏的合计
     */
    protected void calMoney() {
        // Status-bar totals are always recomputed from the sheet through recalMoneyFromCache.
        recalMoneyFromCache();
    }

    protected void recalMoneyFromCache() {
        // Every row after the header is passed, not just the cached effective rows.
        int size = getEffectiveSheet().getMaxRowCount();
        List<Integer> effectRows = IntStream.range(1, size).boxed().collect(Collectors.toList());

        // 校验平衡关系
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex((getAdjustModel().getBalancetype()));
        // UNBALANCE adjustments are checked as BALANCE here, so the totals are still computed per
        // group.
        if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
            balanceTypeEnum = BalanceTypeEnum.BALANCE;
        }
        Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(getModelId()).checkAdjustBalance(isCalcBefore(), balanceTypeEnum.getIndex(), getAdjustModel(),
                getEffectiveSheet(), effectRows);

        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        // Debit and credit are summed over every group result, then cached as text for resetMoney.
        for (AdjustBalanceCheckModel value : map.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        setReportStausBar(debtor, lender);
    }

    protected boolean isCalcBefore() {
        // false selects the base amount columns and plain total labels; a true value switches both
        // to before-conversion.
        return false;
    }

    /**
     * 设置显示内容
     */
    private void setDisplayContent(String status) {
        // A null status leaves the status bar unchanged.
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    /**
     * 处理借贷不平衡的分组
     */
    private void dealBanlanceError(int groupNumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues, boolean needSetGroupCellValue, String balanceType) {
        // Selects the sheet area spanning an unbalanced group and explains it. rc adds the gaps
        // between consecutive rows, so rows [2, 3, 6] give 3 + 2 = 5 rows starting at row 2.
        int rc = group.size();
        for (int z = 0; z < group.size(); z++) {
            if (z + 1 < group.size()) {
                int row = group.get(z);
                int nextRow = group.get(z + 1);
                if (nextRow - row > 1) {
                    rc = rc + nextRow - row - 1;
                }
            }
        }
        Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc, effectiveSheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
        // Balance type "3" gets the per-organisation message; every other type gets the grouping
        // message.
        if ("3".equals(balanceType)) {
            getView().showTipNotification(ResManager.loadKDString("选中区域数据各组织借贷不平衡，请检查各组织的借贷是否平衡，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("选中区域数据的借贷不平衡，请检查分组设置，或者重新指定分组，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
        getPageCache().put("canCloseWindow", "false");
        // When requested, the group's numbers are cleared by writing null.
        if (needSetGroupCellValue) {
            setGroupCellValue(group, groupNumIndex, effectiveSheet, cellValues, null);
        }

    }

    /**
     * 设置分组列单元格的显示值
     */
    private void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String value) {
        // Each row gets the value on the server sheet and an update entry for the client. null
        // clears the group number.
        for (Integer integer : group) {
            int row = integer;
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            groupCell.setValue(value);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, value));
        }
    }

    /**
     * 获取需要存储的单据集合数据
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp) {
        // Single-currency form, without currency list or column map.
        return getData2Save(datetmp, null, null);
    }

    /**
     * 获取需要存储的单据集合数据
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        // Builds the save records for every effective row: one record per row, or in
        // multi-currency mode one default-currency record plus one per listed currency.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else {
            if (effectRow != null && multipleCurrency != null) {
                datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
            }
        }
        Sheet effectiveSheet = getEffectiveSheet();
        String currrntOrgCurNumber = null;
        //owner 维度id
        String orgid = Long.toString(this.getAdjustModel().getMergeId());

        if (effectRow != null) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i);
                // On a linkage page only rows whose source is in the linkage list are saved.
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(this.getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    // 联动时业务数据不需要保存、及操作
                    continue;
                }
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                Pair<String, String> currPair = resloveRowCurrency(realRow, defaultCurrMap.get("number").toString());
                // The resolved currency id wins, and the row's default currency id is the
                // fallback.
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;

                // The row currency is passed as the org currency, so a listed currency equal to it
                // reads the base columns instead of suffixed ones. For example, a row in X with
                // currencies X and Y gives X from debit and credit, and Y from debit_Y and
                // credit_Y.
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()) {
                    // 本币保存
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    // 多币种保存
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid = String.valueOf(currMember.getId());
                        singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                    }
                } else {
                    // 按行币种保存
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }
            }
        }
        return datalist;

    }

    /**
     * 解析分录行选中币种
     *
     * @param row
     * @return 返回值中，p1-币种id，p2-币种number
     */
    protected Pair<String, String> resloveRowCurrency(int row) {
        // Resolves the row currency, using the row's default currency as the starting number.
        return resloveRowCurrency(row, (String) this.getDefaultCurrByRowIndex(row).get("number"));
    }

    /**
     * 解析分录行选中币种
     *
     * @param row             行号
     * @param cvtCurrencyNum  行默认币种
     * @return 返回值中，p1-币种id，p2-币种number
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
        // Turns the EC and DC placeholders into a real currency through an entity; any other
        // number is returned unchanged with its id. DC under CCADJ, EJE, CADJ, ADJ or RAdj reads
        // the entity's "cvtcurrency", and every other case reads "Currency". For example, EC on a
        // row whose entity has Currency X gives X.
        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        boolean isPc = isDc && ("CCADJ".equals(this.getAdjustModel().getProcess())
                || "EJE".equals(this.getAdjustModel().getProcess())
                || "CADJ".equals(this.getAdjustModel().getProcess())
                || "ADJ".equals(this.getAdjustModel().getProcess())
                || "RAdj".equals(this.getAdjustModel().getProcess()));
        DimMemberNode dimMemberNode = null;
        if (isEc || isDc) {
            // The inherited indexMap field is assigned here; getDefaultCurrByRowIndex reads it
            // without assigning it.
            indexMap = this.createOrGetIndexMap();
            // An org-related process takes the adjustment's merge node as the entity; otherwise
            // the row's entity cell is used.
            if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
                dimMemberNode = this.getInputMemberReader()
                        .resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), this.getAdjustModel().getMergeId());
            } else {
                dimMemberNode = this.getInputMemberReader()
                        .resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(this.getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber())).getUserObject("membid")));
            }
        }
        // When no entity resolves, the placeholder itself is looked up as a currency number.
        cvtCurrencyNum = dimMemberNode == null ? cvtCurrencyNum : (String) dimMemberNode.getProperty(isPc ? "cvtcurrency" : "Currency");
        return Pair.onePair(MemberReader.findCurrencyMemberByNum(this.getCtx().getModelNum(), cvtCurrencyNum)
                .getId().toString(), cvtCurrencyNum);
    }


    /**
     * 获取分录行默认币种，优先级为：引入维度的币种 -> 界面单元格的币种
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
        // A currency common dimension on the adjustment wins, and a missing member is looked up as
        // id 0. Otherwise the row's currency cell gives "membid", "membnumber" and "membname",
        // which are null when the cell holds no member.
        Map<String, Object> member = new HashMap<>(16);

        // 优先以引入维度的币种进行设置
        Optional<CommDimensionEntry> curOp = this.getAdjustModel().getCommDimensionEntries().stream().filter(entry -> "Currency".equals(entry.getDimension().getNumber())).findFirst();
        if (curOp.isPresent()) {
            Member member1 = curOp.get().getMember();
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(this.getCurModelNumber(), member1 == null ? 0L : member1.getId());
            member.put("id", curNode.getId());
            member.put("number", curNode.getNumber());
            member.put("name", curNode.getName());
        } else {
            // 以界面选择单元格默认币种为准进行设置。
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = this.getEffectiveSheet().getCell(row, currIndex);
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        }
        return member;
    }

    /**
     * 界面是否已配置币种维度
     */
    protected boolean  isCurrInSpread(){
        // Also refreshes the inherited indexMap field that getDefaultCurrByRowIndex uses.
        this.indexMap = this.createOrGetIndexMap();
        return  indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }



	private void actionViewSourcePage() {

		// Opens or activates the source page of this linkage, or of this adjustment itself when
		// there is no link.
		long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();

		AdjustModel soruceAdjust = new AdjustModel();
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		// The tab id uses the source id and "source", so repeated clicks reuse one tab.
		String pageId = getView().getPageId().split("-")[0] + "-"
				+ (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
		// 如果子页签已被打开，则显示
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			// 如果没有打开则重新组织参数，在子页签中打开
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(
					linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId,
					EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
			soruceAdjust.loadDynaObj2Model(dy);
			// The open type follows the source's process, as the list page maps it.
			String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());

			long modelId = getModelId();
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.setStatus(OperationStatus.EDIT);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCustomParam("KEY_MODEL_ID", modelId);
			param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
			param.setCustomParam("isLinkPage", false);
			param.setCustomParam("opentype", opentype);
			param.setCustomParam("model", modelId);
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("process", soruceAdjust.getProcess());
			param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
			param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
			param.setFormId("bcm_adjustoffset_entry");
			// The source page receives its highest group index, so new groups there continue after
			// it.
			int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId);
			param.setCustomParam("maxgroup", maxgroup);
			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));

			if(parentView == null) {
				this.getView().showForm(param);
			}else {
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}
	}


	private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType){
		// Checks balance before a save. An empty row list throws. When the rows are not balanced
		// the method shows the reasons and returns false.
		if(effectRow.size() < 1)
		{
			throw new KDBizException(ResManager.loadKDString("无组织成员，不能保存或暂存。", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
		}

		BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balanceType));
		AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
		Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap =
				adjustBalanceCheckService.checkAdjustBalance(isMultiCurrencySave(), getAdjustModel(),this.getEffectiveSheet(), effectRow);


		//G0组存在数据且不平衡，则自动增加组别号
		if (enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
			//如果不平衡，则自动增加分组号
			String maxGroupNum = "G" + getMaxGroupNum();
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			//修改原先的分组号
			setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(), this.createOrGetIndexMap().get("groupnum"),
					this.getEffectiveSheet(), cellValues, maxGroupNum);
			this.cacheSpreadModel();
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
			calMoney();
			//若调整了 则当前窗口不允许关闭
			this.getPageCache().put("canCloseWindow", "false");
		}

		List<String> nonBalanceDataWithInfo = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex, adjustBalanceCheckModelMap);

		if (!nonBalanceDataWithInfo.isEmpty()) {
			getView().showTipNotification(String.join("\n",nonBalanceDataWithInfo));
		}

		return nonBalanceDataWithInfo.isEmpty();
	}

	protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
		// Shows status, debit total, credit total and difference; users with no data permission
		// see "***" instead of amounts.
		StatusBarModel statusBarModel = new StatusBarModel();
		String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
		statusBarModel.setStatus(reportStatus);
		StringBuilder info = new StringBuilder();
		// The format groups thousands and drops trailing zeros, so 1234567.50 shows as
		// "1,234,567.5".
		DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
		int dataPerm = getDataPerm();
		if (isCalcBefore() == false) {
			info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");
		} else {
			info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");
		}

		info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
		info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total.subtract(credit_total)));
		statusBarModel.setCellNameStr(info.toString());
		// The raw totals and the difference (debit minus credit) are also cached as text.
		this.getPageCache().put("debit_total", String.valueOf(debit_total));
		this.getPageCache().put("credit_total", String.valueOf(credit_total));
		this.getPageCache().put("debit_credit_sub", String.valueOf((debit_total.subtract(credit_total))));
		invokeSetDisplayContentMethod(statusBarModel);

	}

	protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
		// Single point where status-bar content reaches the client.
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
	}

	private void changeJournalType(String itemKey) {
		// Changes the stored journal type and swaps the toolbar: the two conversion buttons hide
		// and the back-to-normal button shows, or the reverse. getRptAdjustById throws when the
		// adjustment is not saved.
		AdjustModel adjustModel = getAdjustModel();
		DynamicObject rptAadjust=getRptAdjustById(adjustModel.getId());
		String toJournalType="";
		switch (itemKey) {
			case "btn_normal_to_period":
				toJournalType = JournalTypeEnum.PERIOD.getKey();
				getView().setVisible(Boolean.FALSE, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(Boolean.TRUE, "btn_continue_to_normal");
				break;
			case "btn_normal_to_year":
				toJournalType = JournalTypeEnum.YEAR.getKey();
				getView().setVisible(Boolean.FALSE, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(Boolean.TRUE, "btn_continue_to_normal");
				break;
			case "btn_continue_to_normal":
				toJournalType = JournalTypeEnum.NORMAL.getKey();
				getView().setVisible(Boolean.TRUE, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(Boolean.FALSE, "btn_continue_to_normal");
				break;
			default:
				break;
		}

		// An unknown key leaves toJournalType empty, so nothing is saved.
		if(rptAadjust!=null&& !"".equals(toJournalType)) {
			rptAadjust.set("journaltype", toJournalType);
			rptAadjust.set("modifier", Long.valueOf(this.getUserId()));
			rptAadjust.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[] {rptAadjust} );
			getModel().setValue("journaltype", toJournalType);
			adjustModel.setJournaltype(Integer.parseInt(toJournalType));
			cacheAdjustModel(adjust);
			getView().showSuccessNotification(ResManager.loadKDString("变更成功","AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));

		}
	}

	protected boolean isMultiCurrencySave() {
		// Base pages save in a single currency.
		return false;
	}


	protected Map<String, Integer> getMuitlCurrencyIndexMap() {
		// Maps each non-dimension header sign (those not starting "bcm_" and not in NOT_DIMENSION,
		// such as per-currency rate or amount signs) to its column. It is built once per page and
		// then read from the cache.
		Map<String, Integer> muitlCurrencyIndexMap = null;
		if (getPageCache().get("otherCurrencyMap") != null)
			muitlCurrencyIndexMap = (Map) ObjectSerialUtil.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
		if (muitlCurrencyIndexMap == null) {
			muitlCurrencyIndexMap = new HashMap(16);
			Sheet effectiveSheet = this.getEffectiveSheet();
			for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
				Cell cell = this.getHeader(i);
				if (cell != null) {
					String sign = (String) cell.getUserObject("entitysign");
					if (StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_") && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
						muitlCurrencyIndexMap.put(sign, i);
					}
				}
			}
			getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
		}
		return muitlCurrencyIndexMap;
	}

	protected void setTitle() {

		// The input currency is shown as its name, or as the "none" text when the lookup finds
		// nothing.
		IDNumberTreeNode cvtBeforeNode = BcmThreadCache.findNodeById(this.getCtx().getModelNum(),
				"Currency", getAdjustModel().getCvtBeforeCurrencyId());

		String yes = ResManager.loadKDString("是", "AbstractRptAdjustDraftBasePlugin_109", "fi-bcm-formplugin",
				new Object[0]);
		String no = ResManager.loadKDString("否", "AbstractRptAdjustDraftBasePlugin_110", "fi-bcm-formplugin",
				new Object[0]);
		String non = ResManager.loadKDString("无", "AbstractRptAdjustDraftBasePlugin_103", "fi-bcm-formplugin",
				new Object[0]);

		Label title = this.<Label>getControl("title");
		// Four parts joined by " ； ": name, multi-currency yes or no, input currency, and business
		// type, which is empty when the type is unknown.
		title.setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0])
						.concat(getAdjustModel().getName()))
				.add(ResManager.loadKDString("分录多币别|", "AbstractRptAdjustDraftBasePlugin_112", "fi-bcm-formplugin",
						new Object[0])
						.concat("1".equals(getAdjustModel().getMultiplecurrency()) ? yes : no))
				.add(ResManager.loadKDString("输入币|", "AbstractRptAdjustDraftBasePlugin_111", "fi-bcm-formplugin",
						new Object[0])
						.concat(cvtBeforeNode == IDNumberTreeNode.NotFoundTreeNode ? non : cvtBeforeNode.getName()))
				.add(ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
						.concat(AdjustBusinessTypeUtil.getBizType(this.getModelId())
								.getOrDefault(getAdjustModel().getBussnesstype(), "")))
				.toString());

	}

	protected void setCommonTitle() {
		// Scenario, year and period numbers of the adjustment, joined by " ； " into the second
		// title label.
		Label title = this.<Label>getControl("title2");
		title.setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("情景|", "AbstractRptAdjustDraftBasePlugin_107", "fi-bcm-formplugin", new Object[0])
						.concat(MemberReader
								.findScenaMemberById(getAdjustModel().getModelId(), getAdjustModel().getScenarioId())
								.getNumber()))
				.add(ResManager.loadKDString("财年|", "AbstractRptAdjustDraftBasePlugin_113", "fi-bcm-formplugin", new Object[0])
						.concat(MemberReader
								.findFyMemberById(getAdjustModel().getModelId(), getAdjustModel().getYearId()).getNumber()))
				.add(ResManager.loadKDString("期间|", "AbstractRptAdjustDraftBasePlugin_114", "fi-bcm-formplugin", new Object[0])
						.concat(MemberReader.findPeriodMemberById(getAdjustModel().getModelId(),
								getAdjustModel().getPeriodId()).getNumber()))
				.toString());
	}
}
