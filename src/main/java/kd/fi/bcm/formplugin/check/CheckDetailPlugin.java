/*
 * Renders a detail reconciliation report for the record ids passed in the "id" custom parameter
 * into a spreadsheet control, and runs the toolbar, shortcut, context-menu and hyperlink actions
 * on it. refreshSpread clears the sheet, has CheckHelper build the header, then writes each
 * record's entry rows in groups, a subtotal row per record and one grand total row, and finally
 * applies styles and cell locks. Most spreadsheet calls are queued on a batched SpreadEasyInvoker
 * and sent together by startToInvoke. While writing, cells receive user objects (billId, money,
 * littleSum, dimcombine, checkRecordId, checkRecord_id and checkRecord_number). Later handlers
 * read them back from getEffectiveSheet to save remarks, run link queries, open adjustments,
 * process differences, unaudit or send notices.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.lang3.StringUtils;

/**
 * The names registered as shortcut targets, context-menu items and the hyperlink action
 * (showCheckContext, showVersionView, lookBackgroundConfig, linkReport, linkDataTrace,
 * openDataEntry) match public no-argument methods of this class.
 */
public class CheckDetailPlugin extends AbstractTemplateBasePlugin implements DynamicPage {
	
	/**
	 * Control key of the spreadsheet; every client call in this class passes it.
	 */
	private static final String spreadKey = "report";
	/**
	 * The blank sheet starts with this many rows and 40 columns; appendRows grows it when the
	 * report needs more.
	 */
	private static final int initRowCount = 100;

	/**
	 * Custom-parameter keys read in checkAllInOneStatus; the model and scenario keys there are
	 * written as literals instead.
	 */
	private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
	private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";

	/**
	 * Columns that get a summed value on subtotal and total rows. Keys are compared after the
	 * "my_" or "op_" prefix is stripped, so my_entrydebit and op_entrydebit are each summed in
	 * their own column. entryocmoney is absent, so it stores "money" but is never summed.
	 */
	private static final Set<String> sumCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval");
	/**
	 * Columns that receive the number format in formatValue. The match there uses the raw
	 * configured key, which is why the prefixed variants are listed one by one.
	 */
	private static final Set<String> twoPointCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval", "my_entryecmoney", "my_entrycvtmoney", "my_entrydebit", "my_entrycredit", "my_entryelimmoney", "my_entrydebelimval", "my_entrycreelimval",
			"op_entryecmoney", "op_entrycvtmoney", "op_entrydebit", "op_entrycredit", "op_entryelimmoney", "op_entrydebelimval", "op_entrycreelimval", "cvtdifmoney", "entryocmoney", "my_entryocmoney", "op_entryocmoney", "ocdiffmoney");
	/**
	 * Columns styled as numbers by setAlignStyle; the match uses the key after the prefix is
	 * stripped.
	 */
	private static final Set<String> numberCols = Sets.newHashSet("entryocmoney", "entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval","cvtdifmoney","ocdiffmoney");
	/**
	 * Two shadings for entry groups, chosen by group index modulo 2 so neighbouring groups of one
	 * record alternate.
	 */
	private static final List<Map<String, Object>> GROUP_STYLE = Lists.newArrayList(CheckHelper.getColorStyleMap("4"), CheckHelper.getColorStyleMap("5"));
	private static final Map<String, Object> SUBTOTAL_STYLE = CheckHelper.getColorStyleMap("3");
	private static final Map<String, Object> TOTAL_STYLE = CheckHelper.getColorStyleMap("6");

	/**
	 * Sort order of each per-page record query. Ids are paged before querying, so this order holds
	 * within each page of PAGE_SIZE records, not across pages.
	 */
	public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";

	/**
	 * Maximum number of record ids per detail query in buildDetailReport.
	 */
	private static final int PAGE_SIZE = 1000;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The "model" parameter is cast to Long and unboxed, so it must be present; a missing
		// value throws before anything is drawn.
		long modelId = (Long)getView().getFormShowParameter().getCustomParam("model");
		getPageCache().put("KEY_MODEL_ID", modelId + "");
		// The scale is read once when the form is created and reused by every later refresh
		// through getUserDefineScale.
		getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
		refreshSpread();
		registSpreadShortcutKey();
	}

	@Override
	public String getSpreadKey() {
		return spreadKey;
	}
	
	/**
	 * Clears the sheet before each rebuild, so a refresh after unaudit or a layout change starts
	 * from an empty grid. With no ids the sheet stays blank and no model is cached.
	 */
	private void refreshSpread() {
		Sheet sheet = getEffectiveSheet();
		SearchHelper.clearSheet(sheet, spreadKey, getClientViewProxy());
		List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		buildSpreadAndData(sheet, ids);
		// Runs after the build, once the cells hold the user objects that later handlers read.
		cacheSpreadModel();
		// 创建明细报告，则锁定隐藏反确认按钮，处理差异按钮
		String createType = (String) getView().getFormShowParameter().getCustomParam("createtype");
		// The buttons are only ever hidden here, never shown again, so a refresh keeps them
		// hidden.
		if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
			getView().setVisible(false, "btn_diffprocess", "btn_unaudit");
		}
	}

	@Override
	public void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showCheckContext", "F7", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showVersionView", "F9", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "lookBackgroundConfig", "C", true, true, true);
	}

	public void showVersionView() {
		// 展示版本控制视图
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_version_view");
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}

	public void showCheckContext() {
		// 查看内容
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_checkcontext_view");
		// Passes the serialized check parameter string on unchanged.
		param.setCustomParam("checkParam", getFormCustomParam("checkParam"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}

	public void lookBackgroundConfig() {
		// 查看后台配置
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId("bcm_configsetting");
		param.setShowTitle(true);
		// The list form receives isBackParam as the string "true".
		param.setCustomParam("isBackParam", "true");
		param.setCaption(ResManager.loadKDString("后台参数设置列表", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin"));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(param);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Without this listener itemClick would not receive the toolbar buttons.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initSpreadListener();
	}

	/**
	 * After any cell value changes, scans the whole sheet for cells with the same billId as the
	 * edited cell. The flag is always written on the edited cell, never on the matching cell e.
	 * Because the edited cell matches itself, any edited cell that has a billId gets flagged. Only
	 * mark cells carry billId, so this marks remark edits for saveData.
	 */
	private void initSpreadListener() {
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
			Cell cell = (Cell)event.getSource();
			Sheet sheet = getEffectiveSheet();
			sheet.iteratorRangeCells(0, sheet.getMaxRowCount(), 0, sheet.getMaxColumnCount(), e -> {
				if (null != cell.getUserObject().get("billId") && null != e.getUserObject().get("billId") && cell.getUserObject().get("billId").equals(e.getUserObject().get("billId"))) {
					cell.setUserObject("UPDATE_VALUE", true);
				}
			});
		});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The parent handler runs first, then the key is dispatched; keys not listed here do
		// nothing in this class.
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "btn_save" :
				String bizAppId = getBizAppId();
				// The BGMD application id is swapped for the EB one before the permission check.
				if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
					bizAppId = ApplicationTypeEnum.EB.appnum;
				}
				// Reports opened with the CHECK_CREATE create type are checked against a different
				// permission item than the others before the save runs.
				if (ObjectUtils.equals(getFormCustomParam("createtype"), CheckCreateTypeEnum.CHECK_CREATE.getValue())) {
					super.doCheckPermission("bcm_checkmainpage", "4730fc9f000008ae", getModelId(), bizAppId);
				} else {
					super.doCheckPermission("bcm_checkmainpage", "1I6PHKCS9/D7", getModelId(), bizAppId);
				}
				saveData();
				break;
			case "btn_diffprocess" :
				actionDiffProcess();
				break;
			case "btn_refresh" :
				refreshSpread();
				break;
			case "btn_unaudit" :
				actionUnAudit();
				break;
			case "btn_linkquery" :
				linkReport();
				break;
			case "btn_linktrace" :
				linkDataTrace();
				break;
			case "btn_export" :
				actionExport();
				break;
			case "btn_smartnotice" :
				actionSmartNotice();
				break;
			case "btn_layout":
				// Opens the layout form modally. The callback id equals the form id, which
				// closedCallBack matches to decide whether to rebuild.
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bcm_checktmpllayoutfrom");
				showParameter.setCustomParam("KEY_MODEL_ID",getModelId());
				showParameter.setCustomParam("PAGE_FROM","bcm_checkdetail");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				CloseCallBack closeCallBack = new CloseCallBack(this,"bcm_checktmpllayoutfrom");
				showParameter.setCloseCallBack(closeCallBack);
				getView().showForm(showParameter);
				break;
		}
	}

	/**
	 * Acts on the distinct record ids under the current selection. An empty selection, including
	 * one with only header or total cells, shows an error instead.
	 */
	private void actionSmartNotice() {
		Set<Pair<Long, String>> selectedInfo = getCurrentPageSelect();
		if (selectedInfo.size() > 0) {
			long modelId = (Long)getView().getFormShowParameter().getCustomParam("model");
			List<Long> idList = selectedInfo.stream().map(e -> e.p1).collect(Collectors.toList());
			// The model id comes from the form parameter, not the page cache.
			CheckHelper.openCheckSmartNoticePage(modelId, idList, getView(), this);
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请先选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin"));
		}
	}

	@Override
	public String getBizAppId() {
		String appId = "";
		AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
		if (null != appInfo) {
			appId = appInfo.getId();
		}
		return appId;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId){
			case "bcm_checktmpllayoutfrom":
				if(returnData!=null){
					refreshSpread();
					getView().showSuccessNotification(ResManager.loadKDString("设置成功。","CheckDetailPlugin_41","fi-bcm-formplugin"));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Collects the record id and number of every record touched by the selection.
	 * setCellRecordInfo tags every column of a record's rows, including its subtotal row, so any
	 * such cell selects the whole record. Header and grand total cells carry no tags and are
	 * skipped.
	 */
	private Set<Pair<Long,String>> getCurrentPageSelect()  {

		Set<Pair<Long,String>> selectedInfo = new HashSet<>(16);
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Integer>> selections = getSpreadSelector().getSelections();

		if(CollectionUtils.isEmpty(selections)){
			// 没有多选区域，按选择器的起止行列处理
			for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
				for (int col = getSpreadSelector().getStartCol(); col <= getSpreadSelector().getEndCol(); col++) {
					// Negative indexes are skipped rather than passed to getCell.
					if(col < 0 || row < 0){
						continue;
					}
					Cell cell = sheet.getCell(row, col);
					if (cell.getUserObject("checkRecord_id") == null || cell.getUserObject("checkRecord_number")==null) {
						// 排除没有对账记录信息的单元格
						continue;
					}
					Pair<Long,String> pair = Pair.onePair((Long)cell.getUserObject("checkRecord_id"),  (String)cell.getUserObject("checkRecord_number"));
					selectedInfo.add(pair);
				}
			}
		}else{
			// 按各个选择区域处理
			for(Map<String,Integer> selection : selections){
				// Here the end is exclusive: row 3 with rowCount 2 visits rows 3 and 4, the same
				// cells as the inclusive path above.
				for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); row++) {
					for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount") ; col++) {
						if(col < 0 || row < 0){
							continue;
						}
						Cell cell = sheet.getCell(row, col);
						if (cell.getUserObject("checkRecord_id") == null ) {
							// 排除没有对账记录信息的单元格
							continue;
						}
						if (cell.getUserObject("checkRecord_number") == null ) {
							// 排除没有对账记录信息的单元格
							continue;
						}
						Pair<Long,String> pair = Pair.onePair((Long)cell.getUserObject("checkRecord_id"),(String)cell.getUserObject("checkRecord_number"));
						selectedInfo.add(pair);
					}
				}
			}
		}
		return selectedInfo;
	}

	/**
	 * Gathers every cell flagged by the update listener, keyed by the record id stored as billId.
	 * If several flagged cells share an id, the last one visited wins. The flag is removed as it
	 * is read, so a second save without edits changes nothing. Even when nothing was flagged, the
	 * load and save still run and the success message and log are still written.
	 */
	private void saveData() {
		Set<Long> billIds = new HashSet<>(10);
		Map<Long, String> updateMap = new HashMap<>(10);
		Sheet effectiveSheet = getEffectiveSheet();
		effectiveSheet.iteratorRangeCells(0, effectiveSheet.getMaxRowCount(), 0, effectiveSheet.getMaxColumnCount(), e -> {
			if (null != e.getUserObject().get("billId") && e.getUserObject("UPDATE_VALUE") != null) {
				// billId was stored as a String when the report was built, so it is parsed back to
				// Long here.
				Long billId = Long.valueOf(e.getUserObject().get("billId").toString());
				billIds.add(billId);
				// An emptied cell is saved as an empty remark, not as null.
				updateMap.put(billId, null == e.getValue() ? "" : e.getValue().toString());
				e.removeUserObject("UPDATE_VALUE");
			}
		});
		DynamicObject[] billList = BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType("bcm_checkrecord"));
		Arrays.stream(billList).forEach(billRecord -> {
			// containsKey only matches when the loaded id value is a Long equal to the parsed key.
			if (updateMap.containsKey(billRecord.get("id"))) {
				billRecord.set("mark", updateMap.get(billRecord.get("id")));
				// The request context holds the user id as a string, so it is parsed to long for
				// the modifier field.
				billRecord.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
				billRecord.set("modifytime", TimeServiceHelper.now());
			}
		});
		SaveServiceHelper.save(billList);
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckDetailPlugin_1", "fi-bcm-formplugin"));
		writeLog(OpItemEnum.SAVE.getName(), ResManager.loadKDString("保存对账报告备注成功", "CheckDetailPlugin_37", "fi-bcm-formplugin"));
	}
	
	public void linkReport() {
		// Mode 1 opens the report that matches the cell's dimension combination.
		linkQuery(1);
	}

	public void linkDataTrace() {
		// Mode 2 opens the multidimensional data trace for the cell.
		linkQuery(2);
	}

	/**
	 *
	 * @param type 跳转模式 1跳转报表 2数据多维追溯
	 */
	public void linkQuery(int type) {
		// Works on the top-left cell of the selection. That cell must carry a dimcombine user
		// object, which buildDetailReport sets only on entrycvtmoney, entryecmoney and
		// entryocmoney cells with an entry. Each dimension must resolve to exactly one member; its
		// number goes into param under the dimension key. For example, an entity set holding (101,
		// "E01") gives param[ENTITY_DIM] = "E01" and param[ENTITY_DIM + "Id"] = "101". Any
		// dimension with two or more members stops the query with a tip.
		super.checkPerm("btn_linkquery", getView().getEntityId());
		SpreadSelector selector = getSpreadSelector();
		int rowNumber = selector.getStartRow();
		int colNumber = selector.getStartCol();
		Sheet sheet = getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		UserObject userObject = cell.getUserObject();
		if (userObject == null || !userObject.containsKey("dimcombine")) {
			String message = ResManager.loadKDString("当前单元格不能进行数据追溯。", "CheckDetailPlugin_31", "fi-bcm-formplugin");
			linkQueryLog(message,Boolean.FALSE);
			getView().showTipNotification(message);
			return;
		}
		Map<String, Set<Pair<Long, String>>> dimcombine = (Map<String, Set<Pair<Long, String>>>) userObject.get("dimcombine");
		Map<String, String> param = new HashMap<>(dimcombine.size());
		for (Map.Entry<String, Set<Pair<Long, String>>> kv : dimcombine.entrySet()) {
			// The joined member numbers are used in the tip message when a dimension has more than
			// one member.
			String value = kv.getValue().stream().map(item -> item.p2).collect(Collectors.joining(","));
			if (kv.getValue().size() > 1) {
				String message = String.format(ResManager.loadKDString("当前单元格的维度：%1$s，存在有多个值：%2$s，不能进行数据追溯。", "CheckDetailPlugin_32", "fi-bcm-formplugin"), kv.getKey(), value);
				// The failure log receives the param map built so far, which holds only the
				// dimensions processed before this one.
				linkQueryLog(param, Boolean.FALSE);
				getView().showTipNotification(message);
				return;
			}
			param.put(kv.getKey(), value);
			if (PresetConstant.ENTITY_DIM.equals(kv.getKey())) {
				param.put(kv.getKey() + "Id", kv.getValue().stream().map(item -> item.p1.toString()).collect(Collectors.joining(",")));
			}
		}
		if(type == 1){
			// The report lookup receives only member numbers, so the extra entity id key is
			// removed first.
			param.remove(PresetConstant.ENTITY_DIM + "Id");
			Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(getModelId(), param, null);
			// A null link parameter means no report template matches the combination.
			if(linkParam == null){
				linkQueryLog(param, Boolean.FALSE);
				getView().showTipNotification(ResManager.loadKDString("当前单元格找不到有对应维度组合的报表模板，不能进行数据追溯。", "CheckDetailPlugin_33", "fi-bcm-formplugin"));
				return ;
			}else{
				linkQueryLog(param, Boolean.TRUE);
				FormulaLinkShowForm formulaLinkShowForm = new FormulaLinkShowForm(getView(), linkParam, true);
				formulaLinkShowForm.showForm();
			}
		}else{
			// Uses the "money" user object, which is stored only on money cells that have an
			// entry; otherwise the trace receives 0.
			BigDecimal cellValue = BigDecimal.ZERO;
			if (userObject.containsKey("money")) {
				cellValue = (BigDecimal) userObject.get("money");
			}
			param.put("cellValue", cellValue.toString());
			// Year, period and scenario come from the serialized check parameter; the first
			// element of each pair is passed.
			CheckParam checkparam = (CheckParam) this.deSerializedBytes((String) getFormCustomParam("checkParam"));
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCustomParam("model", getModelId());
			showParameter.setCustomParam("year", checkparam.getYear().p1);
			showParameter.setCustomParam("period", checkparam.getPeriod().p1);
			showParameter.setCustomParam("scenario", checkparam.getScene().p1);

			Long cslschemeId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("cslschemeId"));
			showParameter.setCustomParam("schemeId", cslschemeId);

			Map<String, Long> orgNumberIdMap = new HashMap<>(16);
			// The trace needs an entity member, so a combination without the entity dimension is
			// rejected.
			if (param.get(PresetConstant.ENTITY_DIM) == null) {
				String message =ResManager.loadKDString("当前单元格不能进行数据追溯。", "CheckDetailPlugin_31", "fi-bcm-formplugin");
				linkQueryLog(message, Boolean.FALSE);
				getView().showTipNotification(message);
				return;
			}
			// Maps the entity number to its id, taken from the extra key added while building
			// param.
			orgNumberIdMap.put(param.get(PresetConstant.ENTITY_DIM), LongUtil.toLong(param.get(PresetConstant.ENTITY_DIM + "Id")));
			showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
			List<Map<String, String>> selectDimCell = new ArrayList<>(16);
			// The id key is removed before param is handed over as the selected cell's dimensions,
			// leaving only dimension-to-number entries.
			param.remove(PresetConstant.ENTITY_DIM + "Id");
			selectDimCell.add(param);
			showParameter.setCustomParam("selectDimCell", selectDimCell);
			showParameter.setCustomParam("commonMemberList", new HashMap<String, List<Long>>());
			showParameter.setCaption(ResManager.loadKDString("对账报告：数据追溯", "CheckDetailPlugin_40", "fi-bcm-formplugin"));
			showParameter.setFormId("bcm_datatrace");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
			linkQueryLog(selectDimCell, Boolean.TRUE);
		}
	}

	/**
	 * 联查操作日志记录（含成功失败操作）
	 *
	 * @param param 要拼接的参数
	 * @param isSuccess 联查请求是否成功
	 */
	private void linkQueryLog(Object param,boolean isSuccess) {
		String desc = isSuccess ? ResManager.loadKDString("%s联查成功","CheckDetailPlugin_35","fi-bcm-formplugin")
				: ResManager.loadKDString("%s联查失败","CheckDetailPlugin_36","fi-bcm-formplugin");
		writeLog(ResManager.loadKDString("联查", "CheckDetailPlugin_30", "fi-bcm-formplugin"), String.format(desc,param));
	}

	/**
	 * The invoker runs in batch mode, so the menu items, header, widths, data, spans, freeze and
	 * styles are queued and sent together by the final startToInvoke. The blank JSON, toolbar
	 * close, cell locks and row appends go through SpreadClientInvoker or SearchHelper directly
	 * instead. The column configuration depends on the model and the create type. buildTableHead
	 * returns the map from column key to column index that every later step relies on.
	 */
	private void buildSpreadAndData(Sheet sheet, List<Long> ids) {
		SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
		spreadEasyInvoker.setBatch(true);
		spreadEasyInvoker.addContextMenuItem("linkReport", ResManager.loadKDString("联查报表数据", "CheckDetailPlugin_38", "fi-bcm-formplugin"), new String[]{"viewport"});
		spreadEasyInvoker.addContextMenuItem("linkDataTrace", ResManager.loadKDString("联查多维数据", "CheckDetailPlugin_39", "fi-bcm-formplugin"), new String[]{"viewport"});
		String json = AdjustModelUtil.getEmptyJson(initRowCount, 40);
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), spreadKey, json);
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);

		long modelId = (Long)getView().getFormShowParameter().getCustomParam("model");
		String createType = (String) getView().getFormShowParameter().getCustomParam("createtype");
		Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType);
		// 构造表头
		Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(modelId, sheet, indexSignConfig, spreadEasyInvoker);

		setColumnWidth(signIndexConfig, 100, spreadEasyInvoker);
		buildDetailReport(sheet, ids, signIndexConfig, spreadEasyInvoker);
		// 冻结表头
		spreadEasyInvoker.setFrozenSheet(2, 0, 0, 0, "gray", 0);

		// Locks the whole sheet and then unlocks only the mark column from row 2 down, so remarks
		// are the only editable cells.
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, 0, 0, sheet.getMaxRowCount() + 1, sheet.getMaxColumnCount());
		if (signIndexConfig.get("mark") != null) {
			SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, false, 2, signIndexConfig.get("mark"), sheet.getMaxRowCount() - 1, 1);
		}
		formatValue(sheet, signIndexConfig, spreadEasyInvoker);
		spreadEasyInvoker.startToInvoke();
	}

	/**
	 * Appends only the shortfall: with 100 rows and 153 needed, it inserts 53 rows at currentRow;
	 * it does nothing when the sheet is already large enough.
	 */
	private void appendRows(Sheet sheet, int needtotalrows, int currentRow) {
		if (needtotalrows > sheet.getMaxRowCount()) {
			SpreadClientInvoker.appendRows(getClientViewProxy(), spreadKey, currentRow, needtotalrows - sheet.getMaxRowCount());
		}
	}

	// 设置金额列格式，默认两位小数
	private void formatValue(Sheet sheet, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
		// Matches raw configured keys against twoPointCol, so prefixed columns are found too.
		Set<Integer> cols = signIndexConfig.entrySet().stream().filter(e -> twoPointCol.contains(e.getKey())).map(e -> e.getValue()).collect(Collectors.toSet());
		if (cols.size() > 0) {
			Integer scale = getUserDefineScale();
			if (scale == null) {
				//取默认值
				scale = 2;
			}
			Map<String, Object> styleMap = new HashMap<>(16);
			// Builds the number pattern from the scale: scale 3 gives "#,##0.000", while scale 0
			// gives "#,##0" with no decimal point.
			StringBuilder sb = new StringBuilder("#,##0");
			if (scale > 0) {
				sb.append(".");
			}
			for (Integer i = 0; i < scale; i = i + 1) {
				sb.append("0");
			}
			styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
			List<Map<String, Object>> rangeList = new ArrayList<>(16);
			// Each formatted column is styled from row 2 for as many rows as the sheet currently
			// reports.
			cols.forEach(colIndex -> addToRangMap(rangeList, 2, colIndex, sheet.getMaxRowCount(), 1));
			spreadEasyInvoker.setStyle(rangeList, styleMap);
		}
	}
	
	// 设置列宽
	private void setColumnWidth(Map<String, Integer> signIndexConfig, int width, SpreadEasyInvoker spreadEasyInvoker) {
		// Every configured column gets the same width.
		for (Integer col : signIndexConfig.values()) {
			spreadEasyInvoker.setColumnsWidth(col, width);
		}
	}

	/**
	 * 明细行借贷方金额是否均为0
	 */
	private boolean isDiffitem(DynamicObject entry) {
		BigDecimal debit = entry.getBigDecimal("entrydebit");
		BigDecimal credit = entry.getBigDecimal("entrycredit");
		return BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0;
	}
	
	/**
	 * 构造明细报告数据
	 */
	private void buildDetailReport(Sheet sheet, List<Long> idList, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
		List<Integer> littleSumRowIndex = new ArrayList<>(16);
		// Record-level columns that are spanned across all rows of one record.
		List<String> needMergeColumn = Lists.newArrayList("adjustnumber", "status", "isautoelim", "modifier", "modifytime", "mark");
		// Group-level columns that are spanned across the rows of one entry group.
		List<String> gourpNeedMergeColumn = Lists.newArrayList("cvtdifmoney", "difftype", "diffmode", "ocdiffmoney");

		// Template settings for all requested ids in one query, passed to packageRowData.
		// Collectors.toMap throws if the query returns the same id twice.
		Map<Long, DynamicObject> tmplMap = QueryServiceHelper.query("bcm_checkrecord", "id,checktmpl.checkconfig,checktmpl.issingledc", new QFilter[] {new QFilter("id", "in", idList)}).stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
		// The model's currency member numbered "OC", used as the currency in link data for
		// entryocmoney cells.
		IDNumberTreeNode ocNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(getModelId()), "OC");
		// The model's non-system dimensions in dseq order, passed on for building row data.
		DynamicObjectCollection userDefineDims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension", new QFBuilder().add("model", "=", getModelId()).add("issysdimension", "=", false).toArray(), "dseq");
		List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(16);

		// Data starts at row 2, below the header rows; allRow accumulates the total rows needed.
		int row = 2;
		int allRow = row;
		// One range list per group shading; ranges go to list groupIndex % 2.
		List<List<Map<String, Object>>> groupRangeList = Lists.newArrayList(new ArrayList<Map<String, Object>>(16), new ArrayList<Map<String, Object>>(16));
		List<Map<String, Object>> subTotalRangeList = new ArrayList<Map<String, Object>>(16);
		List<Map<String, Object>> totalRangeList = new ArrayList<Map<String, Object>>(16);

		// 分批查询仍存在的对账记录
		DynamicObjectCollection allRecords = new DynamicObjectCollection();
		// Drops ids of deleted records, querying in batches of 10000. If none remain, only the
		// header is left and an error is shown.
		BatchProcessHelper.batchConsume(idList, 10000,
				t -> allRecords.addAll(QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[]{new QFilter("id", "in", t)})));
		if (allRecords.isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("对账记录已被删除，请刷新对账管理主页后重新打开。", "CheckDetailPlugin_17", "fi-bcm-formplugin"));
			return;
		}

		// Paging follows the order in which the existence queries returned the ids.
		List<Long> idOrderBy = allRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		List<FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>>> allGroupData = new ArrayList<>(idOrderBy.size());
		// For example, 2500 ids give three pages, covering ids 0 to 999, 1000 to 1999 and 2000 to
		// 2499.
		int pages = getPages(idOrderBy.size(), PAGE_SIZE);
		for (int index = 0; index < pages; index = index + 1) {
			int toIndex = (index + 1) * PAGE_SIZE;
			toIndex = Math.min(toIndex, idOrderBy.size());
			List<Long> subList = idOrderBy.subList(index * PAGE_SIZE, toIndex);
			DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord",
					"id,number,"
							+ "model.id,"
							+ "checktmpl.id,"
							+ "checktmpl.name,"
							+ "checktmpl.number,"
							+ "entity.id,"
							+ "entity.number,"
							+ "entity.name,"
							+ "entity.longnumber,"
							+ "myentity.id,"
							+ "myentity.number,"
							+ "myentity.name,"
							+ "myentity.longnumber, "
							+ "oppositeentity.id,"
							+ "oppositeentity.number,"
							+ "oppositeentity.name,"
							+ "oppositeentity.longnumber,"
							+ "cvtdifmoney, "
							+ "adjustnumber, "
							+ "diffmode, "
							+ "status, "
							+ "isautoelim, "
							+ "modifier.name, "
							+ "modifytime, "
							+ "mark", new QFilter[] {new QFilter("id", "in", subList)},ORDER_BY);
			Map<Long, DynamicObjectCollection> allEntryMap = new HashMap<>(subList.size());
			// Returns one row per entry together with its record id; the rows are grouped by
			// record id just below.
			DynamicObjectCollection allEntry = QueryServiceHelper.query("bcm_checkrecord",
					"id,"
							+ "entryentity.id as entryid,"
							+ "entryentity.entrydebitaccout.id as entrydebitaccout.id,"
							+ "entryentity.entrymyaccount.id as entrymyaccount.id,"
							+ "entryentity.entrycreditaccout.id as entrycreditaccout.id,"
							+ "entryentity.entrydebit as entrydebit,"
							+ "entryentity.entrycredit as entrycredit,"
							+ "entryentity.entrydebelimval as entrydebelimval,"
							+ "entryentity.entrycreelimval as entrycreelimval,"
							+ "entryentity.entryaudittrail.id as entryaudittrail.id,"
							+ "entryentity.entrychangetype.id as entrychangetype.id,"
							+ "entryentity.entrydim1.id as entrydim1.id,"
							+ "entryentity.entrydim2.id as entrydim2.id,"
							+ "entryentity.entrydim3.id as entrydim3.id,"
							+ "entryentity.entrydim4.id as entrydim4.id,"
							+ "entryentity.entrydim5.id as entrydim5.id,"
							+ "entryentity.entrydim6.id as entrydim6.id,"
							+ "entryentity.entrycompany.id as entrycompany.id,"
							+ "entryentity.entryprocess.id as entryprocess.id,"
							+ "entryentity.entrymultigaap.id as entrymultigaap.id,"
							+ "entryentity.entrydatasort.id as entrydatasort.id,"
							+ "entryentity.entryscene.id as entryscene.id,"
							+ "entryentity.entryyear.id as entryyear.id,"
							+ "entryentity.entryperiod.id as entryperiod.id,"
							+ "entryentity.entrymycompany.id as entrymycompany.id,"
							+ "entryentity.entryorg.id as entryorg.id,"
							+ "entryentity.entrydiffmode as entrydiffmode,"
							+ "entryentity.entrymyecmoney as entrymyecmoney,"
							+ "entryentity.entryopecmoney as entryopecmoney,"
							+ "entryentity.entrymycvtpath as entrymycvtpath,"
							+ "entryentity.entryopcvtpath as entryopcvtpath,"
							+ "entryentity.entryocmoney as entryocmoney,"
							+ "entryentity.entrymycvtmoney as entrymycvtmoney,"
							+ "entryentity.entryopcvtmoney as entryopcvtmoney,"
							+ "entryentity.difftype as difftype,"
							+ "entryentity.seq as seq,"
							+ "entryentity.groupkey as groupkey",
					new QFilter[] {new QFilter("id", "in", subList)});
			for (DynamicObject dyn : allEntry) {
				DynamicObjectCollection entryDoc = allEntryMap.get(dyn.getLong("id"));
				if (entryDoc == null) {
					entryDoc = new DynamicObjectCollection();
					allEntryMap.put(dyn.getLong("id"), entryDoc);
				}
				entryDoc.add(dyn);
			}
			for (DynamicObject checkrecord : checkrecords) {
				DynamicObjectCollection entryentity = allEntryMap.get(checkrecord.getLong("id"));
				// 未配置抵销金额列时，过滤掉借贷方金额均为0的分录
				if (signIndexConfig.get("entryelimmoney") == null && signIndexConfig.get("my_entryelimmoney") == null
						&& signIndexConfig.get("entrydebelimval") == null && signIndexConfig.get("my_entrydebelimval") == null) {
					// All four elimination columns must be absent for zero-amount entries to be
					// dropped.
					entryentity.removeIf(e -> {
						return isDiffitem(e);
					});
				}
				// The entry query has no ordering, so entries are sorted by their seq here.
				entryentity.sort(Comparator.comparing(e -> e.getInt("seq")));
				// 先判断是否是互抵对账
				boolean isMyOp = false;
				List<String> headKeys;
				// The presence of the my_entryaccount column selects mutual mode, where each data
				// row pairs the my-side and the opposite-side entry.
				if (signIndexConfig.get("my_entryaccount") != null) {
					isMyOp = true;
					headKeys = Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");
				} else {
					headKeys = Arrays.asList("checktmpl", "entity", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");
				}

				// 根据字段配置打印左右侧数据和公共列
				List<GroupData> groupDataList = CheckDetailHelper.packageRowData(getModelId(), entryentity, checkrecord, tmplMap, signIndexConfig, isMyOp,userDefineDims,(String)getFormCustomParam("fromPage"));
				int size = groupDataList.stream().mapToInt(e -> e.getData().size()).sum();
				// Each record takes its detail rows plus one subtotal row. allRow starts at 2 for
				// the header rows, so the sheet is grown once to that total plus the grand total
				// row before anything is written.
				allRow = allRow + size + 1;
				allGroupData.add(new FourTuple<>(checkrecord, isMyOp, headKeys, groupDataList));
			}
		}

		// Example: two records with 3 and 2 rows give allRow = 2 + 4 + 3 = 9. Ten rows are then
		// needed: header rows 0 and 1, rows 2 to 4 and 5 as subtotal, rows 6 and 7 and 8 as
		// subtotal, and total row 9.
		appendRows(sheet, allRow + 1, row);
		for (FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>> dataItem : allGroupData) {
			DynamicObject checkrecord = dataItem.item1;
			boolean isMyOp = dataItem.item2;
			boolean isChangeMyop = CheckDetailHelper.isChangeMyop(checkrecord,(String)getFormCustomParam("fromPage"));
			List<String> headKeys = dataItem.item3;
			List<GroupData> groupDataList = dataItem.item4;
			// Counts the rows already written for the current record, so group rows follow one
			// another below row.
			int lineCount = 0;
			for (int groupIndex = 0; groupIndex < groupDataList.size(); groupIndex++) {
				GroupData groupData = groupDataList.get(groupIndex);
				List<?> data = groupData.getData();
				Map<Long,Map<String, Set<Pair<Long, String>>>> dimCombineMap = groupData.getDimCombineMap();
				for (int i = 0; i < data.size(); i = i + 1) {
					for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
						String key = entry.getKey();
						boolean isOp = false;
						// Keeps the second segment after the prefix: "op_entrydebit" becomes key
						// "entrydebit" with isOp true, while "my_entrydebit" gives isOp false.
						if (key.contains("_")) {
							String[] s = key.split("_");
							isOp = "op".equals(s[0]);
							key = s[1];
						}
						if (("ocdiffmoney".equalsIgnoreCase(key) || "cvtdifmoney".equalsIgnoreCase(key)) && i != 0) {
							// 原币差异金额和币种转换差异金额的行合并的，只打印第一行
							continue;
						}
						// The cell is fetched at the absolute sheet position so user objects can
						// be stored on it.
						Integer col = entry.getValue();
						Cell cell = sheet.getCell(row + lineCount + i, col);
						DynamicObject entryData;
						if (isMyOp) {
							// In mutual mode the first element of the pair is the my-side entry
							// and the second the opposite side; either may be null when that side
							// has no entry.
							Pair<DynamicObject, DynamicObject> pair = (Pair<DynamicObject, DynamicObject>)data.get(i);
							entryData = isOp ? pair.p2 : pair.p1;

							if (("diffmode".equals(key) || "difftype".equals(key)) && entryData == null) {
								// 本侧分录为空时，差异处理方式和差异类型取另一侧分录
								entryData = !isOp ? pair.p2 : pair.p1;
							}
						} else {
							entryData = (DynamicObject)data.get(i);
						}
						
						// 获取单元格要显示的值
						Object cellValue = CheckDetailHelper.getCellShowValue(getModelId(), key, checkrecord, entryData, headKeys, groupData, getShowStyle(),isChangeMyop);

						// Queued on the batch; only mark cells also get their value set on the
						// sheet itself, further below.
						spreadEasyInvoker.updataValue(row + lineCount + i, col, cellValue);

						// 所有需要联查的数据，都将单元格维度组合数据写入单元格
						if (entryData != null && "entrycvtmoney".equals(key)) {
							// 币种转换金额需要特殊处理维度组合
							Map<String, Set<Pair<Long, String>>> dimCombine = dimCombineMap.get(entryData.getLong("entryid"));
							if (dimCombine != null) {
								// Works on a copy, because the same entry's map from GroupData is
								// shared by the three money columns.
								Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap<>(dimCombine);
								// 用币种转换维度的值替代币种维度
								if(dimCombineNew.get(PresetConstant.CURRENCY_DIM + "cvt")!=null){
									dimCombineNew.put(PresetConstant.CURRENCY_DIM, dimCombineNew.get(PresetConstant.CURRENCY_DIM + "cvt"));
								}
								// The currency-conversion key is removed even when it was absent,
								// so it never reaches the link query.
								dimCombineNew.remove(PresetConstant.CURRENCY_DIM + "cvt");
								Set<Pair<Long, String>> processPair = dimCombineNew.get(PresetConstant.PROCESS_DIM);
								// 过程为ADJ或ARPT时改用带T前缀的过程成员
								if(processPair.size()>0 && ("ADJ".equals(new ArrayList<>(processPair).get(0).p2) || "ARPT".equals(new ArrayList<>(processPair).get(0).p2))){
									IDNumberTreeNode pNode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModelId()), "T" + new ArrayList<>(processPair).get(0).p2);
									if(pNode.getId()!=-1){
										dimCombineNew.put(PresetConstant.PROCESS_DIM,Sets.newHashSet(Pair.onePair(pNode.getId(), pNode.getNumber())));
									}
								}
								cell.setUserObject("dimcombine", dimCombineNew);
							}
						}
						if (entryData != null && "entryecmoney".equals(key)) {
							// 入账金额联查时去掉币种转换维度
							Map<String, Set<Pair<Long, String>>> dimCombine = dimCombineMap.get(entryData.getLong("entryid"));
							if (dimCombine != null) {
								Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap<>(dimCombine);
								dimCombineNew.remove(PresetConstant.CURRENCY_DIM + "cvt");
								cell.setUserObject("dimcombine", dimCombineNew);
							}
						}
						if (entryData != null && "entryocmoney".equals(key)) {
							// 原币金额联查时币种维度取OC成员，并去掉币种转换维度
							Map<String, Set<Pair<Long, String>>> dimCombine = dimCombineMap.get(entryData.getLong("entryid"));
							if (dimCombine != null) {
								Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap<>(dimCombine);
								dimCombineNew.put(PresetConstant.CURRENCY_DIM, Sets.newHashSet(Pair.onePair(ocNode.getId(), ocNode.getNumber())));
								dimCombineNew.remove(PresetConstant.CURRENCY_DIM + "cvt");
								cell.setUserObject("dimcombine", dimCombineNew);
							}
						}

						// Adjustment-number cells become hyperlinks to openDataEntry, which reads
						// the record id stored here.
						if ("adjustnumber".equalsIgnoreCase(key)) {
							addToRangMap(rangeList, row + lineCount + i, col, 1, 1);
							// 单元格缓存对账记录id
							cell.setUserObject("checkRecordId", checkrecord.getLong("id"));
						}
						// Stored only when an entry exists, so empty sides count as zero in the
						// subtotal; entryocmoney stores money for link queries but is not summed.
						if (sumCol.contains(key) || "entryocmoney".equals(key)) {
							if (entryData != null) {
								// 存储小计使用
								cell.setUserObject("money", cellValue);
							}
						}
						if ("mark".equalsIgnoreCase(key)) {
							// The record id is stored as a String, and the value is also set on
							// the sheet cell so saveData can read the remark back.
							cell.setUserObject("billId", checkrecord.getString("id"));
							cell.setValue(cellValue);
						}
					}
				}
				// 多行处理
				for (String sign : gourpNeedMergeColumn) {
					if (signIndexConfig.get(sign) != null) {
						spreadEasyInvoker.setSpan(row + lineCount, signIndexConfig.get(sign), data.size(), 1);
					}
				}
				// Shading restarts at the first style for each record, because groupIndex resets
				// per record.
				addToRangMap(groupRangeList.get(groupIndex % 2), row + lineCount, 0, data.size(), signIndexConfig.size());
				lineCount = lineCount + data.size();
			}
			// 合并公共列
			for (String sign : needMergeColumn) {
				if (signIndexConfig.get(sign) != null) {
					spreadEasyInvoker.setSpan(row, signIndexConfig.get(sign), lineCount, 1);
				}
			}
			// 对账记录合计
			spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("checktmpl"), ResManager.loadKDString("合计", "CheckDetailPlugin_2", "fi-bcm-formplugin"));
			// 合并合计单元格
			spreadEasyInvoker.setSpan(row + lineCount, signIndexConfig.get("checktmpl"), 1, 2);
			// The conversion difference on the subtotal row is the record's own header value, not
			// a sum of its rows.
			spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("cvtdifmoney"), checkrecord.getBigDecimal("cvtdifmoney"));
			// 缓存差异金额
			sheet.getCell(row + lineCount, signIndexConfig.get("cvtdifmoney")).setUserObject("littleSum", checkrecord.getBigDecimal("cvtdifmoney"));
			// Subtotal rows are remembered so the grand total can add up their cached values.
			littleSumRowIndex.add(row + lineCount);
			// Each summed column adds the "money" of the record's rows, with missing values taken
			// as zero: debits of 100, 50 and one empty side give 150.
			for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
				String sign = entry.getKey();
				String key = sign.contains("_") ? sign.split("_")[1] : sign;
				if (sumCol.contains(key)){
					BigDecimal sum = new BigDecimal(0);
					for (int i = row; i < row + lineCount; i = i + 1) {
						Cell moneyCell = sheet.getCell(i, entry.getValue());
						BigDecimal money = moneyCell.getUserObject("money", BigDecimal.ZERO);
						sum = sum.add(money);
					}
					spreadEasyInvoker.updataValue(row + lineCount, entry.getValue(), sum);
					// 缓存小计
					sheet.getCell(row + lineCount, entry.getValue()).setUserObject("littleSum", sum);
				}
			}
			// The subtotal row is styled across all configured columns.
			addToRangMap(subTotalRangeList,row + lineCount, 0, 1, signIndexConfig.size());
			// Tags the record's rows and its subtotal row (inclusive end) so any of those cells
			// selects the record.
			setCellRecordInfo(row, row + lineCount, signIndexConfig.size(), sheet, checkrecord);
			// The next record starts just below this subtotal row.
			row = row + lineCount + 1;
		}
		spreadEasyInvoker.updataValue(row, signIndexConfig.get("checktmpl"), ResManager.loadKDString("总计", "CheckDetailPlugin_34", "fi-bcm-formplugin"));
		spreadEasyInvoker.setSpan(row, signIndexConfig.get("checktmpl"), 1, 2);
		addToRangMap(totalRangeList,row, 0, 1, signIndexConfig.size());
		// The grand total of each summed column adds the littleSum cached on the subtotal rows,
		// not the detail rows.
		for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
			String sign = entry.getKey();
			String key = sign.contains("_") ? sign.split("_")[1] : sign;
			if (sumCol.contains(key)){
				BigDecimal sum = new BigDecimal(0);
				for (Integer r : littleSumRowIndex) {
					Cell moneyCell = sheet.getCell(r, entry.getValue());
					BigDecimal money = moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
					sum = sum.add(money);
				}
				spreadEasyInvoker.updataValue(row, entry.getValue(), sum);
			}
		}
		// cvtdifmoney is not in sumCol, so its total is added up separately from the subtotal
		// values.
		BigDecimal diffSum = new BigDecimal(0);
		for (Integer r : littleSumRowIndex) {
			Cell moneyCell = sheet.getCell(r, signIndexConfig.get("cvtdifmoney"));
			BigDecimal money = moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
			diffSum = diffSum.add(money);
		}
		spreadEasyInvoker.updataValue(row, signIndexConfig.get("cvtdifmoney"), diffSum);
		// After this row equals the number of used rows; it is passed as the row count for
		// alignment, borders and the filter.
		row++;
		spreadEasyInvoker.setStyle(groupRangeList.get(0), GROUP_STYLE.get(0));
		spreadEasyInvoker.setStyle(groupRangeList.get(1), GROUP_STYLE.get(1));
		spreadEasyInvoker.setStyle(subTotalRangeList, SUBTOTAL_STYLE);
		spreadEasyInvoker.setStyle(totalRangeList, TOTAL_STYLE);
		// All adjustment-number cells collected above link to openDataEntry.
		spreadEasyInvoker.setHyperLinkCellSimple(rangeList, "openDataEntry");
		// 设置对齐方式
		setAlignStyle(2, row, signIndexConfig, spreadEasyInvoker);
		CheckHelper.setSpreadBorder(0, 0, row, signIndexConfig.size(), spreadEasyInvoker);
		setSpreadFilter(2, 0, row, signIndexConfig.size());
	}

	/**
	 * Each style map sets a horizontal and a vertical alignment; the remark style also sets the WW
	 * key to true.
	 */
	private static final Map<String, Object> centerStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1, SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
	private static final Map<String, Object> rightStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2, SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
	private static final Map<String, Object> remarkStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 0, SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1, SpreadProperties.SetCellStyleMethod.WW.k(), true);
	// 对齐方式设置
	private void setAlignStyle(int rowStart, int rowEnd, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
		List<Map<String, Object>> centerRangeList = new ArrayList<>(16);
		List<Map<String, Object>> rightRangeList = new ArrayList<>(16);
		List<Map<String, Object>> remarkRangeList = new ArrayList<>(16);
		for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
			String key = entry.getKey();
			if (key.contains("_")) {
				key = key.split("_")[1];
			}
			// 备注列
			if ("mark".equals(key)) {
				addToRangMap(remarkRangeList, rowStart, entry.getValue(), rowEnd, 1);
				continue;
			}
			// 数字类型
			if (numberCols.contains(key)) {
				addToRangMap(rightRangeList, rowStart, entry.getValue(), rowEnd, 1);
				continue;
			}
			addToRangMap(centerRangeList, rowStart, entry.getValue(), rowEnd, 1);
		}
		spreadEasyInvoker.setStyle(centerRangeList, centerStyleMap);
		spreadEasyInvoker.setStyle(rightRangeList, rightStyleMap);
		spreadEasyInvoker.setStyle(remarkRangeList, remarkStyleMap);
	}

	/**
	 * Builds one range map of start row, start column, row count and column count. The same shape
	 * is used for hyperlink, style and span ranges.
	 */
	public void addToRangMap(List<Map<String, Object>> rangeList, int r, int c, int rc, int cc) {
		Map<String, Object> rangeMap = new HashMap<>();
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
		rangeList.add(rangeMap);
	}

	/**
	 * Rounds up, with a minimum of one page: 0 gives 1, 999 gives 1, 1000 gives 1, 1001 gives 2
	 * and 2500 gives 3.
	 */
	public int getPages(int totalSize, int pageSize) {
		if (totalSize < 1) {
			return 1;
		}
		if (totalSize < pageSize) {
			return 1;
		}
		return totalSize % pageSize == 0 ? totalSize / pageSize : totalSize / pageSize + 1;
	}
	// 记录当前行的对账id和单据编号
	private void setCellRecordInfo(int rowStart, int rowEnd, int ColSize, Sheet sheet, DynamicObject checkrecord) {
		for (int i = rowStart; i <= rowEnd; i = i + 1) {
			for (int j = 0; j < ColSize; j = j + 1) {
				Cell cell = sheet.getCell(i, j);
				cell.setUserObject("checkRecord_id", checkrecord.getLong("id"));
				cell.setUserObject("checkRecord_number", checkrecord.getString("number"));
			}
		}

	}

	/**
	 * Returns the cached scale when it parses after trimming and lies in 0 to 10: " 4 " gives 4,
	 * while "12" gives null. Blank or unparsable text also returns null, so formatValue falls back
	 * to 2 decimals; a parse failure is logged.
	 */
	private Integer getUserDefineScale() {
		String scaleStr = getPageCache().get("checkScale");
		if (StringUtils.isNotBlank(scaleStr)) {
			try {
				int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
				return scale >= 0 & scale <= 10 ? scale : null;
			} catch (Exception e) {
				log.error("获取用户自定义的精度出现异常。", e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Sends the filter range straight to the client rather than through the batch.
	 */
	void setSpreadFilter(int r, int c, int rc, int cc) {
		Map<String, Object> range = new HashMap<>(16);
		range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
		range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
		range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
		range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
		SpreadClientInvoker.invokeSetRowFilterMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(range));
	}
	
	/**
	 * Handler for adjustment-number hyperlinks. It checks the permission, then reads the record id
	 * stored on the selected cell. If the record no longer exists nothing opens and no log is
	 * written.
	 */
	public void openDataEntry() {
		super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", getModelId(), getBizAppId());
		Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
		DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,model.id,scene.id,year.id,period.id,adjustnumber", new QFilter[] {new QFilter("id", "=", cell.getUserObject().get("checkRecordId"))});
		if (checkRecord != null) {
			CheckHelper.openAdjustPage(checkRecord.getLong("model.id"), checkRecord.getLong("id"), this);
			writeLog(ResManager.loadKDString("查看","CheckMainPagePlugin_0","fi-bcm-formplugin"), ResManager.loadKDString("查看对账分录成功","CheckMainPagePlugin_87","fi-bcm-formplugin"));
		}
	}
	
	/**
	 * Needs a non-empty selection, and every selected record must still exist. The tab id joins
	 * this page id with the first selected record id. Selecting records that start with the same
	 * first id therefore reuses an open difference tab, and that tab is activated instead of
	 * reopened. Scenario, year, period and entity for a new tab come from the first queried
	 * record.
	 */
	private void actionDiffProcess() {
		Set<Pair<Long, String>> selectedInfo = getCurrentPageSelect();
		if (selectedInfo.size() > 0) {
			long modelId = (Long)getView().getFormShowParameter().getCustomParam("model");
			List<Long> idList = selectedInfo.stream().map(e -> e.p1).collect(Collectors.toList());
			if (idList.size() > 0) {
				List<Object> ids = new ArrayList<Object>(idList.size());
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number,scene.id,year.id,period.id", new QFilter[] {new QFilter("id", "in", idList)});
				dynamicObjects.forEach(e -> ids.add(e.get("id")));

				// 选择多行时验证所选单据是否存在
				if (ids.size() != idList.size()) {
					throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
				}

				IFormView mainPageView = getView().getMainView();
				IFormView parentView = getView().getParentView();
				// 唯一标识：子子表pageId
				String pageId = getView().getPageId() + idList.get(0);
				// A new tab opens when there is no main view, the tab is not open or there is no
				// parent view. It is shown from the parent view when one exists, otherwise from
				// this view.
				if(mainPageView==null || mainPageView.getView(pageId)==null || parentView==null){
					// 差异处理页面未打开时新开页面
					mainPageView = mainPageView == null ? getView() : mainPageView;
					FormShowParameter param = new FormShowParameter();
					param.setFormId("bcm_checkbalance");
					param.setPageId(pageId);
					param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.setCustomParam("KEY_MODEL_ID", modelId);
					param.setCustomParam("KEY_SCENARIO_ID", dynamicObjects.get(0).getLong("scene.id"));
					param.setCustomParam("KEY_YEAR_ID", dynamicObjects.get(0).getLong("year.id"));
					param.setCustomParam("KEY_PERIOD_ID", dynamicObjects.get(0).getLong("period.id"));
					param.setCustomParam("checkParam", getFormCustomParam("checkParam"));
					param.setCustomParam("rows", idList);
					param.setCustomParam("parentLongNumber", EntityServiceHelper.getSecondLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"))));
					param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin"));
					if(parentView == null){
						getView().showForm(param);
						getView().sendFormAction(mainPageView);
					}else{
						parentView.showForm(param);
						getView().sendFormAction(parentView);
					}

				}else{
					// 已打开时激活该页面
					IFormView childFormView = mainPageView.getView(pageId);
					childFormView.activate();
					getView().sendFormAction(childFormView);
				}
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请先选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin"));
		}
	}
	
	/**
	 * Stops on the first record whose entity the user may only read. It then checks period status
	 * when period management is on and the submission status of each entity, then unaudits the
	 * records in groups. The sheet is rebuilt, and one log line per record reports success or
	 * failure depending on whether its id is in the returned error list.
	 */
	private void actionUnAudit() {
		Set<Pair<Long, String>> selectedInfo = getCurrentPageSelect();
		if (!selectedInfo.isEmpty()) {
			long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
			List<Long> idList = selectedInfo.stream().map(e -> e.p1).collect(Collectors.toList());
			DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord",
					"id,number,"
							+ "myentity.name,"
							+ "checktmpl.name, "
							+ "status, "
							+ "diffmode, "
							+ "isautoelim,"
							+ "entity.id,"
							+ "entity.number,"
							+ "entity.name,"
							+ "checktmpl.id,"
							+ "checktmpl.number,"
							+ "checktmpl.isenable",
					new QFilter[] {new QFilter("id", "in", idList)});
			if (null == dos || dos.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin"));
			}

			// 校验组织权限
			PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
			Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
			// 缓存日志信息：我方组织名称、编码、对账模板名称
			HashMap<String, ArrayList<Object>> map = new HashMap<String, ArrayList<Object>>(16);
			for (DynamicObject dynamicObject : dos) {
				boolean isReadOnly = permissionService.isAllReadPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(dynamicObject.getLong("entity.id")));
				if (isReadOnly) {
					throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin"), dynamicObject.getString("entity.number")));
				}
				ArrayList<Object> list = new ArrayList<>(10);
				list.add(dynamicObject.getString("myentity.name"));
				list.add(dynamicObject.getString("number"));
				list.add(dynamicObject.getString("checktmpl.name"));
				map.put(dynamicObject.getString("id"), list);
			}

			boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
			if (periodManage) {// 是否启用期间管理
				boolean result = CheckHelper.isStatusAllOpen(idList, this, modelId);
				if (!result) {
					return;
				}
			}
			// 如果选择的单据存在智能合并已提交
			checkAllInOneStatus(dos);

			CheckParam checkParam = (CheckParam) this.deSerializedBytes((String)getFormCustomParam("checkParam"));
			// 分组反确认，返回失败的记录id
			List<String> errIds = CheckHelper.groupAndUnAuditRecords(this, dos, checkParam);
			// Rebuilt before logging, so the sheet shows the new statuses even if some records
			// failed.
			refreshSpread();
			// 记录反确认日志
			for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
				ArrayList<Object> value = entry.getValue();
				String org = (String) value.get(0);
				String number = (String) value.get(1);
				String name = (String) value.get(2);
				if (errIds.contains(entry.getKey())) {
					writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin"), org + " " + number + " " + name + " " + ResManager.loadKDString("反确认失败。", "CheckMainPagePlugin_32", "fi-bcm-formplugin"));
				} else {
					writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin"), org + " " + number + " " + name + " " + ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33", "fi-bcm-formplugin"));
				}
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请先选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Exports only when every id still exists; if any record was deleted, an error is shown
	 * instead. Exceptions from the export call are logged and not rethrown.
	 */
	private void actionExport() {
		List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
		// 分批查询，每批1万条
		DynamicObjectCollection dos = new DynamicObjectCollection();
		// The id list is copied before being split into batches of 10000.
		BatchProcessHelper.batchConsume(new ArrayList<>(ids), 10000,
				t -> dos.addAll(QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[]{new QFilter("id", "in", t)})));
		if (CollectionUtils.isEmpty(dos) || dos.size() != ids.size()) {
			getView().showErrorNotification(ResManager.loadKDString("对账记录已被删除，请刷新对账管理主页后重新打开。", "CheckDetailPlugin_17", "fi-bcm-formplugin"));
			return;
		}
		try {
			Map<String, Object> exportParams = new HashMap<String, Object>(16);
			exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("明细对账报告", "CheckDetailPlugin_21", "fi-bcm-formplugin"));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, exportParams);
			writeLog(ResManager.loadKDString("导出","CheckMainPagePlugin_44","fi-bcm-formplugin"), ResManager.loadKDString("导出明细对账报告成功。","CheckMainPagePlugin_85","fi-bcm-formplugin"));
		} catch (Exception e) {
			writeLog(ResManager.loadKDString("导出","CheckMainPagePlugin_44","fi-bcm-formplugin"), ResManager.loadKDString("导出明细对账报告失败。","CheckMainPagePlugin_86","fi-bcm-formplugin"));
			log.error(ThrowableHelper.toString(e));
		}
	}

	/**
	 * Requires model, scenario, year and period ids in the custom parameters. It throws for the
	 * first entity whose submission is reported as submitted. For duplicate entity numbers the
	 * first name found is kept for the message.
	 */
	private void checkAllInOneStatus(DynamicObjectCollection dos) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
		Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
		Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
		Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());

		Map<String, String> nameMap = dos.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> k1));

		Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model, dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()), scenario, year, period);
		for (Map.Entry<String, Boolean> entry : orgStatus.entrySet()) {
			if (entry.getValue()) {
				throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin"), entry.getKey(), nameMap.get(entry.getKey())));
			}
		}
	}

	/**
	 * The parent page's cached style takes precedence; the form's own parameter is used when the
	 * parent has none. A parent view must exist.
	 */
	private String getShowStyle() {
		// 优先取父页面缓存的显示方式
		String parentShowstyle = getView().getParentView().getPageCache().get("showstyle");
		if (StringUtils.isNotEmpty(parentShowstyle)) {
			return parentShowstyle;
		} else {
			return (String)getView().getFormShowParameter().getCustomParam("showstyle");
		}
	}
}
