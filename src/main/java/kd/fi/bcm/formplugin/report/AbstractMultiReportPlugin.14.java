package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportForRptUtil;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Multi-tab report form plugin. It seeds page, viewpoint and filter members into the form model
 * and the spread filter, and picks default process and audit trial members from the entity,
 * currency and view mode.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
	
	/**
	 * Maps an entity member id to whether that member is a leaf. It is filled lazily from the page
	 * cache key "KEY_entityIsLeafMap" and written back after every new lookup, so results last
	 * across requests of the same page.
	 */
	private Map<Long, Boolean> entityIsLeafMap;

	/**
	 * For each dimension-number to member-number pair, this writes a member object into the form
	 * model. A dimension that is neither a viewpoint nor a filter dimension is also added as a
	 * page dimension. Dimensions with no matching form property are skipped.
	 */
	private void initMemberFromChkReport() {
		//从穿透查询中来的参数集成模式中不清楚，需要根据选择的chkReport来初始化默认维度
		DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
		Map<String, String> numtomems = this.getNumToMems();//maybe yars、org、chkReport

		// Only the presence of "fromlinkquery" matters, not its value.
		boolean fromLinkQuery = this.getView().getFormShowParameter().getCustomParams().get("fromlinkquery") != null;
		for(Map.Entry<String, String> jsonObject : numtomems.entrySet()) {
			String dimNum = jsonObject.getKey();
			String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
			// Under link query, user-defined members are held in a property per dimension. For
			// dimension "ChkReport" the key becomes "bcm_userdefinedmembertree_chkreport".
			// Locale.ENGLISH keeps lower-casing independent of the server locale. The metadata
			// type above was resolved from the name without the suffix.
			if(fromLinkQuery && "bcm_userdefinedmembertree".equals(entityNum)) {
				//穿透查询的chkReport特殊处理
				entityNum = entityNum + "_" + dimNum.toLowerCase(Locale.ENGLISH);
			}
			if(!props.containsKey(entityNum)) {
				continue;
			}
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(this.getModelNumber(), dimNum, numtomems.get(dimNum));
			DynamicObject dimDyna = new DynamicObject(dataEntityType);
			dimDyna.set("id", memberByNumber.getId());
			dimDyna.set("number", memberByNumber.getNumber());
			dimDyna.set("name", memberByNumber.getName());
			this.getModel().getDataEntity().set(entityNum, dimDyna);
			DimensionMsgCache dimCache = new DimensionMsgCache(this.getModelId());
			if(StringUtils.isNotEmpty(dimNum)) {//增加模式动态维度
				IDimension dim = new Dimension(dimCache.getName(dimNum), dimNum, null);
				IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
				dim.addMember(m);
				// Adding the dimension again when the viewpoint or filter already shows it would
				// list it twice, so it is added only when both lookups return null.
				if(this.getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null && this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null){
					this.getSpreadModel().getFilter().changePageDim(dim);
					this.rememberPageViewDimFilter(entityNum, this.convertDyna2Map(dimDyna));
				}
			}
		}
		// Runs once after every dimension is seeded, so the scheme load sees all seeded members.
		loadReportDataSelectScheme(null, false);

	}
	
	
	protected DynamicObject getProcessDefaultMember() {
		DynamicObject processMembers = getProcessMemb(isLeafNodeOfEntity());
		return processMembers;
	}
	
	
	protected DynamicObject getAuditTrialDefaultMember() {
		// Cached under a fixed ThreadCache key, so within one thread the first member found is
		// returned to later calls.
		DynamicObject auditTrialMembers = (DynamicObject) ThreadCache.get("getAuditTrialDefaultMember", () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", this.getModelId());
			// With currency on the page and a currency that is neither EC nor DC, the member is
			// "RptDS" when an entity exists and the currency is on its conversion path, else
			// "EntityInput". In every other case it is "ATTotal" in view mode and "EntityInput"
			// otherwise.
			if (this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d ->	d.getNumber().equals(PresetConstant.CURRENCY_DIM))) {
				if (this.isPC()) {
					if (!noEntity() && isInCvtPath()) {
						qf.add("number", "=", "RptDS");
					} else {
						qf.add("number", "=", "EntityInput");
					}
				} else {
					qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
				}
			} else {
				qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
			}
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(
					"bcm_audittrialmembertree",
					"id,number,name,dimension", qf.toArray());
			// Falls back to "ATNone" when the preferred member is not defined in this model. The
			// result can still be null.
			if (dyna == null) {
				QFBuilder range = new QFBuilder("model", "=", this.getModelId());
				range.and("number", "=", "ATNone");
				dyna = BusinessDataServiceHelper.loadSingleFromCache(
						"bcm_audittrialmembertree",
						"id,number,name,dimension", range.toArray());
			}
			return dyna;
		});
		return auditTrialMembers;
	}

	/**
	 * 当前币种是否既不是EC也不是DC
	 * @return true-既不是EC也不是DC
	 */
	protected boolean isPC() {
		// Also true when no currency is selected, because both checks return false for an empty
		// selection.
		return !this.isEC() && !this.isDC();
	}

	/**
	 * 是否在币种转换路径上
	 * @return true-在转换路径上
	 */
	private boolean isInCvtPath() {
		// Stays empty when the form has no currency field or no value, so the else branch runs.
		String selectCurrency = "";
		DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ? (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
		if (currency != null){
			selectCurrency = currency.getString("number");
		}
		if (CurrencyEnum.EC.number.equals(selectCurrency)){
			return false;
		} else {
			// Entity, year and period ids must all be present. A missing one makes toString throw
			// here.
			Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
			Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
			Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
			Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
			String parentCurrency = this.getParentOrgCurrencyNumb(orgId, yearId, periodId);
			DynamicObject orgCurrency = this.getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
			// && binds tighter than ||. With parent currency CNY, the org's own currency USD and
			// CNY selected, the middle term is true. PC, or any currency that containsInCvtPath
			// accepts, is also true.
			boolean isPcCurrency = CurrencyEnum.PC.number.equals(selectCurrency) || parentCurrency.equals(selectCurrency) && !selectCurrency.equals(orgCurrency.getString("number")) || this.containsInCvtPath(selectCurrency, orgId);
			return isPcCurrency;
		}
	}

	public boolean isEC() {
		// Computed once per thread under "isEC".
		return ThreadCache.get("isEC", this.isallocate(CurrencyEnum.EC));
	}

	/**
	 * The loader returns true when the selected currency equals the given enum's number, or equals
	 * the org's own currency for the current entity, year and period. Since isEC and isDC share
	 * the second test, selecting the org's own currency makes both true.
	 */
	private CacheLoader<Boolean> isallocate(CurrencyEnum ec) {
		return () -> {
			String selectCurrency = null;
			//获取EC与DC
			DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
					?(DynamicObject)this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree"):null;
			if(currency!=null){
				selectCurrency = currency.getString("number");
			}
			// No currency selected means false, so isPC then returns true.
			if(StringUtils.isEmpty(selectCurrency)){
				return false;
			}

			Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
			String queryCurrency = null;
			if(ids!=null){
				Object entity = ids.get(DimTypesEnum.ENTITY);

				DynamicObject orgCurrency = null;
				// Year and period are parsed only when an entity id is present. Without one, only
				// the enum number is compared.
				if(entity!=null){
					orgCurrency = this.getCurrencyDynaObjByOrgId(
							Long.parseLong(entity.toString()),
							Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				}
				if(orgCurrency!=null){
					queryCurrency = orgCurrency.getString("number");
				}
			}
			return ec.number.equals(selectCurrency) || (selectCurrency != null && selectCurrency.equals(queryCurrency));
		};
	}

	private boolean isDC() {
		return ThreadCache.get("isDC", this.isallocate(CurrencyEnum.DC));
	}


	/**
	 * The gates run in order: predicate tested with null, then manual tab setting, then the
	 * dimension must be a page dimension. The member is applied only if the page, page-property
	 * and viewpoint range checks together leave it inner.
	 */
	private void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum, String dimNum, DynamicObject defaultMemb) {
		if (!pre.test(null)) {
			return;
		}
		boolean hasManualSetting = this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
		// In consolidation mode (isCsl), the default replaces a member the user set on the tab.
		if (hasManualSetting && !this.isCsl()) {
			return;
		}
		boolean isExistAssignDim = this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));
		if (!isExistAssignDim) {
			return;
		}
		TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
		TemplateRangeService.handlePageDimRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"), null);
		TemplateRangeService.handlePagePropRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"), null);
		TemplateRangeService.handleViewPointRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"), null);
		if (status.isInner()) {
			IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
			IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
			dim.addMember(m);
			this.getSpreadModel().getFilter().changePageDim(dim);
			this.getModel().getDataEntity().set(dimEntityNum, defaultMemb);
			// Only process and audit trial defaults are also remembered as page filters. Other
			// dimensions are set in the model only.
			if(dimEntityNum.equals("bcm_processmembertree")){
				this.rememberPageViewDimFilter("bcm_processmembertree", this.convertDyna2Map(defaultMemb));
			}
			if(dimEntityNum.equals("bcm_audittrialmembertree")){
				this.rememberPageViewDimFilter("bcm_audittrialmembertree", this.convertDyna2Map(defaultMemb));
			}
		}
	}
	
	
	/**
	 * The entity is read from the form field if the form has one, else loaded by the id in the
	 * report parameters. No entity counts as a leaf. Answers are memoised per entity id.
	 */
	protected boolean isLeafNodeOfEntity() {
		boolean isExistEntityOnViewOrPageDim = this.getModel().getDataEntityType().getProperties().containsKey("bcm_entitymembertree");
		DynamicObject entity = null;
		Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
		if (isExistEntityOnViewOrPageDim) {
			entity = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bcm_entitymembertree");
		} else {
			// 如果找不到返回
			entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", new QFilter[] {new QFilter("id", "=", idparam.get(DimTypesEnum.ENTITY))});
		}
		if (entity == null) {
			return true;
		}
		if (entityIsLeafMap == null) {
			String serial = this.getPageCache().get("KEY_entityIsLeafMap");
			if (StringUtils.isNotEmpty(serial)) {
				entityIsLeafMap = (Map<Long, Boolean>)this.deSerializedBytes(serial);
			}else {
				entityIsLeafMap = new HashMap<Long, Boolean>(16);
			}
		}
		if (entityIsLeafMap.containsKey(entity.getLong("id"))) {
			return entityIsLeafMap.get(entity.getLong("id"));
		}else {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), Long.valueOf(entity.getLong("id")));
			entityIsLeafMap.put(entity.getLong("id"), orgNode.isLeaf());
			// The whole map is serialized again on each cache miss.
			this.getPageCache().put("KEY_entityIsLeafMap", this.toByteSerialized(entityIsLeafMap));
			return orgNode.isLeaf();
		}
	}

	
	private DynamicObject getProcessMemb(boolean isLeaf) {
		DynamicObject dyna = (DynamicObject) ThreadCache.get("getDefaultProcessNumber", () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", this.getModelId());			
			qf.add("number", "=", getDefaultProcessNumber(isLeaf));	
			DynamicObject dyna2 = BusinessDataServiceHelper.loadSingleFromCache(
					"bcm_processmembertree", qf.toArray());
			return dyna2;
		});
		return dyna;
	}

	/**
	 * The model row must exist, because its reporttype is read directly. In "cm" a leaf entity
	 * gives "EIRpt". A non-leaf gives "ERAdj" in view mode or when isCWPPortProcess, else "CSTE".
	 * Every other app gives "EIRpt".
	 */
	protected String getDefaultProcessNumber(boolean isLeaf) {
		Long modelId = this.getModelId();
		QFilter idFilter = new QFilter("id","=",modelId);
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] {idFilter});
		String reporttype = model.getString("reporttype");
		String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
		switch(appNum) {
		case "cm":
			if (isLeaf) {
				return "EIRpt";
			} else {
				if (isView() || isCWPPortProcess()) {
					return "ERAdj";
				} else {
					return "CSTE";
				}
			}
		default:
			return "EIRpt";
		}
	}

	/**
	 * Steps in order: viewpoint members go to the model only. The first member of each page
	 * dimension goes to the model and the page filter. The filter domain is seeded unless
	 * template-style view. Page properties take the first member that matches them. Empty entries
	 * are skipped.
	 */
	private void initDefaultFirstMemberFromTemplateModel() {
		ORM orm = ORM.create();
		for(ViewPointDimensionEntry e : this.getTemplateModel().getViewPointDimensionEntries()) {
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", e.getMember().getId());
			memberDyna.set("number", e.getMember().getNumber());
			memberDyna.set("name", e.getMember().getName());
			this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
		}
		
		for(PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
			if(e.getMembers() == null || e.getMembers().isEmpty())
			{continue;}
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			Member m = e.getMembers().get(0);
			Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            // getMember returns the member at index 0 and its id as a Long at index 1. The id is
            // taken from index 1, not from the member.
            IDimMember member = (IDimMember) obj[0]; long id = (Long) obj[1];
			memberDyna.set("id", id);
			memberDyna.set("number", member.getNumber());
			memberDyna.set("name", member.getName());
			// In RPT mode, ReportForRptUtil may change the member object before it is stored.
			if(isRPT()) {
				ReportForRptUtil.getDefaultValue(getModelNumber(), e.getDimension().getNumber(),memberDyna);
			}
			this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
			this.getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(e.getDimension(), memberDyna));
		}
		if(!this.isTemplateStyleShow()) {
			this.initDefaultFirstFilterDomain(orm);
		}
		for (PageDimPropEntry prop: this.getTemplateModel().getPagePropEntries()) {
			if(prop.getAllMembProperties() == null || prop.getAllMembProperties().isEmpty())
			{continue;}
			// Members come from the property values, and only the first match is used. The entry
			// is skipped when none match.
			DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(), prop.getAllMembProperties(), prop.getDimension());
			if(members == null || members.isEmpty())
			{continue;}
			String entityNum = prop.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", members.get(0).get("id"));
			memberDyna.set("number", members.get(0).get("number"));
			memberDyna.set("name", members.get(0).get("name"));
			this.getModel().getDataEntity().set(sugarF7Key(entityNum, prop.getDimension().getNumber()), memberDyna);
			this.getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(prop.getDimension(), memberDyna));
		}
	}
	
	/**
	 * 根据时间调整组织名称
	 * 
	 * @param memberDyna
	 */
	public void checkEntityName(DynamicObject memberDyna) {
		try {
			SpreadManager sm = this.getSpreadModel();
			boolean isOrgInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.ENTITY.getNumber());
			boolean isSceneInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.SCENARIO.getNumber());
			boolean isYearInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.YEAR.getNumber());
			boolean isPeriodInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.PERIOD.getNumber());
			boolean isAnalyOrgNames = isOrgInPV && isSceneInPV && isYearInPV
					&& isPeriodInPV;
			// 界面维度不全包含这四个维度时不处理
			if (!isAnalyOrgNames) {
				return;
			}
			String sceneNum = sm.getFilter()
					.getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
			Map<String, String> pvMap = this.getMapViewPoint();
			long sceneId = MemberReader
					.findScenaMemberByNum(
							MemberReader.findModelNumberById(this.getModelId()),
							sceneNum)
					.getId();
			long periodId = MemberReader
					.findPeriodMemberByNum(
							MemberReader.findModelNumberById(this.getModelId()),
							pvMap.get(DimTypesEnum.PERIOD.getNumber()))
					.getId();
			// Year is passed as its number from the viewpoint map, period as its member id.
			FilterOrgStructParam param = new FilterOrgStructParam(this
					.getModelId(), sceneId,
					pvMap.get(DimTypesEnum.YEAR.getNumber()), periodId);
			Map<Long, DynamicObject> id2Dys = EntityVersioningUtil
					.getEffectiveOrgNameByPY(
							Lists.newArrayList(new FilterOrgStructParam[] {
									param }),
							Lists.newArrayList(new Long[] {
									memberDyna.getLong("id") }));
			DynamicObject dy = id2Dys.get(memberDyna.getLong("id"));
			if (dy != null) {
				memberDyna.set("name", dy.getString("name"));
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Seeds each filter dimension with its first member. Custom entries resolve their member
	 * through the member property and are skipped when it is null or matches nothing. The model
	 * field is set only if the form has that property. The filter and the RC system values are
	 * updated in both branches.
	 */
	protected void initDefaultFirstFilterDomain(ORM orm) {
		this.getModel().beginInit();
		for(FilterDimensionEntry e : this.getTemplateModel().getFilterDimensionEntries()) {
			if(e.getMembers() == null || e.getMembers().isEmpty())
			{continue;}
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			FilterDimMember m = e.getMembers().get(0);
			if(!m.isCustom())
			{
				// 展示的所有成员中，有效期内的第一个成员
				Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
	            IDimMember member = (IDimMember) obj[0]; long id = (Long) obj[1];
				memberDyna.set("id", id);
				memberDyna.set("number", member.getNumber());
				memberDyna.set("name", member.getName());
				if(isRPT())
				{ReportForRptUtil.getDefaultValue(getModelNumber(), e.getDimension().getNumber(),memberDyna);}
				if(this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(sugarF7Key(entityNum, e.getDimension().getNumber())))
				{this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);}
				IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
				this.getSpreadModel().getFilter().changeFilterDim(newVal, this.getSpreadModel());
				LinkReportUtil.changeRCSysValue(newVal,this.getSpreadModel());
			} else {
				MembProperty prop = m.getMembProperty();
				if(prop == null) {
					continue;
				}
				DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(prop), m.getDimension());
				if (members == null || members.isEmpty()) {
					continue;
				}
				entityNum = m.getDimension().getMemberEntityNumber();
				DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
				memberDyna = new DynamicObject(entiyType, null);
				memberDyna.set("id", members.get(0).get("id"));
				memberDyna.set("number", members.get(0).get("number"));
				memberDyna.set("name", members.get(0).get("name"));
				if(this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(sugarF7Key(entityNum, e.getDimension().getNumber())))
				{this.getModel().getDataEntity().set(sugarF7Key(entityNum, m.getDimension().getNumber()), memberDyna);}
				
				IDimension member = ReportAdapter.dyMemberToFilterDimHasId(m.getDimension(), memberDyna);
				this.getSpreadModel().getFilter().changeFilterDim(member, this.getSpreadModel());
				LinkReportUtil.changeRCSysValue(member,this.getSpreadModel());
			}
		}
		this.getModel().beginInit();
	}

}
