package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {
	
	/**
	 * 设置货币币种值
	 */
	private void setCurrencyValue(boolean isDC) {
		// Every common dimension entry of the currency dimension gets the model's DC or EC member.
		// The adjust model is cached afterwards so the change carries to later requests.
		for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
			if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
				QFilter qFilter2 = new QFilter("model", "=", Long.valueOf(this.getAdjustModel().getModelId()));
				qFilter2.and("number", "=", isDC ? "DC" : "EC");
				DynamicObject cur = QueryServiceHelper.queryOne(
						DimEntityNumEnum.getEntieyNumByNumber("currency"), "id,number,name",
						new QFilter[] { qFilter2 });
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
				member.setDimension(com.getDimension());
				com.setMember(member);
			}
		}
		cacheAdjustModel(this.getAdjustModel());
	}
	
	/**
	 * 为旧表格补齐缺失的列，并刷新列名
	 */
	private void updateOldSheet() {
		indexMap = createOrGetIndexMap();
		if (!indexMap.containsKey("rate")) {
			// Both inserts below are positioned from the debit index read before any column is
			// added. The rate column goes at start + 4, after the columns added just before it.
			Integer start = indexMap.get("debit");
			getAdjustSheetHandler().addBeforeCvtMoneyColumn(start, null);
			getAdjustSheetHandler().addColumn(start + 4, "rate", ResManager.loadKDString("汇率", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]), false, null);
			// Row 0 holds the header, so number formats are applied from row 1.
			getAdjustSheetHandler().setColumnFormat(start + 4, 1, "#,##0.0000");
		}
		if (!indexMap.containsKey("summoney")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("金额", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(getAreaPositionManger().getCurrentMaxCol(), 1, "#,##0.00");
		}
		if (!indexMap.containsKey("entryrowtype")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("分录行类型", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("entrysource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("分录来源", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("linksource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("关联主附联动", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("ischanged")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("是否手工修改", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("calculatecontent")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("备注", "AdjustModelUtil_19", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		// Drop the cached index map, since the columns added above changed the positions. The
		// header refresh below rebuilds the map from the sheet.
		indexMap = null;
		// 刷新时，将列名刷新
		Map<String, String> nameMap = AdjustModelBuildServiceHelper.getColumnNameMap(getAdjustSheetHandler());
		AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet()).forEach((key, col) -> {
			String colName = nameMap.get(key);
			// Write each known column name into header row 0. Keys with no name keep their current
			// header.
			if (StringUtils.isNotEmpty(colName)) getAdjustSheetHandler().setCellValue(Integer.valueOf(0), col, nameMap.get(key));
		});
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The form works on a clone of the original entity type. The checked clone exception
			// is rethrown unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	// 设置默认值
	protected void setDefaultValue() {
		
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Map<String, String> cache = new HashMap<>(16);
		// The model field and the KEY_MODEL_ID page-cache entry are set only for a non-zero id.
		// buildOrgCache later parses that cache entry.
		if (modelId != 0) {
			getModel().setValue("model", modelId);
			cache.put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		if (isAddNew()) {
			// 从上下文获取参数信息，新增之后第一次写入到对象中
			// 初始化AdjustModel对象的信息
			this.getAdjustModel().setYearId(
					(Long) this.getView().getFormShowParameter().getCustomParam("yearId"));
			this.getAdjustModel().setPeriodId(
					(Long) this.getView().getFormShowParameter().getCustomParam("perioId"));
			this.getAdjustModel().setScenarioId(
					(Long) this.getView().getFormShowParameter().getCustomParam("scenarioId"));
			this.getAdjustModel().setLinkCreateType(
					(String) this.getView().getFormShowParameter().getCustomParam("linkcreatetype"));
			this.getAdjustModel()
					.setBussnesstype((String) this.getView().getFormShowParameter().getCustomParam("bussnesstype"));
			this.getAdjustModel().setName((String) this.getView().getFormShowParameter().getCustomParam("name"));
			this.getAdjustModel().setNumber((String) this.getView().getFormShowParameter().getCustomParam("number"));
			this.getAdjustModel().setProcess((String) this.getView().getFormShowParameter().getCustomParam("process"));
			this.getAdjustModel().setTemplatecatalog(
					this.getView().getFormShowParameter().getCustomParam("templatecatalog") == null ? "0"
							: this.getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
			this.getAdjustModel()
					.setDescription((String) this.getView().getFormShowParameter().getCustomParam("description"));
			// Without a mergeid parameter, the default consolidation org is used. The same id
			// becomes both the merge org and the owning org.
			long mergeid = this.getView().getFormShowParameter().getCustomParam("mergeid") == null
					? getDefaultCslOrg().getLong("id") : Long.parseLong(this.getView().getFormShowParameter()
							.getCustomParam("mergeid").toString());
			this.getAdjustModel().setMergeId(mergeid);
			this.getAdjustModel().setBelongOrg(mergeid);
			this.getAdjustModel().setEntrySource("0");
			String balancetype = this.getView().getFormShowParameter().getCustomParam("balancetype").toString();
			// An empty balancetype parameter defaults to 1. On a link page it is overwritten with
			// 2 further down.
			this.getAdjustModel().setBalancetype(StringUtil.isEmptyString(balancetype) ? 1 : Integer.parseInt(balancetype));
			this.getAdjustModel().setUpdatecycle("0");
			this.getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
			this.getAdjustModel().setMultiplecurrency((String) this.getFormCustomParam("multiplecurrency"));
			this.getAdjustModel()
					.setPermClass(this.getView().getFormShowParameter().getCustomParam("permclass"));
			// 设置过程
			setProcessValue(this.getAdjustModel().getProcess());
			// 设置币种成员
			setCurrencyValue("RAdj".equals(this.getAdjustModel().getProcess()));
		} else {
			DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust",
					Long.valueOf(this.getAdjustModel().getId()), Long.valueOf(getModelId()));
			if (perm != null) {
				this.getAdjustModel().setPermClass(perm.get("permclass"));
			}
		}
		// A zero merge id falls back to the default org. Otherwise the org's consolidation scheme
		// is copied into the model and the show parameter. The parameter is re-cached so later
		// reads see it.
		if (this.getAdjustModel().getMergeId() == 0) {
			this.getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		} else {
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter("id", "=", Long.valueOf(this.getAdjustModel().getMergeId())).toArray());
			if (merge != null) {
				getModel().setValue("cslscheme", Long.valueOf(merge.getLong("cslscheme")));
				this.getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
				this.getView().cacheFormShowParameter();
			}
		}
		// 币种
		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = this.getAdjustModel().getCvtBeforeCurrencyId();
		// With no pre-conversion currency id, the name passed by the caller is used. Otherwise the
		// name is looked up, and the text stays blank if nothing is found.
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext = !StringUtils.isBlank((String) this.getView().getFormShowParameter()
					.getCustomParam("foreigncurrencyName")) ? (String) this.getView().getFormShowParameter()
							.getCustomParam("foreigncurrencyName") : "";
		} else {
			QFilter filter = new QFilter("id", "=", Long.valueOf(cvtBeforeCurrencyId));
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		if (isLinkPage()) {
			this.getAdjustModel().setBalancetype(2);
		}
		// 折算前币种
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		getModel().setValue("linkcreatetype", this.getAdjustModel().getLinkCreateType());
		getModel().setValue("templatecatalog", this.getAdjustModel().getTemplatecatalog());
		getModel().setValue("number", this.getAdjustModel().getNumber());
		getModel().setValue("name", this.getAdjustModel().getName());
		getModel().setValue("journaltype", Integer.valueOf(this.getAdjustModel().getJournaltype()));
		getModel().setValue("description", this.getAdjustModel().getDescription());
		getModel().setValue("entity", Long.valueOf(this.getAdjustModel().getMergeId()));
		getModel().setValue("updatecycle", this.getAdjustModel().getUpdatecycle());
		getModel().setValue("entrysource", this.getAdjustModel().getEntrySource());
		getModel().setValue("balancetype", Integer.valueOf(this.getAdjustModel().getBalancetype()));
		// 权限类
		getModel().setValue("permclass", this.getAdjustModel().getPermClass());
		// 业务类型
		getModel().setValue("bussnesstype", this.getAdjustModel().getBussnesstype());
		Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(this.getAdjustModel().getBussnesstype()));
		ComboEdit combo = (ComboEdit) this.getView().getControl("bussnesstype");
		List<ComboItem> comboItems = new ArrayList<>(10);
		// The business type combo offers only these two types, labelled from the model's business
		// type names.
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())),
				BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())),
				BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
		combo.setComboItems(comboItems);
		// 多币种转换
		String multiplecurrency = this.getAdjustModel().getMultiplecurrency();
		String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext", "1".equals(multiplecurrency) ? strYes : strNo);
		// 录入模式
		String inputMode = this.getInputMode();
		// The button caption names the other mode: the debit-credit label while in summoney mode,
		// the amount label otherwise.
		String inputModeName = "summoney".equalsIgnoreCase(inputMode)
				? ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
		Map<String, Object> captionInfo2 = new HashMap<>(16);
		captionInfo2.put("text", new LocaleString(inputModeName));
		getView().updateControlMetadata("btn_inputmode", captionInfo2);
		getModel().setValue("inputmode", inputMode);
		// 从复制入口打开时选中“1”，否则为“0”
		getModel().setValue("combofield", this.isCopyFrom() ? "1" : Character.valueOf('0'));
		getPageCache().put(cache);
		this.cacheSpreadModel();
		
		// 已提交时权限类不可修改
		String status = getAdjustModel().getStatus();
		if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			getView().setEnable(Boolean.FALSE, new String[] { "permclass" });
		}
		
		// Clear the modified flag after the default values above have been written.
		this.setModifyStatus(false);
	}
	
	private boolean isCopyFrom() {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
	}
	
	private String getInputMode() {
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
				ModelUtil.queryApp(getView()));
		// With no saved user selection, the mode is summoney; otherwise the saved issummury flag
		// picks summoney or debit.
		return userSelectModel == null ? "summoney" : userSelectModel.isSummury() ? "summoney" : "debit";
	}
	
	// 录入模式
	private void setInputMode(boolean isSummury) {
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
				ModelUtil.queryApp(getView()));
		// Persist the chosen input mode in the user's selection, clearing onlyModel on save.
		userSelectModel.setOnlyModel(false);
		userSelectModel.setIsSummury(isSummury);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}
	
	// 缓存组织数据
	private void buildOrgCache() {
		// Both page-cache entries must hold numeric ids here, or parseLong throws. KEY_MODEL_ID is
		// written only by setDefaultValue for a non-zero model.
		Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
		Long orgId = Long.parseLong(getPageCache().get("entryOrgId"));
		AdjustModel am = getAdjustModel();
		DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
		// 组织相关的缓存信息
		getPageCache().put("entryOrgName", mem.getString("name"));
		getPageCache().put("entryOrgNumber", mem.getString("number"));
		QFilter filter1 = new QFilter("number", "=", mem.getString("currency.number"));
		QFilter filter2 = new QFilter("model", "=", modelId);
		DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number",
				new QFilter[] { filter1, filter2 });
		// The org currency is matched by number within this model. If none matches, the cached
		// currency entries keep their previous values.
		if (currency != null) {
			getPageCache().put("entryOrgCurrency", currency.getString("id"));
			getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
		}
		// 业务类型
		Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));
		// 多币种转换
		String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext",
				"1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);
		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext = !StringUtils
					.isBlank((String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
							? (String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName")
							: "";
		} else {
			QFilter filter = new QFilter("id", "=", Long.valueOf(cvtBeforeCurrencyId));
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		this.setModifyStatus(false);
	}
	
	/**
	 * 设置列显示
	 */
	private void setColumnVisble() {
		List<Integer> effectRowList = getRealEffectRows();
		boolean isNeedInitF7 = false;
		
		// group 1: 需要处理的列。借贷模式，只展示借贷金额，汇率；金额式只展示金额，汇率
		boolean isDebit = "debit".equalsIgnoreCase(getModel().getValue("inputmode").toString());
		boolean isConvert = isMultipleCurrency();
		// group 2： 是否展示其他币种的金额
		boolean isShowOtherCurrency = "1".equals(getPageCache().get("showMoreCurrencyValue"));
		// group 3： 是否展示各行成员相同的维度列
		boolean isShowSameColmun = effectRowList.size() < 2 || !ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),
				"CM051") || isBtnKeyShow("btn_showsamecolmun");
		
		for (String colKey : getAreaPositionManger().createOrGetIndexMap().keySet()) {
			Colmun colmun = getAreaPositionManger().getColmunBySign(colKey);
			if (colmun == null) continue;
			
			int colIndex = getAreaPositionManger().getColIndexBySign(colKey);
			boolean isHidden = false;
			
			// Bookkeeping columns are always hidden, whatever the input mode.
			if ("entrysource".equals(colKey) || "entryrowtype".equals(colKey)
					|| "linksource".equals(colKey) || "ischanged".equals(colKey)) {
				isHidden = true;
			} else if (colKey.equals("calculatecontent")) {
				isHidden = !isBtnKeyShow("btn_showcalcount");
			} else if (colKey.equals("summoney")) {
				isHidden = isDebit;
			} else if (colKey.equals("rate")) {
				isHidden = !isConvert;
			} else if (colKey.equals("debit") || colKey.equals("credit")) {
				isHidden = !isDebit;
			} else if (colKey.equals("cvtbeforesummoney")) {
				// Pre-conversion amounts show only for multi-currency entries, and only in the
				// matching input mode.
				isHidden = isDebit || !isConvert;
			} else if (colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")) {
				isHidden = !isDebit || !isConvert;
			} else if (colKey.contains("_")) {
				if (!isShowOtherCurrency) {
					isHidden = true;
				} else if (colKey.startsWith("summoney")) {
					isHidden = isDebit;
				} else if (colKey.startsWith("debit") || colKey.startsWith("credit")) {
					isHidden = !isDebit;
				} else if (colKey.startsWith("rate")) {
					isHidden = !isConvert;
				}
			} else if (colmun.getDim() != null) {
				// 实体、科目和币种列不隐藏
				if (isShowSameColmun || "Entity".equals(colmun.getDim().getNumber())
						|| "Account".equals(colmun.getDim().getNumber())
						|| "Currency".equals(colmun.getDim().getNumber())) {
					isHidden = false;
				} else {
					// 所有行成员相同时隐藏该列，并将该成员作为默认值
					Set<Long> membIdList = effectRowList.parallelStream()
							.map(r -> (Long) getEffectiveSheet().getCell(r.intValue(), colIndex).getUserObject("membid", Long.valueOf(0L)))
							.collect(Collectors.toSet());
					
					Long memId;
					// This branch runs only with two or more effective rows, because fewer rows
					// set isShowSameColmun. The column is hidden only when every row holds the
					// same valid member id. That id becomes the column default; otherwise the
					// default is reset to 0.
					if (membIdList.size() == 1 && LongUtil.isvalidLong(memId = membIdList.iterator().next())) {
						isHidden = true;
						colmun.setDefaultValue(memId);
					} else {
						colmun.setDefaultValue(0L);
					}
				}
			}
			// Skip a column only when it is already initialised and its hidden state is unchanged.
			// The XOR is true only when the stored and new states differ, so a column's visibility
			// is written on first pass or on a real change.
			if (!colmun.isInit() && !(colmun.isHidden() ^ isHidden)) continue;
			
			colmun.setHidden(isHidden);
			colmun.setInit(false);
			getAdjustSheetHandler().setColumnVisible(new int[] { colIndex }, !isHidden);
			if (colmun.getDim() != null) isNeedInitF7 = true;
		}
		
		// F7 controls are initialised once after the loop, and only if a dimension column's
		// visibility was actually written.
		if (isNeedInitF7) this.initCommonF7();
	}
}
