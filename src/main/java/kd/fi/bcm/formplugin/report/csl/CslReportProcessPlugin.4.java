package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * Consolidated-report form plugin: guards single-report collection with several business checks,
 * and after saving at the CSTE input node runs the audit trail and resets translation status.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	/**
	 * Each check throws KDBizException, which stops collection before the scheme dialog opens. The
	 * period check runs first, so a closed period is reported ahead of permission or process
	 * errors.
	 */
	private void actionSchemeCollect() {

		Long modelid = getModelId();
		// 判断当前组织数据期间是否开启
		this.handlePeriodManager(modelid);
		//检查当前维护单位是否有写入权限
		this.checkOrgMemberPerm(modelid);
		//合并节点需切换至CSTE过程
		this.checkProcess();

		// 是否存在智能合并流程中的组织
		this.checkMergeECFlowstatusOfOrg(modelid);
		// 校验维护单位能否执行采集
		this.handleEntVersion(modelid);

		// 方案ID列表
		List<Long> schmeIds = this.getSchemeIds();
		// Only schemes left after filtering are offered. An empty list shows a tip instead of
		// opening the dialog.
		if (!schmeIds.isEmpty()) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setMultiSelect(false);
			OpenStyle openStyle = showParameter.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960");
			css.setHeight("580");
			openStyle.setInlineStyleCss(css);
			showParameter.setBillFormId("bcm_isscheme");
			showParameter.setShowTitle(false);
			showParameter.setMultiSelect(false);
			showParameter.setLookUp(true);
			showParameter.setCustomParam("modelid", modelid);
			showParameter.setFormId("bcm_inte_listf7");
			// Limits the single-select lookup list to the filtered ids. The choice comes back
			// through the "btn_schemecollect" callback.
			ArrayList<QFilter> filters = Lists.newArrayList(new QFilter[] { new QFilter("id", "in", schmeIds) });
			showParameter.getListFilterParameter().setQFilters(filters);
			showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
			this.getView().showForm(showParameter);
		} else {
			getView().showTipNotification(ResManager.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	// 当前组织未版本化时不能执行采集
	private void handleEntVersion(Long modelid) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		// A true result means the entity is not versioned for this scenario, year and period, so
		// collection is refused.
		boolean isEnver = MergeControlHelper.isQuoteLocked(modelid, scene.p1, yearPair.p1, periodPair.p1,
				entityPair.p1);
		if (isEnver) {
			throw new KDBizException(ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6",
					"fi-bcm-business", new Object[] {}));
		}
	}

	/**
	 * Filters the list in place: it is cleared and refilled from the query result. Ids whose
	 * source product is not the EAS report or EAS accounting product are dropped.
	 */
	private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {

		// Returning early skips the query when there are no ids.
		if (schmeIds.isEmpty()) {
			return;
		}
		//只保留来源系统为EAS报表或EAS账务的集成方案
		QFBuilder qf = new QFBuilder("id", "in", schmeIds);
		qf.add("issrc.number", "in",
				new String[] { IntegrateProductEnum.EASREPProduct.getNumber(), IntegrateProductEnum.EASACCProduct.getNumber() });
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
		schmeIds.clear();
		for (DynamicObject dyn : dyns) {
			schmeIds.add(dyn.getLong("id"));
		}
	}

	private void handlePeriodManager(Long modelid) {
		// Model parameter CM012 turns on period control. When it is off, no period check is done.
		boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
		if (periodManage) {
			Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
			Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
			Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
			Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
			Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
			Boolean dataStatus  = PeriodSettingHelper.checkPeriodStatus(modelid,entityPair.p2,scene.p1,yearPair.p1,periodPair.p1,"datastatus");
			// A null status counts the same as a closed period.
			if (dataStatus == null || !dataStatus) {// 数据期间未开启或已关闭
				throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21",
						"fi-bcm-formplugin", new Object[] {}));
			}
		}
	}

	private void checkMergeECFlowstatusOfOrg(Long modelid) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
		//获取组织真正币种
		Pair<Long, String> currencyRealPair = currencyPair;
		// For any currency other than EC, look up the entity's own currency so it can be compared
		// below.
		if (!"EC".equals(currencyPair.p2)) {
			Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid,
					new Long[] { entityPair.p1 });
			currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1, currencyDynaByOrgId.get(entityPair.p1).p2);
		}

		// 指定期间、组织是否已经录入智能合并，且当前币、当前组织报表的智能合并默认币流程状态是已提交或已归档
		Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1,
				new Long[] { entityPair.p1 });

		// Collection is blocked only when the entity is in the submitted or archived set and the
		// current currency is EC, DC or the entity's own currency. A currency that differs from
		// the entity's own currency passes.
		if (!orgSet.isEmpty() && ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
			throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。",
					"CslReportProcessPlugin_13", "fi-bcm-formplugin", new Object[] {}));
		}
	}

	/**
	 * 检查当前维护单位是否有写入权限
	 */
	private void checkOrgMemberPerm(Long modelid) {
		// Models in this set skip the per-entity write-permission check.
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelid)) {
			return;
		}
		Pair<Long, String> entityPair = this.getCurrentReportCommonParam4Pair()
				.get(SysDimensionEnum.Entity.getNumber());
		Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid,
				DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(entityPair.p1);
		if (!PermissionServiceImpl.getInstance(modelid).isAllWritePerm(orgDimId, "bcm_entitymembertree",
				orgIds)) {
			throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14",
					"fi-bcm-formplugin", new Object[] {}));
		}

	}

	private void checkProcess() {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entityPair.p1);
		// Only non-leaf entities need the Process member to be CSTE. Leaf entities pass whatever
		// the process is.
		if (!org.isLeaf()) {
			Map<String, String> commonMap = this.getCommonMemberMap();
			String process = commonMap.get("Process");
			if (!"CSTE".equals(process)) {
				throw new KDBizException(ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。",
						"CslReportProcessPlugin_27", "fi-bcm-formplugin", new Object[] {}));
			}
		}
	}

	/**
	 * 根据场景、年、期间、组织，过滤出有效的方案
	 */
	private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {

		Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String entity = map.get(DimTypesEnum.ENTITY).toString();
		// Each call narrows the same list in place, first by scenario and date, then by the year,
		// entity and period member mappings.
		IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(),scenario, period, year, schemeIds);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(),DimTypesEnum.YEAR.getNumber()),schemeIds, year);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(),DimTypesEnum.ENTITY.getNumber()),schemeIds, entity);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(),DimTypesEnum.PERIOD.getNumber()),schemeIds, period);

	}

	/**
	 * 根据分配范围，过滤出有效的方案，需要考虑维度成员排除
	 */
	public void filterSchemeAssignOrg(List<Long> schmeIds) {
		if (schmeIds.isEmpty()) {
			return;
		}
		String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range,applytype";
		// Sorted by scheme, then applytype descending, so a scheme's include rows are applied
		// before its "0" exclude rows. If scheme 7 is included through a parent range but excluded
		// for this entity, the later exclude removes it.
		DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load(
				"bcm_isschemeassignentity",
				selectProperties, new QFilter("scheme", "in", schmeIds).toArray(), "scheme, applytype desc");
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Set<Long> temp = new HashSet<Long>();
		for (DynamicObject schemeAssign : schemeAssignEntitys) {

			DynamicObject entity = schemeAssign.getDynamicObject("entity");
			DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
			if (schemeDyn == null) {
				continue;
			}
			// A null entity marks a custom-member row, which uses the property value instead. Rows
			// with an empty property value are skipped.
			Long mId = 0l;
			String mnumber = null;
			boolean isCustom = false;
			// 自定义成员使用属性值
			if (entity == null) {
				isCustom = true;
				DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
				if (ObjectUtils.isEmpty(propertyvalue)) {
					continue;
				}
				mId = propertyvalue.getLong("id");
				mnumber = propertyvalue.getString("number");
			} else {
				mId = entity.getLong("id");
				mnumber = entity.getString("number");
			}

			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
					RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, this.getModelId());
			String applytype = schemeAssign.getString("applytype");
			// The current entity is matched by member number, not by id.
			rangItem.matchItems(c -> {
				// 按编码匹配当前组织
				if (kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
					if ("0".equals(applytype)) {
						temp.remove(schemeDyn.getLong("id"));// 不包含排除
					} else {
						temp.add(schemeDyn.getLong("id"));// 包含加入
					}
				}
			});

		}
		// The list is replaced with the set contents, so the original order is lost, and a scheme
		// with no matching include row is dropped.
		schmeIds.clear();
		schmeIds.addAll(temp);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The page stays locked while data reloads and is released once the reload and cell
		// restore are done.
		BcmDLockUtil.lockOpenReport(this.getView().getPageId());
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
				"AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
		// Only shortcut_select or properties whose names start with "bcm" count as data changes.
		// The selected cell is saved before super reloads and selected again afterwards, and -1
		// means no cell was selected.
		boolean isChangeData =  "shortcut_select".equals(e.getProperty().getName()) || e.getProperty().getName().startsWith("bcm");
		//处理页面单元格状态
		if (isChangeData && getSpreadSelector(false) != null) {
			this.getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
		}
		super.propertyChanged(e);
		//处理页面单元格状态
		if ( isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1 ) {
			selectCell(getCurrentReportTabInfo().getSelRow(),getCurrentReportTabInfo().getSelCol());
		}
		BcmDLockUtil.canUnlockOpenReport(this.getView().getPageId());
		forcePushCache();
		showTipsUpdateTemplate();
		mutexControl(); // 互斥提示
		this.getView().hideLoading();
	}

	@Override
	public void updateClientSpreadValues() {
		super.updateClientSpreadValues();
		// Anchoring only applies to consolidated reports.
		if (!isCsl()) {
			return;
		}
		anchor();
	}

	@Override
	public void actionSave() {
		checkPerm("btn_save");
		// 模型校验不通过时不保存
		if (this.checkmodelWhenSave()) {
			this.endSave();
			return;
		}
		if (isCsl()) {
			// For AT totals the save goes through the spread JSON event. A failure sets isSaveFail
			// in the page cache and is shown to the user instead of being thrown.
			if (!isATTotal4Save()) {
				super.actionSave();

				// CSTE+录入节点且取数来源校验通过时，执行审计轨迹
				if (isCSTE_EntityInput() && checkMergeDataSource()) {
					// CT为动态存储时，直接从CSTE执行到IRpt
					if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
						runAuditTrailProcess("CSTE", "IRpt");
					} else {// 否则依次执行CSTE到CT、CT到IRpt
						runAuditTrailProcess("CSTE", "CT");
						runAuditTrailProcess("CT", "IRpt");
					}

					// 重置折算状态
					Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
					// The ids are read from the id form of the common parameters. A non-numeric
					// value would throw NumberFormatException.
					ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(),
							Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
							Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
				}
				return;
			}
			log.startWatch();
			try {
				this.invokeSaveSpreadJsonEvent();
			} catch (Throwable t) {
				this.getPageCache().put("isSaveFail", "true");
				this.getView().showErrorNotification(t.getMessage());
				log.error("actionSave------------" + ThrowableHelper.toString(t));
			}

		} else {
			super.actionSave();

			// CSTE+录入节点且取数来源校验通过时，执行审计轨迹
			if (isCSTE_EntityInput() && checkMergeDataSource()) {
				// CT为动态存储时，直接从CSTE执行到IRpt
				if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
					runAuditTrailProcess("CSTE", "IRpt");
				} else {// 否则依次执行CSTE到CT、CT到IRpt
					runAuditTrailProcess("CSTE", "CT");
					runAuditTrailProcess("CT", "IRpt");
				}

				// 重置折算状态
				Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
				ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(),
						Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
						Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
						Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
			}
		}
	}

	protected boolean isCSTE_EntityInput() {
		// 检查CSTE+录入节点
		Map<String, String> commonMap = this.getCommonMemberMap();
		// Both Process CSTE and AuditTrail EntityInput must be present.
		if ("CSTE".equals(commonMap.get("Process")) && "EntityInput".equals(commonMap.get("AuditTrail"))) {
			return true;
		}
		return false;
	}

	@Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
        	this.saveRecord(spreadJson);
        	if (isCsl()) {
        		if (isATTotal4Save()) {
        			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin", new Object[] {}));
        		}
        	}
        	// When the lock measure exists, this notice is shown after every successful save,
        	// because locked combinations are skipped.
        	if (OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
        		this.getView().showSuccessNotification(ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被保存。", "CslReportProcessPlugin_034_301", "fi-bcm-formplugin", new Object[] {}));
        	}
        	this.anchor();
        	this.setModified(false);
            isSuccess =  true;
            // Set only on success, for code later in the same thread.
            ThreadCache.put("save2refresh",1);
        }catch (Throwable t) {
            this.getPageCache().put("isSaveFail", "true");
            if(!StringUtils.isEmpty(t.getMessage())) {
                this.getView().showErrorNotification(t.getMessage());
            }
            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        //判断是否是切换报表
        String selectKey = getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if(isSuccess) {
                this.actionRefresh();
            } else {
                //保存失败，恢复原选中页签
                String tabkey = getPageCache().get("tabkey_lastselected");
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove("tabkey_lastselected");
                Tab tab = getControl("reporttab");//把当前页签切回，同时不触发页签的监听事件
                getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess) {
            //未关闭页签时才判断是否要刷新
        	if(!"true".equals(getPageCache().get("is_confirmsave_closetab"))) {
        		if (getPageCache().get("notrefresh") == null) {
            		this.actionRefresh();
            		this.controlSpreadStyle(null);
            	}else {
            		getPageCache().remove("notrefresh");
            	}
        	}
        }
        // Runs after both successful and failed saves.
        this.endSave();

        //保存后回调
        afterSaveReportData();

        //关闭界面
        if (isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            this.getPageCache().remove("isClosePageConfirm");
        }
        this.afterSwitchChangeValue(false);
        
        //用于处理切换方案重新加载数据
        String shortcutchangevalues = getPageCache().get("shortcutchangevalue");
        if(shortcutchangevalues!=null) {
            // Only the first ";"-separated segment is used as the scheme key. The cache entry is
            // removed once the data is reloaded.
            String[] value =shortcutchangevalues.split(";");
            this.loadReportDataSelectScheme(value[0], true);
            getPageCache().remove("shortcutchangevalue");
        }
        //用于处理校验保存后发起合并
        if(getPageCache().get("afsa_cmp")!=null) {
            // "afsa_cmp" is a one-time flag: consolidation starts after this save and the flag is
            // then cleared.
            complete();
            getPageCache().remove("afsa_cmp");
        }
        if(getPageCache().get("isTop")!=null) {
            getPageCache().remove("isTop");
        }
    }

	private void saveRecord(String spreadJson) {
		this.saveReportRecord(spreadJson, null, false);
	}
}
