package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
    implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	private static final String[] pro = new String[] { "adjust", "model", "scenario", "year", "period", "process",
			"audittrail", "entity", "internalcompany", "account", "changetype", "currency", "multigaap", "datasort",
			"mycompany", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6" };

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
		// Builds one bcm_rptadjustdata entry from sheet row effectRow[effectRowIndex] and appends
		// it to datalist. Every spread dimension number and every fixed column key read below must
		// be in indexmap, or unboxing the missing index throws.
		Cell cell = null;
		DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		copyDyObject(datetmp, newDy);

		int row = effectRow.get(effectRowIndex);

		for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
			String sign = sp.getDimension().getMemberEntityNumber();
			int col = indexmap.get(sp.getDimension().getNumber());
			cell = effectiveSheet.getCell(row, col);
			// 空成员直接跳过
			if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
				continue;
			}
			// Only the first member of the cell is stored, as the id held in the cell's "membid"
			// user object.
			IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
			Long memId = (Long) cell.getUserObject("membid");
			// User-defined dimensions go to their configured fieldmapped column; all others to the
			// lowercased dimension number.
			if ("bcm_userdefinedmembertree".equals(sign)) {
				newDy.set(sp.getDimension().getFieldmapped(), memId);
			} else {
				newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
			}
			if ("bcm_processmembertree".equals(sign)) {
				// Collects process members on the model as a ";"-joined list, for example "A" then
				// "B" gives "A;B". It is checked with contains on the joined string, so a repeat
				// is not added twice.
				if (StringUtils.isEmpty(model.getProcess())) {
					model.setProcess(mem.getNumber());
				} else if (!model.getProcess().contains(mem.getNumber())) {
					model.setProcess(model.getProcess() + ";" + mem.getNumber());
				}
			}
		}
		// The merge id comes from getAdjustModel(), not from the model parameter.
		newDy.set("merge", getAdjustModel().getMergeId());
		newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), LongUtil.toLong(curid));
		// Stored as the string "1" or "0"; the check further down compares against "1".
		newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
		cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
		// Empty amount cells are saved as 0, not null.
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
			dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
		} else {
			// 多币别
			if (currrntOrgCurNumber.equals(curNumber)) {
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
			} else {
				multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
			}
		}

		cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
		if (isLinkPage()) {
			// 联动分录只取序号，不设置显示序号
			newDy.set("dseq", cell.getValue());
		} else {
			newDy.set("dseq", cell.getValue());
			// seqNumber must be an Integer; it is zero-based, so 0 gives showseq 1.
			newDy.set("showseq", (Integer) seqNumber + 1);
		}
		cell = effectiveSheet.getCell(row, indexmap.get("description"));
		newDy.set("description", cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
		newDy.set("groupnum", cell.getValue());

		// 只有默认币别才需要关联本位币分录的id，多币别不需要该字段
		if ("1".equals(newDy.getString("isdefaultcurrency"))) {
			// A default-currency row keeps the id held in its groupnum cell, so an existing entry
			// is updated rather than duplicated; an id of 0 means a new entry.
			Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
			if (adjustDataInfo != null) {
				long id = (Long) adjustDataInfo.getOrDefault("id", 0L);
				if (id != 0) {
					newDy.set("id", id);
				}
			}
		}

		cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
		// Only a one-character value is kept. An empty or longer value becomes 4 on the link page
		// and 3 otherwise.
		newDy.set("entrysource",
				ObjectUtils.isEmpty(cell.getValue()) || cell.getValue().toString().length() > 1 ? (isLinkPage() ? 4 : 3)
						: cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
		newDy.set("entryrowtype", cell.getValue());
		cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
		newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());

		cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
		newDy.set("linksource", LongUtil.toLong(cell.getValue()));

		cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent"));
		newDy.set("calculatecontent", cell.getValue());
		// The org fill uses the process of the adjust field, not of the model parameter.
		AdjustOperationHelper.fillAdjustDataOfOlapOrg(getCtx().getModelNum(), adjust.getProcess(), newDy);
		// 处理 我的公司 变量
		AdjustOperationHelper.transformMyCompanyVars(getCtx().getModelNum(), newDy);
		// The entry is added to datalist before the hook runs, so the hook sees it already in the
		// list.
		datalist.add(newDy);
		// 处理新增分录的一些操作
		dealNewAdjustEntry(row, newDy);
	}

	/**
	 * Extension point called once per built entry, after it is appended. The default does nothing.
	 */
	@SDKMark
	protected void dealNewAdjustEntry(int row, DynamicObject newEntryDy) {
		// 供子类扩展
	}

	private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber,
			Sheet effectiveSheet, DynamicObject newDy, int row) {
		// With no rate column for this currency, rate and amounts stay unset. When it exists, the
		// debit_, credit_ and summoney_ columns for the same currency must exist too.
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
		// Values go through toString into BigDecimal, so non-numeric text throws
		// NumberFormatException. The multi-currency path stores raw cell values instead.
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
		// Null source fields are skipped, so the new object keeps its own default for them.
		for (String string : pro) {
			if (temp.get(string) != null) {
				obj.set(string, temp.get(string));
			}
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String opkey = closedCallBackEvent.getActionId();
		// Permission is checked before the parent handles the callback.
		checkPerm(opkey);
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			cacheReturnAdjustSerial(closedCallBackEvent);
			// cacheReturnAdjustSerial has already cached the returned model; cached spread and
			// data are cleared only then, so initPage rebuilds from it.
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
				// Only the return value "2" passes true; any other non-null value passes false.
				doRebuildLinkage("2".equals(result));
			}

		} else if ("cellF7".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			// The chosen member is written to the top-left cell of the current selection.
			int row = getSpreadSelector().getStartRow();
			int col = getSpreadSelector().getStartCol();
			String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
			DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
			// Entity and merge-node columns take the member id; all other columns take the number.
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
		return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
	}

	private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		// The current adjust is replaced only when a model was actually returned.
		AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
		if (model != null) {
			cacheAdjustModel(model);
			adjust = model;
		}
	}

	protected void initPage() {
	}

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
		String selectFields = "fieldmapped";
		QFilter fmodelid = new QFilter("model", "=", modelid);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[] { fmodelid, fmodelid2 });
		// A dimension with this number must exist under the model; otherwise queryOne gives no row
		// and this line fails.
		String field = dy.getString("fieldmapped");
		return field;
	}

	/**
	 * Scans one row left to right and returns the first cell whose entitysign matches, or null
	 * when none does.
	 */
	protected Cell getHeaderBySignAndRow(String sign, int row) {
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
		return new SpreadDataModel(this);
	}

	// 判断是否有联动分录
	private boolean hasLinkage() {
		boolean hasLinkPage = false;
		AdjustModel adjust = getAdjustModel();
		Long linkageAdjustId = adjust.getLinkagelinksourceId();
		// 是否有联动分录以默认币别分录为准
		QFBuilder linkBuilder = new QFBuilder();
		linkBuilder.add("model", "=", adjust.getModelId());
		// linkageAdjustId must be non-null; when set, rows of the linked adjust count as well.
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
				// Takes the first linked id, or 0 when the reset maps nothing.
				Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
				adjust.setLinkagelinksourceId(linkPageId);
				cacheAdjustModel(adjust);
			}
			// Linkage counts as present even when the status is not a draft; the cached linkage id
			// is then left as it was.
			hasLinkPage = true;
		}
		return hasLinkPage;
	}


	/**
	 * 查看类型：联动分录
	 */
	private void actionViewLinkage() {
		if (!hasLinkage()) {
			getView().showTipNotification(ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		AdjustModel adjustModel = getAdjustModel();
		// If loading the linked adjust fails, the current adjust model is opened instead.
		if (adjustModel.getLinkagelinksourceId() != 0) {
			AdjustModel linkageAdjust = new AdjustModel();
			try {
				DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
						EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
				linkageAdjust.loadDynaObj2Model(dy);
				adjustModel = linkageAdjust;
			} catch (Exception ignored) {
			}
		}
		adjustModel.put("isIncludeLinkage", "true");
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		// Tab id is the current page id up to its first "-", then the adjust id, then "link". For
		// example, "p1-x" with id 55 gives "p1-55link", so the same tab is reused.
		String pageId = getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";
		// An already open linkage tab is activated instead of opening a second one.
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
			// KEY_MODEL_ID must be in the page cache; Long.valueOf throws on null.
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
			// When embedded, the form is shown through the parent view and the action is sent to
			// it, so the parent's client gets the new tab.
			if (parentView == null) {
				getView().showForm(param);
			} else {
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}

	}


}
