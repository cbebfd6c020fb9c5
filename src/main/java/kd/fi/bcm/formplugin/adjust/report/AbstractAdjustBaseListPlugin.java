/*
 * Supports the adjustment-job list pages: it loads a stored adjustment into an AdjustModel, builds
 * a default model from the list's scenario, year and period fields, and opens entry pages in a new
 * main tab. Each opened page gets the model as a byte-serialized custom parameter, the cached
 * model id and the max group index. openRptAdjustEntry picks its form from this page's opentype
 * parameter. openAdjustOffsetEntry always opens bcm_adjustoffset_entry, turns a business type into
 * a process and open type, and can seed the model from a template. A passed model with a non-zero
 * check record id goes through setCheckrecordInfo before either page opens.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整作业列表的公共方法
 */
public class AbstractAdjustBaseListPlugin extends AbstractBaseListPlugin {

	/**
	 * Key of the open type, both in this page's custom parameters and in the returnData map that
	 * openAdjustOffsetEntry forwards.
	 */
	private static final String OPEN_TYPE = "opentype";
	private static final String ADJUST = "adjust";
	private static final String NUMBER = "number";

	/**
	 * 获取调整数据
	 *
	 * @param pkId
	 * @return AdjustModel
	 */
	protected AdjustModel getAdjustModel(Object pkId) {
		// Loads the bcm_rptadjust record with its full entity type, so every stored field is
		// available to loadDynaObj2Model.
		AdjustModel am = new AdjustModel();
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
		am.loadDynaObj2Model(dy);
		return am;
	}

	/**
	 * 打开报表调整分录页面
	 */
	protected void openRptAdjustEntry(OperationStatus opera, AdjustModel am) {
		FormShowParameter param = new FormShowParameter();
		// The list's own opentype parameter selects the target form through AdjustTypeEnum and is
		// forwarded unchanged, so the entry page sees the same type.
		String opentype = (String) getFormCustomParam(OPEN_TYPE);
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		param.setFormId(type.getFormId());
		param.setStatus(opera);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		// The model id comes from the page cache, not from a form field.
		param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		param.setCustomParam(OPEN_TYPE, opentype);
		AdjustModel adjust = null;
		// A null model means a new entry built from the list's current filters; otherwise the
		// stored model is used, first filled for view-only checking if it has a check record id.
		if (am == null) {
			adjust = buildDefaultAdjustModel();
		} else {
			if (am.getCheckrecordId() != 0L) {
				setCheckrecordInfo(am);
			}
			adjust = am;
		}

		/**
		 * 统一累计流程调整中计算最大组值的方法
		 */
		// 设置新页的页面id
		int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
		// The max group index is read from the model's current id. Only a new adjustment draws a
		// new id after it; a stored one keeps its own, under which the opened page finds, locks and
		// saves it (beforeActionCheck, requestMutex, actionSave) and actionViewSourcePage names its page.
		if (am == null) {
			adjust.setId(GlobalIdUtil.genGlobalLongId());
		}
		// The page id joins the parent page, app, user and the adjust id, so two new adjustments
		// get separate tabs and a stored record's page is found again.
		param.setPageId(this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + adjust.getId() + "source");
		param.setCustomParam("maxgroup", maxgroup);
		param.setCustomParam("model", adjust.getModelId());
		// The model reaches the entry page only in the byte form produced by ObjectSerialUtil, not
		// as an object reference.
		param.setCustomParam("adjust_model",
				ObjectSerialUtil.toByteSerialized(adjust));
		// Closing the entry page calls back into this plugin with action id
		// bcm_rptadjustdraft_entry.
		param.setCloseCallBack(new CloseCallBack(this, "bcm_rptadjustdraft_entry"));
		getView().showForm(param);
	}

	/**
	 * 将共有的参数全部提取出来，传递过去
	 * 多币种时要进行处理的参数，需要从自定义参数中获取
	 *
	 * @param opera
	 * @param am
	 * @param returnData
	 * @param template
	 */
	protected void openAdjustOffsetEntry(OperationStatus opera, AdjustModel am, Map<String, Object> returnData, Long template) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjustoffset_entry");
		param.setStatus(opera);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		AdjustModel adjust = new AdjustModel();
		// A business type already in returnData takes precedence over the template's. getOpenType
		// gives {process, openType}, and a process among ELIM's numbers becomes EJE on a CM02
		// model while the open type is kept. An unmatched type gives empty strings for both.
		if (returnData.get("bussnesstype") != null) {
			String[] processAndOpenType = this.getOpenType(returnData.get("bussnesstype").toString());
			String process = AdjustTypeEnum.ELIM.getNumbers().contains(processAndOpenType[0]) && DimensionServiceHelper.isCM02Model(getModelId())? "EJE" : processAndOpenType[0];
			returnData.put(OPEN_TYPE, processAndOpenType[1]);
			returnData.put("process", process);
			adjust.setProcess(process);
		}
		// permclass is copied as is, so the model gets null when the caller supplies none.
		adjust.setPermClass(returnData.get("permclass"));

		if (am == null) {
			DynamicObject adjustTemplate;
			// Both null and 0 mean no template, which leads to a blank default model.
			if (template != null && template != 0L) {
				adjustTemplate = BusinessDataServiceHelper.loadSingle(template, "bcm_adjusttemplate");
				if (!returnData.containsKey("process")) {
					String[] processAndOpenType = this.getOpenType(adjustTemplate.getString("bussnesstype"));
					String process = AdjustTypeEnum.ELIM.getNumbers().contains(processAndOpenType[0]) && DimensionServiceHelper.isCM02Model(getModelId())? "EJE" : processAndOpenType[0];
					returnData.put(OPEN_TYPE, processAndOpenType[1]);
					returnData.put("process", process);
					adjust.setProcess(process);
				}
				// buildDefaultAdjustModel fills and returns the same instance, so the process set
				// above survives. The template's spreadjson is the default spread.
				adjust = buildDefaultAdjustModel(adjustTemplate.getString("spreadjson"), adjust);
				adjust.setTemplateId(template);
				adjust.setData(adjustTemplate.getString("data"));
				// spreadjson is read again as an AdjustModel only to take its link-create type.
				AdjustModel data = (AdjustModel) deSerializedBytes(adjustTemplate.getString("spreadjson"));
				adjust.setLinkCreateType(data.getLinkCreateType());
				returnData.put("linkcreatetype", data.getLinkCreateType());
				// Header values are copied from the template only when the caller gave no number,
				// so caller-supplied header values are left alone. A new number comes from the
				// bcm_rptadjust code rule.
				if (returnData.get(NUMBER) == null) {
					returnData.put(NUMBER, CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust", "createtime"));
					returnData.put("name", adjustTemplate.getString("name"));
					returnData.put("journaltype", adjustTemplate.getString("journaltype"));
					returnData.put("updatecycle", "REQUIRED");
					returnData.put("balancetype", adjustTemplate.getString("balancetype"));
					returnData.put("bussnesstype", adjustTemplate.getString("bussnesstype"));
				}
				returnData.put("loadType", "addByTemplate");
			} else {
				//普通
				adjust = buildDefaultAdjustModel(null, adjust);
				returnData.put("loadType", "addNew");
			}
			// returnData must hold balancetype and journaltype on this path. An empty balancetype
			// falls back to BALANCE, and the parsed journaltype replaces the default 1 set by
			// buildDefaultAdjustModel.
			if (StringUtils.isNotEmpty(returnData.get("balancetype").toString())) {
				adjust.setBalancetype(Integer.parseInt(returnData.get("balancetype").toString()));
			} else {
				adjust.setBalancetype(BalanceTypeEnum.BALANCE.index);
			}
			adjust.setJournaltype(Integer.parseInt(returnData.get("journaltype").toString()));
			// Missing multiplecurrency becomes "0". foreigncurrency must be a Long when present,
			// and missing means 0.
			adjust.setMultiplecurrency(null == returnData.get("multiplecurrency") ? "0" : returnData.get("multiplecurrency").toString());
			adjust.setCvtBeforeCurrencyId(null == returnData.get("foreigncurrency") ? 0L : ((Long) returnData.get("foreigncurrency")));

			// Only new entries get an explicit page id here, joined from parent page, app, user
			// and model id.
			param.setPageId(this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + adjust.getId() + "source");
		} else {
			if (am.getCheckrecordId() != 0L) {
				setCheckrecordInfo(am);
			}
			adjust = am;
		}
		// Subclasses can change the model and returnData here, before returnData becomes the
		// custom parameters.
		dealAdjustModelBuilder(adjust, returnData);
		// Keys set after this call, such as model and maxgroup, take precedence over same-named
		// entries from returnData.
		param.setCustomParams(returnData);
		param.setCustomParam("isLinkPage", false);
		param.setCustomParam("cslscheme", this.getValue("cslscheme_id"));
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		param.setCustomParam("model", this.getModelId());
		param.setCustomParam("mergeid", returnData.get("merge"));
		param.setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
		param.setCustomParam("adjust_model",
				ObjectSerialUtil.toByteSerialized(adjust));
		param.setCloseCallBack(new CloseCallBack(this, "openPage"));
		// With a parent view, the page is shown through the parent, and sendFormAction pushes the
		// parent's queued action to the client in this request.
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			this.getView().showForm(param);
		} else {
			parentView.showForm(param);
			getView().sendFormAction(parentView);
		}
	}

	// 供子类在打开分录页前补充调整模型
	public void dealAdjustModelBuilder(AdjustModel adjust, Map<String, Object> returnData) {

	}

	/**
	 * Matches the name case-insensitively and returns {process, openType}. For example,
	 * ADJUSTSUBLEVEL gives {"ADJ", "adjust"} and OFFSETECF gives {"ECF", "elim"}. Any unmatched
	 * value, null included, gives {"", ""}.
	 */
	private String[] getOpenType(String businessType) {
		String openType = "";
		String process = "";
		if (BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "DADJ";
			openType = "rpt";
		} else if (BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "IRpt";
			openType = "rpt";
		} else if (BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "CS";
			openType = "rpt";
		} else if (BusinessTypeEnum.OFFSETSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "DEJE";
			openType = "rpt";
		} else if (BusinessTypeEnum.ADJUSTSUBLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "ADJ";
			openType = ADJUST;
		} else if (BusinessTypeEnum.OFFSETEICA.getName().equalsIgnoreCase(businessType)) {
			process = "EICA";
			openType = "elim";
		} else if (BusinessTypeEnum.OFFSETEIT.getName().equalsIgnoreCase(businessType)) {
			process = "EIT";
			openType = "elim";
		} else if (BusinessTypeEnum.OFFSETECF.getName().equalsIgnoreCase(businessType)) {
			process = "ECF";
			openType = "elim";
		} else if (BusinessTypeEnum.OFFSETEOE.getName().equalsIgnoreCase(businessType)) {
			process = "EOE";
			openType = "elim";
		} else if (BusinessTypeEnum.OFFSETEOther.getName().equalsIgnoreCase(businessType)) {
			process = "EOther";
			openType = "elim";
		} else if (BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "CCADJ";
			openType = ADJUST;
		} else if (BusinessTypeEnum.ADJUSTLAYERLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "CADJ";
			openType = ADJUST;
		} else if (BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName().equalsIgnoreCase(businessType)) {
			process = "EJE";
			openType = ADJUST;
		} else if (BusinessTypeEnum.RADJ.getName().equalsIgnoreCase(businessType)) {
			process = "RAdj";
			openType = "rpt";
		} else if (BusinessTypeEnum.EADJ.getName().equalsIgnoreCase(businessType)) {
			// EADJ alone uses the enum's own name as the process and the erpt open type.
			process = BusinessTypeEnum.EADJ.getName();
			openType = "erpt";
		} else if (BusinessTypeEnum.PADJ.getName().equalsIgnoreCase(businessType)) {
			process = "PADJ";
			openType = ADJUST;
		}
		return new String[]{process, openType};
	}

	/**
	 * 设置校验跳过的adjustmodel信息
	 */
	@SuppressWarnings("deprecation")
	public void setCheckrecordInfo(AdjustModel am) {
		// If either the spread or the common dimension entries are empty, both are refilled from
		// this form before the loop reads them.
		if (CollectionUtils.isEmpty(am.getSpreadDimensionEntries()) || CollectionUtils.isEmpty(am.getCommDimensionEntries())) {
			AdjustModelUtil.fillBack2AdjustModel(this, am);
		}
		// 过程维度成员填充
		List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
		for (CommDimensionEntry entry : commDimensionEntries) {
			// The Process member is always replaced with the member whose number equals the
			// model's process, looked up in the process tree of the same model.
			if ("Process".equals(entry.getDimension().getNumber())) {
				DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.
								getProcess(), "bcm_processmembertree");
				Member member = new Member();
				member.setId(memberDy.getLong("id"));
				member.setName(memberDy.getString("name"));
				member.setNumber(memberDy.getString(NUMBER));
				entry.setMember(member);
			} else if ("Currency".equals(entry.getDimension().getNumber())) {
				// 直接根据合并主体获取币种
				if (entry.getMember() == null) {
					DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(am.getMergeId()), Long.valueOf(am.getYearId()), Long.valueOf(am.getPeriodId()));
					DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
							new QFilter(NUMBER, "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
					Member member = new Member();
					member.setId(currencyDim.getLong("id"));
					member.setName(currencyDim.getString("name"));
					member.setNumber(currencyDim.getString(NUMBER));
					entry.setMember(member);
				}
			}
		}
		// These flags mark the model as view-only without linkage. idsMap comes from this page's
		// cache.
		am.put("isAdjustOnlyView", "true");
		am.put("isIncludeLinkage", "false");
		am.put("idsMap", this.getPageCache().get("idsMap"));
	}

	/**
	 * 通过编码获取审计线索成员
	 *
	 * @param number
	 * @return
	 */
	private DynamicObject getAuditTrialMemberByNumber(String number) {
		// Finds the member by number within the current model. The only caller reads just its id.
		QFilter filter = new QFilter("model", "=", this.getModelId());
		QFilter filter1 = new QFilter(NUMBER, "=", number);
		return BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,numebr,name", new QFilter[]{filter, filter1});

	}

	/**
	 * 获取默认的adjustModel
	 *
	 * @param defautSpread
	 * @return
	 */
	public AdjustModel buildDefaultAdjustModel(String defautSpread, AdjustModel adjust) {
		// Fills the given model in place and returns it. Scenario, year and period ids come from
		// this form's fields, and an empty field gives 0.
		adjust.setModelId(getModelId());
		adjust.setScenarioId(defaultIfNull(Objects::isNull, getModel().getValue("scenario"), 0L, v -> ((DynamicObject) v).getLong("id")));
		adjust.setYearId(defaultIfNull(Objects::isNull, getModel().getValue("year"),
				0L, v -> ((DynamicObject) v).getLong("id")));
		adjust.setPeriodId(defaultIfNull(Objects::isNull, getModel().getValue("period"), 0L, v -> ((DynamicObject) v).getLong("id")));
		// The audit trail is set only when that dimension exists, to the ManualJournal member's
		// id, or 0 if that member is not found.
		if (isExistAuditTrailDimension()) {
			adjust.setAudittrail(defaultIfNull(Objects::isNull, getAuditTrialMemberByNumber("ManualJournal"),
					0L, v -> ((DynamicObject) v).getLong("id")));
		}
		AdjustModelUtil.fillBack2AdjustModel(this, adjust, defautSpread);
		// The creation time, creator, status "0" and journal type 1 are defaults.
		// openAdjustOffsetEntry overwrites the journal type afterwards.
		adjust.setCreateTime(TimeServiceHelper.now());
		adjust.setCreatorId(getUserId());
		adjust.setStatus("0");
		adjust.setJournaltype(1);
		return adjust;
	}

	/**
	 * 获取默认的adjustModel
	 *
	 * @return
	 */
	public AdjustModel buildDefaultAdjustModel() {
		return buildDefaultAdjustModel(null, new AdjustModel());
	}

	/**
	 * Returns defaultValue when p accepts v, otherwise f(v). For example, an empty year field
	 * gives 0L, and a chosen year gives that DynamicObject's id.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
		if (p.test(v)) {
			return defaultValue;
		}
		return f.apply(v);
	}

	/**
	 * Reverse of getOpenType for process codes, compared case-insensitively. Any other value, null
	 * included, gives "elim".
	 */
	protected String getOpenTypeByProcess(String sProcess) {
		String opentype = "";
		if ("IRpt".equalsIgnoreCase(sProcess) || "CS".equalsIgnoreCase(sProcess) || "DADJ".equalsIgnoreCase(sProcess)
				|| "DEJE".equalsIgnoreCase(sProcess)) {
			opentype = "rpt";
		} else if ("ADJ".equalsIgnoreCase(sProcess) || "CCADJ".equalsIgnoreCase(sProcess) ||
				"CADJ".equalsIgnoreCase(sProcess) ||
				"EJE".equalsIgnoreCase(sProcess)) {
			opentype = "adjust";
		} else {
			opentype = "elim";
		}
		return opentype;
	}

	/**
	 * Reads the boolean parameter CM017 configured for the current model.
	 */
	protected boolean isCM017() {
		return ConfigServiceHelper.getBoolParam(getModelId(), "CM017");
	}

}
