/*
 * Builds and saves the preset report templates for one model, reading their spreadsheet JSON and
 * serialized data from classpath resources. importTemplates runs in one of two modes. In basic
 * mode it creates BS, CF and PL templates whose page, view, row and column dimensions come from
 * the model's own dimensions and members. In extended mode it creates internal purchase and sales
 * templates, links them to the model's extension models and adds an inner-trade consolidation
 * paper template, all inside one new transaction. Both modes record each saved template number in
 * a shared list, which later steps use to find the saved rows again and attach distribution or
 * link records.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.log.DebugHelper;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

import org.apache.commons.io.IOUtils;

/**
 * @description: 初始化系统模板配置器
 */
public final class TemplateImport {

	/**
	 * The member numbers from here down to DATASORT_MEMBER_NUMBER are the default members looked
	 * up for each dimension in fillViewDimAndPageDim. getMember also chooses a page member's scope
	 * by matching these same values, so changing one constant changes both the member that is
	 * found and the scope it gets.
	 */
	private static final String SCENARIO_MEMBER_NUMBER_CM = "MRpt";

	private static final String INTERCOMPANY_MEMBER_NUMBER = "ICNone";

	private static final String MYCOMPANY_MEMBER_NUMBER = "MCNone";

	private static final String ORG_MEMBER_NUMBER = "";

	private static final String FY_MEMBER_NUMBER = "AllYear";

	private static final String PERIOD_MEMBER_NUMBER = "Period";

	private static final String CURRENCY_MEMBER_NUMBER = "Currency";

	private static final String PROCESS_MEMBER_NUMBER = "Process";

	private static final String PROCESS_MEMBER_NUMBER_2 = "EIRpt";

	private static final String AUDITTRIAL_MEMBER_NUMBER = "AuditTrail";

	private static final String MULTIGAAP_MEMBER_NUMBER = "PRCGAAP";

	private static final String DATASORT_MEMBER_NUMBER = "Actual";

	/**
	 * Resource project passed to every ResManager.loadKDString call in this class.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String NUMBER = "number";

	/**
	 * Key holding the display name, both in the template-info maps and as a DynamicObject field.
	 */
	private static final String NAEM = "name";

	/**
	 * In extended mode this key keeps the base resource name, while NUMBER may carry a collision
	 * suffix. Resource files are therefore still found after renaming.
	 */
	private static final String PRENUMBER = "pre_number";

	private static final String MODEL = "model";

	/**
	 * These two numbers are also the base names of their resource files and the prefixes that
	 * fillAreaRangeEntrys and saveExtModelRefTemplate test with startsWith.
	 */
	private static final String XINTERNALPURCHASE = "XInternalPurchase";

	private static final String XINTERNALSALES = "XInternalSales";

	private static final String XINTERNALCONSOL = "XInternalConsol";

	/**
	 * Spreadsheet area of a preset extended template. The start position is the text before the
	 * colon, so "A4:L13" gives "A4".
	 */
	private static final String XP_AREARANAGE = "A4:L13";

	private static final String XS_AREARANAGE = "A4:E13";

	// 内部交易
	private static final String EXTMODEL_INTR_SALE = "INTR_SALE";
	/**
	 * Extension-model numbers queried in bcm_extendsmodel to link templates to their extension
	 * models.
	 */
	private static final String EXTMODEL_INTR_PURCHASE = "INTR_PURCHASE";

	// 内部合并预置模板
	private static final String EXTMODEL_INTR_CONSOL = "INTR_CONSOL";

	/**
	 * The same Date is passed to every template, so all templates imported in one call share their
	 * create and modify time. In extended mode everything after the build runs in a new
	 * transaction. Any exception marks it for rollback and is rethrown, so template rows,
	 * distributions, extension links and the inner-trade template are either all saved or none
	 * are. Basic mode saves without opening a transaction here.
	 */
	public void importTemplates(DynamicObject model, ApplicationTypeEnum app, boolean isImportExtTemplate) {
		Long modelId = model.getLong("id");

		List<Map<String, String>> templateInfo = getTemplateInfo(modelId, app, isImportExtTemplate);
		DynamicObject[] dimensionDyObjArray = getACDimension(modelId);
		TemplateCatalog catalog = getTemplateCatalog(new QFilter(MODEL, "=", modelId));
		// Only the extended data serials use the ICEntity id, so basic mode skips the query and
		// passes 0.
		long icId = isImportExtTemplate ? getICEntityId(modelId) : 0;
		Date time = new Date();
		List<DynamicObject> list = new ArrayList<>(16);
		// getTemplateDyo appends each template's final number (including any suffix) here. The
		// later steps query bcm_templateentity by these numbers.
		List<String> numberList = new ArrayList<>(16);
		templateInfo.forEach(map -> {
			DynamicObject dyo = getTemplateDyo(dimensionDyObjArray, icId, time, model, catalog, app, map, numberList,
					isImportExtTemplate);
			list.add(dyo);
		});
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_templateentity");

		if (isImportExtTemplate) {
			try (TXHandle tx = TX.requiresNew("ext_template_pre_save")) {
				try {
					// The templates must be saved first, because importTemplateDistribution and
					// saveExtModelRefTemplate find the new rows by querying them by number.
					BusinessDataWriter.save(dataEntityType, list.toArray());
					importTemplateDistribution(modelId, numberList);
					saveExtModelRefTemplate(modelId, numberList);
					saveInnerTradeTpl(model);
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		} else {
			BusinessDataWriter.save(dataEntityType, list.toArray());
			importTemplateDistribution(modelId, numberList);
		}
	}

	/**
	 * 获取预置模板信息
	 *
	 * @param modelId
	 * @param app
	 * @param isImportExtTemplate
	 * @return
	 */
	private List<Map<String, String>> getTemplateInfo(Long modelId, ApplicationTypeEnum app,
			boolean isImportExtTemplate) {
		// Each map holds a name and a number. Extended entries also hold pre_number, which is used
		// for resource lookups.
		List<Map<String, String>> templateInfo = new ArrayList<>(16);
		if (isImportExtTemplate) {
			// 扩展模型内置业务模板
			addExtTemplateInfo(templateInfo, modelId);
		} else {
			// 基础模板
			insertBasicData(templateInfo, app);
		}
		return templateInfo;
	}

	/**
	 * 获取扩展内置模板
	 *
	 * @param templateInfo
	 * @param modelId
	 */
	private void addExtTemplateInfo(List<Map<String, String>> templateInfo, long modelId) {
		// Gathers the numbers of the model's existing common-type templates so the presets do not
		// reuse them. For example, if XInternalPurchase already exists, getAutoDeTemplateNumber
		// gives XInternalPurchase1. pre_number stays XInternalPurchase, so the resources still
		// resolve. Both presets are always added, one map each.
		QFilter qFilter = new QFilter(MODEL, "=", modelId);
		qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		List<String> numberList = new ArrayList<>(16);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", NUMBER,
				qFilter.toArray());

		if (!dynamicObjects.isEmpty()) {
			dynamicObjects.forEach(dyo -> numberList.add(dyo.getString(NUMBER)));
		}

		Arrays.asList(XINTERNALPURCHASE, XINTERNALSALES).forEach(templateNum -> {
			Map<String, String> baseInfoMap = new HashMap<>(16);
			switch (templateNum) {
			case XINTERNALPURCHASE:
				baseInfoMap.put(NAEM, ResManager.loadKDString("内部采购数据表", "TemplateImport_11", FI_BCM_FORMPLUGIN, new Object[0]));
				baseInfoMap.put(NUMBER, XINTERNALPURCHASE);
				baseInfoMap.put(PRENUMBER, XINTERNALPURCHASE);
				break;
			case XINTERNALSALES:
				baseInfoMap.put(NAEM, ResManager.loadKDString("内部销售数据表", "TemplateImport_12", FI_BCM_FORMPLUGIN, new Object[0]));
				baseInfoMap.put(NUMBER, XINTERNALSALES);
				baseInfoMap.put(PRENUMBER, XINTERNALSALES);
				break;
			default:
				break;
			}
			if (numberList.contains(templateNum)) {
				baseInfoMap.put(NUMBER, getAutoDeTemplateNumber(numberList, templateNum));
			}
			templateInfo.add(baseInfoMap);
		});
	}

	/**
	 * Loads full dimension objects for every dimension of the model except Account and ChangeType.
	 * In basic mode getAreaRangeEntry places those two on rows and columns instead. Rows are
	 * ordered by id, so the view and page entries follow dimension id order. A load failure logs
	 * the two entity types' metadata through DebugHelper and is rethrown wrapped in a
	 * RuntimeException.
	 */
	private DynamicObject[] getACDimension(Long modelId) {
		String algoKey = getClass().getName();
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter filterNumber = new QFilter(NUMBER, "not in",
				new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber() });
		DynamicObjectCollection collection = QueryServiceHelper.query(algoKey, "bcm_dimension", "id",
				new QFilter[] {filterModel, filterNumber }, "id");
		List<Long> ids = new ArrayList<>(16);
		collection.forEach(e -> ids.add(e.getLong("id")));
		DynamicObject[] dimensionDyObjArray = null;
		try {
			dimensionDyObjArray = BusinessDataReader.load(ids.toArray(),
					MetadataServiceHelper.getDataEntityType("bcm_dimension"), true);
		} catch (Exception e) {
			DebugHelper.debugDataObjectType(new String[] {"bcm_dimension", "bcm_model" });
			throw new RuntimeException(e);
		}
		return dimensionDyObjArray;
	}

	/**
	 * Returns the id of the ICEntity member in this model's bcm_icmembertree. The queryOne result
	 * is read directly, so the model must have that member.
	 */
	private long getICEntityId(Long modelId) {
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter numberFilter = new QFilter(NUMBER, "=", "ICEntity");
		return QueryServiceHelper.queryOne("bcm_icmembertree", "id", new QFilter[] {filterModel, numberFilter })
				.getLong("id");
	}

	/**
	 * 封装预置模板
	 *
	 * @param dimensionDyObjArray
	 * @param icId
	 * @param time
	 * @param model
	 * @param catalog
	 * @param app
	 * @param map
	 * @param numberList
	 * @param isImportExtTemplate
	 * @return
	 */
	private DynamicObject getTemplateDyo(DynamicObject[] dimensionDyObjArray, long icId, Date time,
			DynamicObject model, TemplateCatalog catalog, ApplicationTypeEnum app, Map<String, String> map,
			List<String> numberList, boolean isImportExtTemplate) {
		Long modelId = model.getLong("id");
		// Resource names are built from pre_number in extended mode and from number in basic mode.
		// For a basic BS template this reads BS.ssjson, BS_rptdata.serial, BS_data.serial and
		// BS_rptspreadjson.ssjson from the app's folder.
		String spreadJson = getTemplateSpreadJsonFromResources(app,
				map.get(isImportExtTemplate ? PRENUMBER : NUMBER));
		TemplateModel template = new TemplateModel();
		template.setSpreadJson(spreadJson);
		template.setNumber(map.get(NUMBER));
		template.setName(map.get(NAEM));
		template.setTemplateCatalog(catalog);
		template.setUsage(TemplateUsageEnum.FORWEAVE.getValue());
		template.setVersionNumber(new BigDecimal("1.0"));
		template.setVersionStatus("1");
		template.setModelId(modelId);
		// Each preset template gets its own newly generated group id.
		template.setGroup(DBServiceHelper.genGlobalLongId());
		template.setTemplateType(TemplateTypeEnum.FIX.getType());
		template.setIsOnlyRead(false);
		template.setIsOldTemplate(false);
		template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
		template.setCreateTime(time);
		template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
		template.setModifyTime(time);
		template.setCreateOrgId(RequestContext.get().getOrgId());
		template.setStatus("1");
		template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(model));

		// The RPT cash-flow template has no period page dimension. getAreaRangeEntry adds period
		// as a second column dimension for it instead.
		boolean isRptCf = app == ApplicationTypeEnum.RPT && "CF".equals(map.get("number"));

		fillViewDimAndPageDim(template, dimensionDyObjArray, isRptCf);
		// 填入报表展示区域
		fillAreaRangeEntrys(template, isImportExtTemplate, map, app);

		// In extended mode the serials pass through getDataSerialforExtTemplate, which writes the
		// ICEntity id into their floating-dimension members and stores the JSON it re-serializes.
		template.setRptData(isImportExtTemplate
				? getDataSerialforExtTemplate(app, map.get(PRENUMBER) + "_rptdata", icId)
				: getTemplateSpreadModelSerial(app, map.get(NUMBER) + "_rptdata"));
		template.setData(isImportExtTemplate ? getDataSerialforExtTemplate(app, map.get(PRENUMBER) + "_data", icId)
				: getTemplateSpreadModelSerial(app, map.get(NUMBER) + "_data"));
		template.setRptSpreadJson(getTemplateSpreadJsonFromResources(app,
				map.get(isImportExtTemplate ? PRENUMBER : NUMBER) + "_rptspreadjson"));
		// The builder and scanner receive the template only after its dimension entries, area
		// entries and data have been set.
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getData());
		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(sm, template);
		TemplateScanMemberService service = new TemplateScanMemberService(sm, template);
		// Member scanning is flagged as coming from model creation only in basic mode.
		service.setFromCreateModel(!isImportExtTemplate);
		builder.doBuildReport(true, false);
		service.scan();

		DynamicObject dynamicObject = template.genDynamicObject();
		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		// The translation key uses the final number. A suffixed template such as
		// XInternalPurchase1 therefore looks up TemplateImport_XInternalPurchase1_ followed by the
		// app number.
		Map<Lang, String> transName = LanguageUtil.getTranslate(name,
				"TemplateImport_" + number + "_" + app.getAppnum(), "fi-bcm-business");
		dynamicObject.set(NAEM, LanguageUtil.getName(name, transName));

		numberList.add(number);
		return dynamicObject;
	}

	private QFilter getModelFilter(TemplateModel template) {
		return new QFilter(MODEL, "=", template.getModelId());
	}

	/**
	 * Extended mode adds one area with no row or column dimensions. The area is chosen by number
	 * prefix, so suffixed numbers still match. Basic mode picks areas by number and app. For
	 * example, BS under RPT gets B4:C44 and E4:F44, and under other apps gets C4:D40 and G4:H40.
	 * CF gets one area under RPT and two elsewhere. Any other number gets no area.
	 */
	private void fillAreaRangeEntrys(TemplateModel template, boolean isImportExtTemplate, Map<String, String> map,
			ApplicationTypeEnum app) {
		if (isImportExtTemplate) {
			AreaRangeEntry areaRangeEntry = new AreaRangeEntry(template);
			if (map.get(NUMBER).startsWith(XINTERNALPURCHASE)) {
				areaRangeEntry.setAreaRange(XP_AREARANAGE);
				areaRangeEntry.setStartPosition(XP_AREARANAGE.split(":")[0]);
			} else if (map.get(NUMBER).startsWith(XINTERNALSALES)) {
				areaRangeEntry.setAreaRange(XS_AREARANAGE);
				areaRangeEntry.setStartPosition(XS_AREARANAGE.split(":")[0]);
			}
			template.getAreaRangeEntries().add(areaRangeEntry);
		} else {
			List<AreaRangeEntry> areaRangeEntryList = new ArrayList<>(16);
			QFilter filterModel = getModelFilter(template);
			boolean isRpt = app == ApplicationTypeEnum.RPT ? true : false;

			switch (map.get(NUMBER)) {
			case "BS":
				areaRangeEntryList.add(getAreaRangeEntry(template, filterModel, isRpt ? "B4:C44" : "C4:D40",
						isRpt ? "B4" : "C4", app));
				areaRangeEntryList.add(getAreaRangeEntry(template, filterModel, isRpt ? "E4:F44" : "G4:H40",
						isRpt ? "E4" : "G4", app));
				break;
			case "PL":
				areaRangeEntryList.add(getAreaRangeEntry(template, filterModel, isRpt ? "B4:C47" : "C4:D36",
						isRpt ? "B4" : "C4", app));
				break;
			case "CF":
				if (isRpt) {
					areaRangeEntryList.add(getAreaRangeEntry(template, filterModel, "B4:C41", "B4", app));
				} else {
					areaRangeEntryList.add(getAreaRangeEntry(template, filterModel, "C4:D42", "C4", app));
					areaRangeEntryList.add(getAreaRangeEntry(template, filterModel, "G4:H42", "G4", app));
				}
				break;
			default:
				break;
			}
			template.getAreaRangeEntries().addAll(areaRangeEntryList);
		}
	}

	/**
	 * Sorts each loaded dimension into the view-point list or the page list. A dimension whose
	 * number matches no DimTypesEnum is treated as custom. It becomes a view-point dimension with
	 * member shortnumber + "None", so shortnumber "AB" looks up "ABNone". Enum types that no case
	 * handles are skipped. Both lists keep the order of dimensionDyObjArray and are appended after
	 * the loop.
	 */
	private void fillViewDimAndPageDim(TemplateModel template, DynamicObject[] dimensionDyObjArray, boolean isRptCf) {
		QFilter filterModel = getModelFilter(template);
		List<ViewPointDimensionEntry> viewPointDimensionEntryList = new ArrayList<>(16);
		List<PageDimensionEntry> pageDimensionEntryList = new ArrayList<>(16);

		for (DynamicObject dimensionDyObj : dimensionDyObjArray) {
			String dimensionNumber = dimensionDyObj.getString(NUMBER);
			long dimensionId = dimensionDyObj.getLong("id");
			QFilter filterDimension = new QFilter("dimension", "=", dimensionId);
			DimTypesEnum dimEnum = getDimTypesEnum(dimensionNumber);
			if (dimEnum == null) {
				// 自定义维度默认为视图维度
				viewPointDimensionEntryList.add(getViewPointDimensionEntry(template, dimensionDyObj, filterModel,
						filterDimension, "bcm_userdefinedmembertree",
						dimensionDyObj.getString("shortnumber") + "None"));
				continue;
			}
			switch (dimEnum) {
			case SCENARIO: // 外部场景
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_scenemembertree", SCENARIO_MEMBER_NUMBER_CM));
				break;
			case INTERCOMPANY: // 内部单位
				viewPointDimensionEntryList.add(getViewPointDimensionEntry(template, dimensionDyObj, filterModel,
						filterDimension, "bcm_icmembertree", INTERCOMPANY_MEMBER_NUMBER));
				break;
			case ENTITY: // 组织
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_entitymembertree", ORG_MEMBER_NUMBER));
				break;
			case MYCOMPANY: // 我司主体
				viewPointDimensionEntryList.add(getViewPointDimensionEntry(template, dimensionDyObj, filterModel,
						filterDimension, "bcm_mycompanymembertree", MYCOMPANY_MEMBER_NUMBER));
				break;
			case YEAR: // 年度
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_fymembertree", FY_MEMBER_NUMBER));
				break;
			case PERIOD: // 期间
				if (!isRptCf) { //现金流量表不支持期间维度
					pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel,
							filterDimension, "bcm_periodmembertree", PERIOD_MEMBER_NUMBER));
				}
				break;
			case CURRENCY: // 币别
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_currencymembertree", CURRENCY_MEMBER_NUMBER));
				break;
			case PROCESS: // 流程
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_processmembertree", PROCESS_MEMBER_NUMBER));
				break;
			case AUDITTRIAL: // 审计
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_audittrialmembertree", AUDITTRIAL_MEMBER_NUMBER));
				break;
			case MULTIGAAP: // 多准则
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_rulemembertree", MULTIGAAP_MEMBER_NUMBER));
				break;
			case DATASORT: // 数据类型
				pageDimensionEntryList.add(getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
						"bcm_datasortmembertree", DATASORT_MEMBER_NUMBER));
				break;
			default:
				break;
			}
		}

		template.getViewPointDimensionEntries().addAll(viewPointDimensionEntryList);
		template.getPageDimensionEntries().addAll(pageDimensionEntryList);
	}

	/**
	 * Builds the inner-trade consolidation template and links it to the seller, purchaser and
	 * merge-node extension models by number. A number absent from the model leaves that link null.
	 * Collectors.toMap throws IllegalStateException if two rows share a number. The effective
	 * scope is set only when the Entity root member exists, as "<entity name>,<VALUE_110 name>".
	 */
	private void saveInnerTradeTpl(DynamicObject model) {
		if (Objects.isNull(model)) {
			return;
		}
		/**
		 * 构建内部交易合并模板数据
		 */
		InnerTradeTemplateModel innerModel = bulidInnerModel(model);

		Long modelId = model.getLong("id");
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter numberFilter = new QFilter(NUMBER, "in",
				Arrays.asList(EXTMODEL_INTR_PURCHASE, EXTMODEL_INTR_SALE, EXTMODEL_INTR_CONSOL));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number",
				new QFilter[] {filterModel, numberFilter });

		Map<String, Long> extDataModelmap = dynamicObjects.stream().collect(
				Collectors.toMap(dynamicObject -> dynamicObject.getString(NUMBER), dynamicObject -> dynamicObject.getLong("id")));

		innerModel.setSeller(extDataModelmap.get(EXTMODEL_INTR_SALE));
		innerModel.setPurchaser(extDataModelmap.get(EXTMODEL_INTR_PURCHASE));
		innerModel.setMergeNode(extDataModelmap.get(EXTMODEL_INTR_CONSOL));

		innerModel.setUsage("0");

		QFilter filterNumber = new QFilter("number", "=", "Entity");
		DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, name",
				new QFilter[] {filterModel, filterNumber });
		if (Objects.nonNull(org)) {
			innerModel.setEffectivescope(org.getString(NAEM) + "," + RangeEnum.VALUE_110.getName());
		}

		DynamicObject t = innerModel.genDynamicObject();
		// The template is saved before it is distributed and its scenes are configured.
		BusinessDataWriter.save(t.getDataEntityType(), new Object[] {t });
		// 分配内部交易合并模板
		distributeInnerTpl(modelId, org);
		// 配置内部交易合并模板生效场景
		saveTmplScene(innerModel);
	}

	/**
	 * Writes a single scene setting for the template's group. It uses the scenario member found
	 * under PresetConstant.SCENE_DIM for this model, with scope ALL_SUB_BASE and the APPLICABLE
	 * except flag.
	 */
	private void saveTmplScene(InnerTradeTemplateModel innerModel) {
		Map<String, Object> item = new HashMap<>(16);
		IDNumberTreeNode node = MemberReader.findScenaMemberByNum(
				MemberReader.findModelNumberById(innerModel.getModelId()), PresetConstant.SCENE_DIM);
		item.put("id", node.getId());
		item.put("scope", String.valueOf(PaperTemplateScenarioSettingConstant.MemRangeEnum.ALL_SUB_BASE.getCode()));
		item.put("isexcept",
				String.valueOf(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
		PaperTemplateHelper.saveTmplScene(innerModel.getModelId(), PaperTemplateTypeEnum.INNERTRADE,
				innerModel.getGroup(), Lists.newArrayList(item));
	}

	/**
	 * Deserializes the preset from the CM resource XInternalConsol_data.serial, whose language
	 * folder is chosen in getTemplateSpreadModelSerial. It replaces the id, group, catalog, model,
	 * audit fields and effective date with values for this model. The scenario is set to the MRpt
	 * member of the model's scenario dimension. Fields of the INTR_CONSOL extension model are
	 * indexed by number, skipping null entries, empty numbers and id 0, and then applied by
	 * copyPaperField.
	 */
	private InnerTradeTemplateModel bulidInnerModel(DynamicObject model) {
		Long modelId = model.getLong("id");
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		Date time = new Date();
		String templateData = getTemplateSpreadModelSerial(ApplicationTypeEnum.CM, "XInternalConsol_data");
		InnerTradeTemplateModel template = (InnerTradeTemplateModel) ObjectSerialUtil
				.deSerializedBytes(templateData);
		PaperTemplateCatalog catalog = getPaperTemplateCatalog(modelId);
		template.setTemplateCatalog(catalog);
		template.setModelId(modelId);
		template.setGroup(DBServiceHelper.genGlobalLongId());
		template.setId(DBServiceHelper.genGlobalLongId());
		template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
		template.setCreateTime(time);
		template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
		template.setModifyTime(time);
		template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(model));

		QFilter filterNumber = new QFilter(NUMBER, "=", DimTypesEnum.SCENARIO.getNumber());
		DynamicObject scene = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] {filterModel, filterNumber });
		long dimensionId = scene.getLong("id");
		QFilter filterDimension = new QFilter("dimension", "=", dimensionId).and(NUMBER, "=", "MRpt");
		DynamicObject mrpt = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[] {filterDimension });
		template.setScenario(mrpt.getLong("id"));

		QFilter numberFilter = new QFilter(NUMBER, "=", "INTR_CONSOL");
		DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number",
				new QFilter[] {filterModel, numberFilter });

		List<IntrField> fields = ExtDimHelper.getTmpFieldByExtModelId(extmodel.getLong("id"));

		Map<String, IntrField> number2Field = new HashMap<>(16);
		fields.forEach(field -> {
			if (field != null && StringUtils.isNotEmpty(field.getNumber()) && field.getId() != 0L) {
				number2Field.put(field.getNumber(), field);
			}
		});
		return copyPaperField(template, number2Field, extmodel.getLong("id"));
	}

	/**
	 * Saves one assignment record for the XInternalConsol paper template using range VALUE_110 and
	 * except flag "0". The entity and text name are filled only when the Entity root was found.
	 */
	private void distributeInnerTpl(Long modelId, DynamicObject org) {
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter templateFilter = new QFilter(NUMBER, "=", "XInternalConsol");
		DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id",
				new QFilter[] {filterModel, templateFilter });
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
		t.set(MODEL, modelId);
		t.set("template", template.getLong("id"));
		t.set("range", RangeEnum.VALUE_110.getValue());
		t.set("isexcept", "0");
		if (Objects.nonNull(org)) {
			t.set("entity", org.getLong("id"));
			t.set("textname", org.get(NAEM));
		}
		BusinessDataWriter.save(t.getDataEntityType(), new DynamicObject[] {t });
	}

	/**
	 * Each preset field entry is looked up by its extension-model field number. Every such number
	 * must be present in number2Field. The entry takes that field's reference type and id plus the
	 * extension-model id. Its entry id and id are reset to 0 instead of keeping the values from
	 * the preset serial. Entries are changed in place and collected into a new list in their
	 * original order.
	 */
	private InnerTradeTemplateModel copyPaperField(InnerTradeTemplateModel template,
			Map<String, IntrField> number2Field, Long extmodelId) {
		List<PaperTemplateFieldEntry> formulas = new ArrayList<>(template.getPaperTemplateField().size());
		for (PaperTemplateFieldEntry one : template.getPaperTemplateField()) {
			IntrField field = number2Field.get(one.getExtModelFieldNumber());
			one.setFieldId(field.getExtFieldRefType(), field.getExtFieldRefId());
			one.setExtModelId(extmodelId);
			one.setEntryId(0L);
			one.setId(0L);
			formulas.add(one);
		}
		template.setPaperTemplateField(formulas);
		return template;
	}

	/**
	 * 扩展模型预置模板
	 *
	 * @param modelId
	 * @param templateList
	 */
	private void saveExtModelRefTemplate(long modelId, List<String> templateList) {
		// Links each saved template to INTR_PURCHASE if its number starts with XInternalPurchase,
		// and to INTR_SALE otherwise. A template is skipped when the matching extension model is
		// missing. If the model has none of the queried extension models, nothing is written.
		QFilter templateFilter = new QFilter(NUMBER, "in", templateList);
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter numberFilter = new QFilter(NUMBER, "in",
				Arrays.asList(EXTMODEL_INTR_PURCHASE, EXTMODEL_INTR_SALE, EXTMODEL_INTR_CONSOL));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number",
				new QFilter[] {filterModel, numberFilter });

		if (!dynamicObjects.isEmpty()) {
			Map<String, Long> extDataModelmap = new HashMap<>(16);
			dynamicObjects.forEach(dyo -> {
				if (dyo != null && StringUtils.isNotEmpty(dyo.getString(NUMBER)) && dyo.getLong("id") != 0L) {
					extDataModelmap.put(dyo.getString(NUMBER), dyo.getLong("id"));
				}
			});

			DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number",
					new QFilter[] {filterModel, templateFilter });

			List<DynamicObject> ds = new ArrayList<>(3);
			for (DynamicObject template : templates) {
				DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelref");
				t.set(MODEL, modelId);
				t.set("template", template.getLong("id"));

				String extModelNumber = template.getString(NUMBER).startsWith(XINTERNALPURCHASE)
						? EXTMODEL_INTR_PURCHASE
						: EXTMODEL_INTR_SALE;

				if (Objects.isNull(extDataModelmap.get(extModelNumber))) {
					continue;
				}
				t.set("extmodel", extDataModelmap.get(extModelNumber));
				ds.add(t);
			}

			if (!ds.isEmpty()) {
				BusinessDataWriter.save(ds.get(0).getDataEntityType(), ds.toArray());
			}
		}
	}

	/**
	 * Appends the character "1" until the number is free. XInternalSales becomes XInternalSales1,
	 * and if that is also taken it becomes XInternalSales11. A null number is returned unchanged.
	 */
	private String getAutoDeTemplateNumber(List<String> numberList, String number) {
		if (number != null) {
			number = number + 1;
			if (numberList.contains(number)) {
				number = getAutoDeTemplateNumber(numberList, number);
			}
		}
		return number;
	}

	/**
	 * Linear scan over all enum values. It returns null for a number no enum constant has, which
	 * is how custom dimensions are recognized.
	 */
	private DimTypesEnum getDimTypesEnum(String dimensionNumber) {
		final DimTypesEnum[] dimTypesEnumArray = DimTypesEnum.values();
		for (DimTypesEnum dimTypesEnum : dimTypesEnumArray) {
			if (dimTypesEnum.getNumber().equals(dimensionNumber)) {
				return dimTypesEnum;
			}
		}
		return null;
	}

	/**
	 * Adds one distribution record per saved template, tied to the model's Entity root member,
	 * with range VALUE_40 and the APPLY effect way. If the Entity root is missing or no template
	 * matches, nothing is saved.
	 */
	private void importTemplateDistribution(long modelId, List<String> templateList) {
		List<DynamicObject> ds = new ArrayList<>(16);
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		QFilter filterNumber = new QFilter(NUMBER, "=", "Entity");
		DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, name",
				new QFilter[] {filterModel, filterNumber });
		if (org != null) {
            QFilter templateFilter = new QFilter(NUMBER, "in", templateList);
            DynamicObjectCollection templates = QueryServiceHelper.query(this.getClass().getName(), "bcm_templateentity", "id",
                    new QFilter[] { filterModel, templateFilter }, null);
            for (DynamicObject template : templates) {
                DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                t.set(MODEL, modelId);
                t.set("template", template.getLong("id"));
                t.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
                t.set("effectway", DisEffectWayEnum.APPLY.getIndex());
                t.set("entity", org.getLong("id"));
                t.set("textname", org.get(NAEM));
                ds.add(t);
            }
        }

		if (!ds.isEmpty()) {
			BusinessDataWriter.save(ds.get(0).getDataEntityType(), ds.toArray());
		}
	}

	/**
	 * 预置模板信息
	 *
	 * @param templateInfo
	 * @param app
	 */
	private void insertBasicData(List<Map<String, String>> templateInfo, ApplicationTypeEnum app) {
        // Always adds three entries, in the order BS, CF, PL. RPT uses different localized names,
        // but the numbers are the same. The numbers drive the resource file names and the area and
        // dimension choices.
        HashMap<String, String> bs = new HashMap<>(16);
        HashMap<String, String> cf = new HashMap<>(16);
        HashMap<String, String> pl = new HashMap<>(16);
        if (app != ApplicationTypeEnum.RPT) {
            bs.put(NAEM, ResManager.loadKDString("资产负债表", "TemplateImport_1", FI_BCM_FORMPLUGIN, new Object[0]));
            bs.put(NUMBER, "BS");
            templateInfo.add(bs);

            cf.put(NAEM, ResManager.loadKDString("现金流量表", "TemplateImport_2", FI_BCM_FORMPLUGIN, new Object[0]));
            cf.put(NUMBER, "CF");
            templateInfo.add(cf);

            pl.put(NAEM, ResManager.loadKDString("利润表", "TemplateImport_3", FI_BCM_FORMPLUGIN, new Object[0]));
            pl.put(NUMBER, "PL");
            templateInfo.add(pl);
        } else {
            bs.put(NAEM, ResManager.loadKDString("资产负债表（2021版）", "TemplateImport_4", FI_BCM_FORMPLUGIN, new Object[0]));
            bs.put(NUMBER, "BS");
            templateInfo.add(bs);

            cf.put(NAEM, ResManager.loadKDString("现金流量表（2021版）", "TemplateImport_5", FI_BCM_FORMPLUGIN, new Object[0]));
            cf.put(NUMBER, "CF");
            templateInfo.add(cf);

            pl.put(NAEM, ResManager.loadKDString("利润表（2021版）", "TemplateImport_6", FI_BCM_FORMPLUGIN, new Object[0]));
            pl.put(NUMBER, "PL");
            templateInfo.add(pl);
        }
    }

	/**
	 * Takes the model's root catalog, the one whose parent is 0. queryOne must find it, since its
	 * result is read directly.
	 */
	private TemplateCatalog getTemplateCatalog(QFilter filterModel) {
		QFilter filterParent = new QFilter("parent", "=", 0);
		DynamicObject catalogDynaObj = QueryServiceHelper.queryOne("bcm_templatecatalog", "id,name",
				new QFilter[] {filterModel, filterParent });
		TemplateCatalog catalog = new TemplateCatalog();
		catalog.setId(catalogDynaObj.getLong("id"));
		catalog.setName(catalogDynaObj.getString(NAEM));
		return catalog;
	}

	private PaperTemplateCatalog getPaperTemplateCatalog(Long modelId) {
		QFilter filterModel = new QFilter(MODEL, "=", modelId);
		// The preset catalogs are initialized before the query, so the INNERTRADE catalog can be
		// found by its long number.
		PaperTemplateService.initPresetCatalog(String.valueOf(modelId));
		QFilter filter = new QFilter("longnumber", "=", TemplateCatalogEnum.INNERTRADE.getLongnumber());
		DynamicObject catalogDynaObj = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,name",
				new QFilter[] {filterModel, filter });
		PaperTemplateCatalog catalog = new PaperTemplateCatalog();
		catalog.setId(catalogDynaObj.getLong("id"));
		catalog.setName(catalogDynaObj.getString(NAEM));
		return catalog;
	}

	/**
	 * Puts the Account dimension on the rows and ChangeType on the columns. For RPT's CF template,
	 * Period is added as a second column dimension after ChangeType. Each dimension is added only
	 * if the model has it. template.getNumber() here is the basic-mode number, such as "CF".
	 */
	private AreaRangeEntry getAreaRangeEntry(TemplateModel template, QFilter filterModel, String areaRange,
			String startPosition, ApplicationTypeEnum app) {
		String rowDimNumber = DimTypesEnum.ACCOUNT.getNumber();
		String colDimNumber = DimTypesEnum.CHANGETYPE.getNumber();
		String colDimNumberPeriod = DimTypesEnum.PERIOD.getNumber();

		AreaRangeEntry areaRangeEntry = new AreaRangeEntry(template);
		areaRangeEntry.setAreaRange(areaRange);
		areaRangeEntry.setStartPosition(startPosition);

		DynamicObject rowDimDynaObj = getDimensionDynaObj(filterModel, rowDimNumber);
		if (rowDimDynaObj != null) {
			Dimension dimension = convertDynaObj2Dimension(rowDimDynaObj);
			RowDimensionEntry rowDimensionEntry = new RowDimensionEntry(areaRangeEntry);
			rowDimensionEntry.setDimension(dimension);
			areaRangeEntry.addRowDimEntry(rowDimensionEntry);
		}

		DynamicObject colDimDynaObj = getDimensionDynaObj(filterModel, colDimNumber);
		DynamicObject colDimDynaObjPeriod = null;
		//增加期间维度
		if (ApplicationTypeEnum.RPT == app && "CF".equals(template.getNumber())) {
			colDimDynaObjPeriod = getDimensionDynaObj(filterModel, colDimNumberPeriod);
		}

		if (colDimDynaObj != null) {
			Dimension dimension = convertDynaObj2Dimension(colDimDynaObj);
			ColDimensionEntry colDimensiobEntry = new ColDimensionEntry(areaRangeEntry);
			colDimensiobEntry.setDimension(dimension);
			areaRangeEntry.addColDimEntry(colDimensiobEntry);
		}

		if (colDimDynaObjPeriod != null) {
			Dimension dimensionPeriod = convertDynaObj2Dimension(colDimDynaObjPeriod);
			ColDimensionEntry colDimensiobEntryPeriod = new ColDimensionEntry(areaRangeEntry);
			colDimensiobEntryPeriod.setDimension(dimensionPeriod);
			areaRangeEntry.addColDimEntry(colDimensiobEntryPeriod);
		}
		return areaRangeEntry;
	}

	private DynamicObject getDimensionDynaObj(QFilter filterModel, String number) {
		QFilter filterNumber = new QFilter(NUMBER, "=", number);
		return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel",
				new QFilter[] {filterModel, filterNumber });
	}

	/**
	 * Looks up the default member by number within this model and dimension, and attaches it to
	 * the view-point entry with scope 10. The member must exist, since the query result is
	 * converted directly.
	 */
	private ViewPointDimensionEntry getViewPointDimensionEntry(TemplateModel template, DynamicObject dimensionDyObj,
			QFilter filterModel, QFilter filterDimension, String entityName, String memberName) {
		ViewPointDimensionEntry viewEntry = new ViewPointDimensionEntry(template);
		Dimension dim = convertDynaObj2Dimension(dimensionDyObj);
		viewEntry.setDimension(dim);

		QFilter filterMember = new QFilter(NUMBER, "=", memberName);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id, name, number",
				new QFilter[] {filterModel, filterDimension, filterMember });

		Member member = convertDynaObj2Member(dynamicObject);
		member.setDimension(dim);
		member.setScope(10);
		viewEntry.setMember(member);

		return viewEntry;
	}

	/**
	 * A blank member name returns the entry with no members. Otherwise getMember supplies the
	 * member and its scope. If the name is one getMember does not handle,
	 * Preconditions.checkNotNull throws a NullPointerException with the localized message, which
	 * stops the import.
	 */
	private PageDimensionEntry getPageDimensionEntry(TemplateModel template, DynamicObject dimensionDyObj,
			QFilter filterModel, QFilter filterDimension, String entityName, String memberName) {
		PageDimensionEntry pageEntry = new PageDimensionEntry(template);
		Dimension dim = convertDynaObj2Dimension(dimensionDyObj);
		pageEntry.setDimension(dim);
		if (StringUtils.isEmpty(memberName)) {
			return pageEntry;
		}
		Member member = getMember(filterModel, filterDimension, entityName, memberName);
		Preconditions.checkNotNull(member,
				ResManager.loadKDString("预置的维度成员有误。", "TemplateImport_9", FI_BCM_FORMPLUGIN, new Object[0]));
		if (member != null) {
			member.setDimension(dim);
		}
		pageEntry.getMembers().add(member);
		return pageEntry;
	}

	/**
	 * Maps each preset member number to its scope. MRpt, EIRpt, PRCGAAP and Actual get VALUE_10.
	 * AllYear, Period and Currency get VALUE_40. Process and AuditTrail get VALUE_50. Any other
	 * number yields null.
	 */
	private Member getMember(QFilter filterModel, QFilter filterDimension, String entityName, String memberName) {
		switch (memberName) {
		case SCENARIO_MEMBER_NUMBER_CM:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_10.getValue());
		case FY_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_40.getValue());
		case PERIOD_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_40.getValue());
		case CURRENCY_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_40.getValue());
		case PROCESS_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_50.getValue());
		case PROCESS_MEMBER_NUMBER_2:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_10.getValue());
		case AUDITTRIAL_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_50.getValue());
		case MULTIGAAP_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_10.getValue());
		case DATASORT_MEMBER_NUMBER:
			return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName,
					RangeEnum.VALUE_10.getValue());
		default:
			return null;
		}
	}

	/**
	 * Finds the member by number within the given model and dimension filters, converts it and
	 * sets the given scope on it.
	 */
	private Member getMemberAndSetScope(QFilter filterModel, QFilter filterDimension, String entityName,
			String memberName, int scope) {
		QFilter fiterMember = new QFilter(NUMBER, "=", memberName);
		DynamicObject memberDynaObj = QueryServiceHelper.queryOne(entityName, "id, name, number",
				new QFilter[] {filterModel, filterDimension, fiterMember });
		Member member = convertDynaObj2Member(memberDynaObj);
		member.setScope(scope);
		return member;
	}

	/**
	 * Resolves template/fi/<app in lower case>/<name>.ssjson. For any language other than zh_CN
	 * and zh_TW, the folder gets an "_en" suffix. For example, if app prints as RPT, English BS
	 * maps to template/fi/rpt_en/BS.ssjson. An IOException becomes a KDBizException, and the
	 * stream is always closed quietly.
	 */
	private String getTemplateSpreadJsonFromResources(ApplicationTypeEnum app, String name) {
		InputStream in = null;
		boolean isEN = (Lang.get() != Lang.zh_CN && Lang.get() != Lang.zh_TW);
		if (isEN) {
			in = getClass().getClassLoader().getResourceAsStream("template/fi/"
					+ app.toString().toLowerCase(Locale.ENGLISH) + "_en/" + name + ".ssjson");
		} else {
			in = getClass().getClassLoader().getResourceAsStream(
					"template/fi/" + app.toString().toLowerCase(Locale.ENGLISH) + "/" + name + ".ssjson");
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new KDBizException(
					ResManager.loadKDString("资源文件读取失败。", "TemplateImport_10", FI_BCM_FORMPLUGIN, new Object[0]));
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Same lookup as getTemplateSpreadJsonFromResources but with the .serial extension. For
	 * example, a Chinese request for BS_data under RPT reads template/fi/rpt/BS_data.serial.
	 */
	private String getTemplateSpreadModelSerial(ApplicationTypeEnum app, String name) {
		InputStream in = null;
		boolean isEN = (Lang.get() != Lang.zh_CN && Lang.get() != Lang.zh_TW);
		if (isEN) {
			in = getClass().getClassLoader().getResourceAsStream("template/fi/"
					+ app.toString().toLowerCase(Locale.ENGLISH) + "_en/" + name + ".serial");
		} else {
			in = getClass().getClassLoader().getResourceAsStream(
					"template/fi/" + app.toString().toLowerCase(Locale.ENGLISH) + "/" + name + ".serial");
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new KDBizException(
					ResManager.loadKDString("资源文件读取失败。", "TemplateImport_10", FI_BCM_FORMPLUGIN, new Object[0]));
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * For each position that has extend info, sets the member id of every dynamic member scope in
	 * every floating dimension to icId. Positions without extend info are skipped. The result is
	 * the JSON of the modified SpreadManager, not the raw serial.
	 */
	private String getDataSerialforExtTemplate(ApplicationTypeEnum app, String name, long icId) {
		String templateSpreadModelSerial = getTemplateSpreadModelSerial(app, name);
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateSpreadModelSerial);
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty()) {
			postionInfoSet.forEach(ps -> {
				ExtendInfo extendInfo = ps.getExtendInfo();
				if (null == extendInfo) {
					return;
				}
				List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
				if (!floatdims.isEmpty()) {
					floatdims.forEach(floatDimInfo -> {
						List<DynaMembScopeInfo> dynaMembScopes = floatDimInfo.getDynaMembScopes();
						if (!dynaMembScopes.isEmpty()) {
							dynaMembScopes.forEach(
									dynaMembScopeInfo -> dynaMembScopeInfo.getMember().setId(icId));
						}

					});
				}
			});

		}

		return JsonSerializerUtil.toJson(spreadManager);
	}

	/**
	 * Copies id, number and name, and records the source entity name so the member knows which
	 * member tree it came from.
	 */
	private Member convertDynaObj2Member(DynamicObject dynaObj) {
		Member member = new Member();
		member.setId(dynaObj.getLong("id"));
		member.setNumber(dynaObj.getString(NUMBER));
		member.setName(dynaObj.getString(NAEM));
		member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
		return member;
	}

	/**
	 * The input must carry a membermodel field, which becomes the member entity number.
	 * getDimensionDynaObj selects it explicitly, and getACDimension loads full objects.
	 */
	private Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
		Dimension dim = new Dimension();
		dim.setId(dynaObj.getLong("id"));
		dim.setNumber(dynaObj.getString(NUMBER));
		dim.setName(dynaObj.getString(NAEM));
		dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
		dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
		return dim;
	}
}
