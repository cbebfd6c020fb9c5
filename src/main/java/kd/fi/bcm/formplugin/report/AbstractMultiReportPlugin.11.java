package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,BeforeF7SelectListener {
    

    protected ReportCacheService cacheService;

    private ReportTabModel currTabModel;
    

    private Map<String,Map<String,Map<String,String>>> result = new HashMap<String, Map<String,Map<String,String>>>(8);
    
    protected boolean checkRep;
    


	/**
	 * 属性改变事件；
	 * 
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//流程类型变化
		Object beforeType = getView().getFormShowParameter().getCustomParam("before_processtype");
		Object type = getView().getFormShowParameter().getCustomParam("processtype");
		//添加捷径快速选择
		if("shortcut_select".equals(e.getProperty().getName())) {//捷径快速选择处理
			String newvalue = (String) e.getChangeSet()[0].getNewValue();
			
			resetFormShowParameter(beforeType, type, newvalue);
			
			//需要自动保存
			if(needAutoSave() && !this.checkPeriodCanNotSave()) {
				String oldvalue = (String) e.getChangeSet()[0].getOldValue();
				
				//缓存新旧捷径值，供确认回调使用
				getPageCache().put("shortcutchangevalue", newvalue + ';' + oldvalue);
				
				this.showConfirm(
						 ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "shortcutchgcallback");
			}else {
				
				// 加载方案数据
				loadReportDataSelectScheme(newvalue, true);
				
			}
		}
		else if (!"spreadf7type".equals(e.getProperty().getName())
				&& !this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified() && !this.isWorkPaperTemplate()
				&& !"attachmenttype".equals(e.getProperty().getName())) {
			// 新值为空时恢复旧值
			 if(e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
				 DynamicObject newMember = (DynamicObject) e.getChangeSet()[0].getNewValue();
				 if(newMember==null) {
					newMember = (DynamicObject) e.getChangeSet()[0].getOldValue();
					this.getModel().setValue(e.getProperty().getName(), newMember.get("id"));
				 }
			 }
			
		} 
		else if (this.checkControlKeyPrefix(this.getView(), e.getProperty().getName())
				&& !e.getProperty().getName().endsWith("_id")) {
			// 获取当前值
			DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// 获取字段key英文标识
			String propname = e.getProperty().getName();
			// 判断当前改变值不为空
			if (member != null) {
				// Marks this control as handled in the thread cache, so that a shortcut scheme
				// applied later in the same request skips it and does not overwrite the value the
				// user just picked.
				ThreadCache.put(propname, propname);
				List<IDimension> pageDimensions = this.getSpreadModel().getFilter().getPageDomain().getDimensions();
				// Taken before the model is reinitialised so a later period or year switch can
				// detect that a different template version now applies.
				BigDecimal versionNumber = this.getTemplateModel().getVersionNumber();
				
				if("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname)) {
					//根据流程、审计线索成员重设流程类型
					resetFormShowParameter(beforeType, type,member.getString("number"));
				}
				
				// 场景切换时按场景期间设置期间维度值
				if ("bcm_scenemembertree".equals(propname) && this.checkPeriodInPage()) {
					// Init mode keeps the period assignment from firing its own change handling
					// while the scene change is still being processed.
					this.getModel().beginInit();
					if (!((DynamicObjectCollection) member.get("sceneperiod")).isEmpty()) {
						Long periodid = ((DynamicObject) ((DynamicObjectCollection) member.get("sceneperiod")).get(0))
								.getDynamicObject("fbasedataid").getLong("id");
						// 设置时间维度值
						this.getModel().setValue("bcm_periodmembertree", periodid);
						this.getView().updateView("bcm_periodmembertree");
					}
					this.getModel().endInit();
				}
				// 重新初始化报表模型
				if (this.isReportPropertyChanged(propname) || this.isWorkPaperTemplate()) {
					boolean result = this.reInitModel();
					// A false result rolls the control back to the old value. This includes the
					// case where checkRep is set and the report id did not change.
					if (!result) {
						// 设置为之前数据
						member = (DynamicObject) e.getChangeSet()[0].getOldValue();
						this.getModel().setValue(e.getProperty().getName(), member.get("id"));
					}
				}
				// 财年、期间切换时校验组织是否生效
				if ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname)) {
					// 未生效时提示并恢复旧值
					boolean isEffect = this.checkEffivePeriod();
					if (!isEffect) {
						if (this.isWorkPaperTemplate()) {
							// For work paper templates the new period or year is kept without a
							// tip, and the cache push at the end is skipped.
							return;
						}
						this.getView().showTipNotification(ResManager
								.loadKDString("当前组织在所选财年期间未生效。", "MultiTabWorkPaperPlugin_2", "fi-bcm-formplugin", new Object[0]));
						member = (DynamicObject) e.getChangeSet()[0].getOldValue();
						// Restores the old value directly on the data entity inside init mode with
						// the dirty flag cleared, so the form is not marked changed.
						this.getModel().beginInit();
						this.getModel().setDataChanged(false);
						this.getModel().getDataEntity().set(e.getProperty().getName(), member);
						this.getView().updateView(propname);
						this.getModel().endInit();
						// Returning here also skips forcePushCache and the removal of
						// isIgnoreChangeSaved at the end of this method.
						return;
					}
				}
				//记录所选维成员并同步到表格过滤
				this.rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
				if (!this.isVarDimension(propname)) {
					// Re-read from the model because member may have been replaced by the old
					// value above.
					member = (DynamicObject) this.getValue(e.getProperty().getName());
					this.setDynaFilter2SpreadFilter(member);
				}
				
				//非工作底稿切换期间或财年后版本变化时重新加载报表
				if (!this.isWorkPaperTemplate() && ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname))) {
					BigDecimal newVersionNumber = this.getTemplateModel().getVersionNumber();
					if (!newVersionNumber.equals(versionNumber)) {
						String postmanSerial = (String) this.getFormCustomParam("reportpostman");
						if (StringUtils.isEmpty(postmanSerial)) {
							throw new KDBizException("not found ReportPostman Info!");
						}
						// The postman is updated with the new period or year id and serialized
						// back into the custom parameter, so later reloads start from the new
						// selection.
						AbstractReportPostman postman = (AbstractReportPostman) this.deSerializedBytes(postmanSerial);
						Long mId = (Long) member.get("id");
						if ("bcm_periodmembertree".equals(propname)) {
							postman.setPeriodPK(mId);
						}
						if ("bcm_fymembertree".equals(propname)) {
							postman.setYearPK(mId);
						}
						this.clearCommonDimensionInfo();
						this.collectCommonDimensionInfo(postman);
						this.getCommonFilterDimensionInfo();
						this.checkPeriodAndScene(pageDimensions);
						this.loadReport();
						getView().getFormShowParameter().setCustomParam("reportpostman",
								this.toByteSerialized(postman));
						// The report was fully reloaded for the new version, so the usual refresh
						// steps below are not run.
						this.destory();
						return;
					}
				}
				// 重新初始化捷径方案选择
				if (("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname) || "bcm_currencymembertree".equals(propname) || propname.startsWith("bcm_userdefinedmembertree"))) {
					// 添加匹配方案标识
					ThreadCache.put("matchpcscheme", true);
					this.initShortcutSelectCombo();
					ThreadCache.remove("matchpcscheme");
				}

				if (this.isWorkPaperTemplate() || this.isReportPropertyChanged(propname)) {
					this.reloadReportSchema();
				}
				this.refreshReport();
				if ("bcm_entitymembertree".equals(propname) || "bcm_fymembertree".equals(propname)
						|| "bcm_periodmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)) {
					// 初始化工具栏状态
					this.initBtnState();
				} else if ("bcm_audittrialmembertree".equals(propname) || "bcm_processmembertree".equals(propname)) {
					// 设置保存按钮状态
					this.setSaveBtnEnabe();

				}
				// 更新底部链接状态
				intWeaveInfo();
				changeDataUnitDisplay();
				//更新前端表格数据
				if(!this.noEntity()) {
					if (!this.isWorkPaperTemplate()) {
						this.updateClientSpreadValues();
					}
					this.callBackControlSpreadStyle(null);	
				}
				if(DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
					this.setPageComponentEnable();
				}
				
			} else {//新值为空时恢复旧值
				member = (DynamicObject) e.getChangeSet()[0].getOldValue();
				getModel().getDataEntity().set(e.getProperty().getName(), member);
			}
			//删除该缓存标识
			this.removeCache("isIgnoreChangeSaved");
			
		}
		// Runs on every path that does not return early, so page cache changes made above are
		// kept.
		this.forcePushCache();
		
	}
	
	private void resetFormShowParameter(Object beforeType, Object type, String numOrEntity) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		//组织
		Pair<Long, String> longStringPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(this.getModelNumber(), (Long) longStringPair.p1);

		DynamicObject audObj =null;
		if(getModel().getDataEntityType().getProperties().containsKey("bcm_audittrialmembertree")) {
			// A dimension placed on rows or columns counts as having no page member, so its number
			// becomes "".
			audObj =this.isOnRowOrColDim(DimTypesEnum.AUDITTRIAL.getNumber()) ? null : (DynamicObject) this.getModel().getValue("bcm_audittrialmembertree");
		}
		String audNumber  =audObj==null?"": audObj.getString("number");
		
		DynamicObject processObj =this.isOnRowOrColDim(DimTypesEnum.PROCESS.getNumber()) ? null : (DynamicObject) this.getModel().getValue("bcm_processmembertree");
		String processNumber  =processObj==null?"": processObj.getString("number");
		// Switches to cste for the combined shortcut, or for CSTE process with EntityInput audit
		// trail (either way round) on a non-leaf entity.
		if("CSTE#EntityInput".equals(numOrEntity) || ("CSTE".equalsIgnoreCase(numOrEntity) && "EntityInput".equals(audNumber) && !entity.isLeaf())  || ("EntityInput".equalsIgnoreCase(numOrEntity) && "CSTE".equals(processNumber) && !entity.isLeaf())) {
			// The original process type is saved only once, so repeated switches into cste can
			// still restore the first one.
			if(beforeType==null) this.getView().getFormShowParameter().setCustomParam("before_processtype", type);
			this.getView().getFormShowParameter().setCustomParam("processtype", "cste");
		}else {
			if(beforeType!=null) this.getView().getFormShowParameter().setCustomParam("processtype", beforeType);
		}
		// Persists the changed custom parameters so later requests see them.
		this.getView().cacheFormShowParameter();
	}
	
	// 不允许切换到当前情景或期间下不存在的维成员
	private void checkPeriodAndScene(List<IDimension> dimensions) {
		Set<String> excludedDims = new HashSet<>();
		// Fiscal year is never checked against the member list.
		excludedDims.add("bcm_fymembertree");
		String period = "Period";
		String scenario = "Scenario";
		Map<String, String> maps = new HashMap<>(16);
		for (IDimension dimension : dimensions) {
			// Only the first member of each page dimension is taken as the current Period or
			// Scenario.
			IDimMember dimMember = (IDimMember) dimension.getMembers().get(0);
			if ("Period".equals(dimMember.getDimension().getNumber())
					|| "Scenario".equals(dimMember.getDimension().getNumber())) {
				maps.put(dimMember.getDimension().getNumber(), dimMember.getNumber());
			}
		}
		for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
			List<Member> members = e.getMembers();
			if (null != members && !members.isEmpty()) {
				String entityNum = e.getDimension().getMemberEntityNumber();
				if (excludedDims.contains(entityNum)) {
					continue;
				}
				Member m = members.get(0);
				String oldDimMemberNum = maps.get(m.getDimension().getNumber());
				String ctrlKey = sugarF7Key(entityNum, e.getDimension().getNumber());
				Set<String> allMembers = this.getAllMemberNumbers(ctrlKey);
				// Only period and scene controls can fail here. A Period or Scenario with no page
				// member gives a null number, which a set without null entries never contains.
				if (!allMembers.contains(oldDimMemberNum)
						&& (entityNum.equals("bcm_periodmembertree") || entityNum.equals("bcm_scenemembertree"))) {
					throw new KDBizException(ResManager.loadKDString("该版本在当前情景或期间不存在", "AbstractMultiReportPlugin_832", "fi-bcm-formplugin", new Object[0]));
				}
			}
		}
	}

	protected boolean checkEffivePeriod() {
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
		Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(), getSchemeId(),
				sceneId, yearid, periodid, Pair.onePair((Supplier<String>) () -> "currency.number, currency.name, simplename,",
						(Function<DynamicObject, Map>) obj -> {
							Map<String, Object> map = new HashMap<>(16);
							map.put("currency.name", obj.getString("currency.name"));
							map.put("currency.number", obj.getString("currency.number"));
							return map;
						}));
		MemberTreeNode currentOrgNode = orgCache.get(this.getCurrentOrgInfo().p1);
		if (null == currentOrgNode) {
			// The current organisation is not in the organisation tree for the selected scene,
			// year and period.
			return false;
		}
		return true;
	}

	/**
	 * 按捷径方案设置页面维度成员并刷新报表
	 * @param combine 方案编码
	 * @param isRefresh 是否刷新报表
	 * @return 方案编码
	 */
	protected String loadReportDataSelectScheme(String combine, boolean isRefresh) {
		// 页面自定义选择不处理
		if ("custom".equals(combine)) {
			return "custom";
		}
		ReportDataSelectScheme rdss = this.getReportDataSelectScheme(getSchemeContext(getModelId(), getTemplateId()),
				this.getReportDataSelectSchemeType());
		ReportDataSelectScheme.filterByTemplate(this.getTemplateModel(), rdss);
		if (rdss == null) {
			return "custom";
		}
		Map<String, SimpleIDNumberTreeNode> details = null;
		// With an explicit number the scheme is looked up by number. Otherwise the scheme is
		// matched against the real organisation and current filter, and its number is returned
		// instead.
		if (StringUtils.isNotEmpty(combine)) {
			details = rdss.searchTreeNodeSchemeByNumber(combine);
		} else {
			ReportDataScheme scheme = (ReportDataScheme) rdss.searchSchemeByFilter((Long)getRealOrgInfo().p1, this.getSpreadModel().getFilter());
			if (scheme != null) {
				details = scheme.getTreeNodeSchemeDetails();
				combine = scheme.getNumber();
			}
		}
		// 仅在匹配到方案明细时设置维成员
		if (null != details && !details.isEmpty()) {
			DynamicObject dy = this.getModel().getDataEntity();
			details.forEach((k, v) -> {
				// 获取控件标识
				String realKey = ReportDataSelectScheme.getCtrlKey(k);
				//跳过本次属性改变已处理的控件
				if ((ThreadCache.get(realKey) == null || !ThreadCache.get(realKey).toString().equals(realKey)) && dy.getDynamicObjectType().getProperty(realKey)!=null) {
					DynamicObject periodDyo = null;
					if(getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree") && getModel().getValue("bcm_periodmembertree")!=null) {
						periodDyo = (DynamicObject) getModel().getValue("bcm_periodmembertree");
					}
					// 设置pagefilter 关联维度过滤 
					ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(this.getSpreadModel(), v,periodDyo);
					// 更新控件值
					dy.set(realKey, ReportDataScheme.queryDynamicObjectById(v));
					this.getView().updateView(realKey);
					this.rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
				}
			});
			// The schema is reloaded only if a report model could be built for the new members.
			if (this.reInitModel()) {
				this.reloadReportSchema();
			}
			// Page members changed, so the cached member list must be rebuilt.
			this.getSpreadModel().getFilter().getPageDomain().resetCachedMemberList();
			this.initBtnState();
			this.setSaveBtnEnabe();
			if (isRefresh) {
				this.refreshReport();
				this.changeDataUnitDisplay();
				// 更新前端控件数据
				this.updateClientSpreadValues();
				this.callBackControlSpreadStyle(null);
			}
			return combine;
		}
		return combine;
	}
	protected void setSaveBtnEnabe() {
		if (this.isNormal() && !this.noEntity()) {
			boolean existAuditTrailDimension = this.isExistAuditTrailDimension();
			Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
			String auditTrailMemberNumber = pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null
					? pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).p2 : "";
			//审计线索成员为空或不存在审计线索维度时允许保存
			if (StringUtils.isEmpty(auditTrailMemberNumber) || !existAuditTrailDimension) {
				// The early return leaves the read-only checks below unapplied for this case.
				this.setRPTEnable(true, "btn_save");
				return;
			} else {
				EffectCombChecker ecc = new EffectCombChecker(this.getModelId());
				if (!ecc.checkAtCanWrite(auditTrailMemberNumber) && existAuditTrailDimension) {
					this.setRPTEnable(false, "btn_save");
				} else {
					this.setRPTEnable(true, "btn_save");
				}
			}
		}
		// 仅限查看权限的单独处理
		this.setRPTEnable(!this.isOnlyRead(), "btn_save", "btn_complete", "btn_checkupchk", "btn_convert",
				"btn_datacollect");

		// 判断当前模板是否只读
		if (!this.isOnlyRead() && this.getTemplateModel().getIsOnlyRead()) {
			// Template read-only only matters when the permission check has not already disabled
			// the button.
			this.setRPTEnable(!this.getTemplateModel().getIsOnlyRead(), "btn_save");
		}
	}


	private boolean isOnlyRead() {
		boolean isOnlyRead = false;
		String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
		// The permission arrives as a string, so it is compared with the string form of the enum
		// value.
		if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue)) {
			isOnlyRead = true;
		}
		return isOnlyRead;
	}
	
	protected boolean isWorkPaperTemplate() {
		if (this.getTemplateModel().getTemplateType() == null) {
			return false;
		}
		// A template with no type is never treated as a work paper.
		return this.getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
	}
	
	
	protected boolean isFromQuery() {
		String processType= (String) this.getView().getFormShowParameter().getCustomParam("processtype");
		if("query".equals(processType))return true;
		return false;
	}

	private void setDynaFilter2SpreadFilter(DynamicObject member) {
		// 页面维度处理
		IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
		dim.addMember(m);
		if (this.getSpreadModel().getFilter().getPageDomain().containsDimension(dim)) {
			// 切换场景时同步期间维度
			if(dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber()) && getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree") && getModel().getValue("bcm_periodmembertree")!=null) {
				DynamicObject pmember = (DynamicObject)getModel().getValue("bcm_periodmembertree");
				IDimension pdim = ObjectConvertUtils.toIDimension(pmember.getDynamicObject("dimension"));
				IDimMember pm = ObjectConvertUtils.toDimMember(pmember, pdim);
				pdim.addMember(pm);
				this.getSpreadModel().getFilter().changePageDim(pdim);
			}
			this.getSpreadModel().getFilter().changePageDim(dim);
		}
		// 行列过滤处理
		else if (this.getSpreadModel().getFilter().getFilterDomain().containsDimension(dim)) {
			((DimMember) m).setId(member.getLong("id"));
			if (member.get("parent") != null) {
				((DimMember) m).setPar_SonNum(member.getString("parent.number") + "_" + member.getString("number"));
			}
			this.getSpreadModel().getFilter().changeFilterDim(dim, this.getSpreadModel());
			LinkReportUtil.changeRCSysValue(dim, this.getSpreadModel());
		}
	}

	private boolean reInitModel() {
		DynamicObject report = this.queryReportRecord(this.commonFilterMap(), "id,template.id");
		ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		// No report record exists for the current members, so the tab drops its report id. A
		// non-work-paper tab then needs a template that matches, or the switch fails.
		if (report == null) {
			tabInfo.setReportId(null);
			// 新模型是否存在对应的模版
			if (!this.isWorkPaperTemplate()) {
				boolean result = this.setRightTempalteId(tabInfo);
				if (!result) {
					return false;
				}
			}
		} else {
			if (checkRep&&tabInfo.getReportId() != null && report.getString("id").equals(tabInfo.getReportId().toString()))
				return false;
			tabInfo.setReportId(report.getLong("id"));
			tabInfo.setTemplateId(report.getLong("template.id"));
		}
		ReportTabModel tabModel = this.cacheService.getReportModelByForce(tabInfo);
		this.correctModelFilter(tabModel);
		// The new model shares the current filter object, and the row and column filter dimensions
		// are then applied to its spread model.
		tabModel.getSpreadModel().setFilter(this.getSpreadModel().getFilter());
		for (IDimension member : this.getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
			tabModel.getSpreadModel().getFilter().changeFilterDim(member, tabModel.getSpreadModel());
			LinkReportUtil.changeRCSysValue(member, tabModel.getSpreadModel());
		}
		// The current template, spread and tab model are swapped before caching, so the cached
		// state matches the new report.
		this.template = tabModel.getTemplateModel();
		this.spread = tabModel.getSpreadModel();
		this.currTabModel = tabModel;
		this.cacheCurrentTabModel();
		this.cacherReportTabManager();
		return true;
	}
}
