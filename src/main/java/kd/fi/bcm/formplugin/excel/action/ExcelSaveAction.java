/*
 * Saves a report edited in the Excel client. It finds the report record, refuses the save when the
 * record's status is C or D, and rebuilds the spread model from the record or, when there is no
 * record yet, from the template. processCommandDimensions turns the submitted cell map into cube
 * cell sets plus fixed dimensions, one OLAP save per dimension combination. Extended floating-row
 * data is saved next, then changed values and formulas are written into the compressed spread JSON
 * and the report record is created or updated. processCommandDimensions and
 * buildCellsetFromDimensionData share the per-thread "assoMembInModel" member-mapping table.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Excel-client save action; every request value it reads (dimensionData, extendDatas, cellData,
 * reportStatus, Dimensions, ModelId, Period) comes from the inherited param map.
 */
public class ExcelSaveAction extends AbstractExcelAction {

	/**
	 * Set only by the map constructor; an instance made with the no-arg constructor has a null
	 * logger.
	 */
	protected WatchLogger log;

	public ExcelSaveAction() {
		
	}
	
	public ExcelSaveAction(Map<String, Object> param) {
		super(param);
		log = BcmLogFactory.getWatchLogInstance(this.getClass());
	}

	/**
	 * Runs the whole save in a fixed order: status check, cube write, extended data, spread/record
	 * write, save-time business rules, operation log. A KDBizException from the extended-data step
	 * returns its message, but the cube writes before it have already happened by then.
	 */
	@Override
	public Object execute() {
		DynamicObject report = null;

		// A null or zero report id means no record was named, so the record is looked up by model,
		// scenario, year, period, currency, entity and template; the result is null when no record
		// exists yet.
		if(null == getReportId() || getReportId() == 0){
			report = QueryReportRecordByDim();
		}else{
			report = getReportRecord(getReportId());
		}

		if(null != report){
			String status = report.getString("reportstatus");
			// Statuses C and D stop the save before anything is written, and the localized message
			// is returned in place of "success".
			if(status.equals("C") || status.equals("D")){
				//编制完成或者已上报的报表不允许提交。
				return ResManager.loadKDString("编制完成或者已上报的报表不允许提交。",
						"ExcelSaveAction0",
						"fi-bcm-formplugin",
						new Object[0]);
			}
		}

		// Keys are ";"-joined "Dim!Member" pairs and values are the amounts for that combination;
		// this map becomes the cellData argument of processCommandDimensions.
		Map<String, Object> dimensionData = (LinkedHashMap<String, Object>) param.get("dimensionData");

		long templateId = getTemplateId();
		long modelId = getModelId();
		String cubeCatalog = QueryDimensionServiceHelper.getModelNumber(modelId);

		// The template is cached under its id string as serialized bytes; on a miss it is loaded
		// from bcm_templateentity and put into the cache, so later saves deserialize it instead of
		// querying.
		String templateSerial = AppCacheServiceHelper.get(String.valueOf(templateId), String.class);
		TemplateModel template = new TemplateModel();
		if (StringUtils.isEmpty(templateSerial)) {
			DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(templateId,
					"bcm_templateentity");
			template.loadDynaObj2Model(templateDy);
			AppCacheServiceHelper.put(String.valueOf(templateId), ObjectSerialUtil.toByteSerialized(template));
		} else {
			template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
		}

		SpreadManager sm;
		String spreadJson;
		
		// An existing record supplies both the spread model and the spread JSON; for a new record
		// both come from the template, the JSON through ExcelActionHelper rather than the cached
		// model.
		if(null != report){
			sm = JsonSerializerUtil.toSpreadManager(report.getString("data"));
			spreadJson = report.getString("spreadjson");
		}else{
			sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
			spreadJson = ExcelActionHelper.getTemplateModelById(templateId).getRptSpreadJson();
		}

		//筛选器处理
		initSpreadFilter(sm,template);

		// info is filled in stages: fixed dimensions inside processCommandDimensions, measures and
		// source below, and the dimension list per cell set in the loop.
		SaveCommandInfo info = new SaveCommandInfo();

		Map<String, CellSet> cellSetList = this.processCommandDimensions(info, sm, dimensionData);

		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		OlapCommandUtil.addSourceMeasure(cubeCatalog, info, OlapSourceEnum.E1);

		// Each key is the comma-joined dimension order the cell set was built with, so split(",")
		// gives back the array that matches the cell coordinates; info is reused with its
		// dimensions reset for each save.
		cellSetList.forEach((k, v) -> {
			info.setDimensions(k.split(","));
			OlapServiceHelper.saveData(info, v, cubeCatalog);
		});

		List<HashMap<String, Object>> dataSaveModels = (List<HashMap<String, Object>>) param.get("extendDatas");
		try {
			saveExtReportData(sm, MemberReader.findModelSNumberById(getModelId()), dataSaveModels);
		}catch (KDBizException kdBizException){
			return kdBizException.getMessage();
		}

		Map<String, Map<String, Object>> cellValueMap = (Map<String, Map<String, Object>>) param.get("cellData");
		// saveCellValueAndFormula clears the filter of sm, so it must run after every step that
		// reads sm's filter domains.
		Map newSpreadMap = saveCellValueAndFormula(sm,spreadJson,cellValueMap);
		// A missing reportStatus becomes null, which leaves an existing record's status unchanged.
		saveReportRecord(newSpreadMap, convertObjectToEnum(param.get("reportStatus")));

		//保存时执行业务规则
		ExcelActionHelper.execBizRuleWhenSave(templateId, cubeCatalog, ApplicationTypeEnum.CM, param);
		
		String action = ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142",
				"fi-bcm-formplugin", new Object[0]);
		// Fills year, period, entity, template number, template name and the localized action word
		// into the log message.
		String opDescriotion=String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s 报表%6$s成功", 
					"AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new Object[0]), getYearNumber(), getPeriodNumber(), getEntityNumber(),
					template.getNumber(), template.getName(), action);
		OperationLogUtil.writeOperationLog(action, opDescriotion, modelId,"bcm_cslreportprocess");
		
		return "success";
	}

	/**
	 * Finds at most one report record; the currency and entity are first resolved to what the
	 * record is stored under.
	 */
	private DynamicObject QueryReportRecordByDim(){
		QFBuilder qfByDim = new QFBuilder();
		qfByDim.add("model_id", "=", getModelId());
		qfByDim.add("scene_id", "=", getScenarioId());
		qfByDim.add("fyear_id", "=", getYearId());
		qfByDim.add("period_id", "=", getPeriodId());

		//EC、DC为虚拟币种，需按组织取实际币种
		if("EC".equals(getCurrencyNumber()) || "DC".equals(getCurrencyNumber())){
			DynamicObject c = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(getEntityId(), getYearNumber(), getPeriodId());
			qfByDim.add("currency_id", "=", c.getLong("id"));
		}else{
			qfByDim.add("currency_id", "=", getCurrencyId());
		}
		// A shared entity node is replaced by the id it was copied from; saveReportRecord applies
		// the same rule so lookup and write match the same record.
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", getEntityId());
		Long baseid =  getEntityId();
		if(node.isShare()) {
			baseid = node.getCopyfromId();
		}
		qfByDim.add("entity_id", "=", baseid);
		qfByDim.add("template_id", "=", getTemplateId());
		return QueryServiceHelper.queryOne("bcm_reportentity", "id, reportstatus,data,spreadjson", qfByDim.toArray());
	}

	/**
	 * Null gives null, which keeps the stored status; a string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private ReportStatusEnum convertObjectToEnum(Object obj)
	{
		if(obj == null)
		{
			return null;
		}
		return ReportStatusEnum.valueOf(obj.toString());
		
	}

	/**
	 * Splits the submitted dimensions into fixed ones, added to info, and per-cell ones, returned
	 * as cell sets keyed by comma-joined dimension numbers. Entity, Currency and Process stay
	 * fixed only when all three are in the view or page filter; otherwise each cell key gets its
	 * own converted Entity, Process and Currency, falling back to the filter value when the key
	 * lacks one.
	 */
	private Map<String, CellSet> processCommandDimensions(SaveCommandInfo info, SpreadManager sm, Map<String, Object> cellData) {
		Map<String, String> fixDimension = new HashMap<>(16);
		// Model parameter CM043 switches on replacing dynamic members with their associated
		// concrete members.
		boolean isOpenDynaMemConvert = ConfigServiceHelper.getBoolParam(getModelId(), "CM043");
		// Table rows are dimension numbers, columns member numbers, values the associated member;
		// cached per thread so buildCellsetFromDimensionData gets the same table.
		Table<String, String, String> assoMembs = (Table) ThreadCache.get("assoMembInModel",
				() -> AssoStorageMemUtil.getAllAssoMembers(getModelId()));
		boolean isEntityInViewOrPage = false;
		boolean isProcessInViewOrPage = false;
		boolean isCurrencyInViewOrPage = false;

		List<IDimension> entries = new ArrayList(16);

		// Viewpoint dimensions come first and page dimensions second, so a page dimension with the
		// same number overwrites the viewpoint value in fixDimension.
		entries.addAll(sm.getFilter().getViewPointDomain().getDimensions());
		entries.addAll(sm.getFilter().getPageDomain().getDimensions());

		for (IDimension dimension : entries) {
			String key = dimension.getNumber();
			if (key.toUpperCase(Locale.ENGLISH).equals("TEMPLATE")) {
				continue;
			}

			List<IDimMember> members = dimension.getMembers();
			// Only the first member is used; a dimension with an empty member list throws
			// IndexOutOfBoundsException here.
			String inputNumber = members.get(0).getNumber();
			// Only EC is resolved to the entity's currency number here; DC passes through
			// unchanged.
			if (key.equals("Currency") && (inputNumber != null && inputNumber.equals("EC"))) {
				Long entityId = LongUtil.toLong(this.getEntityId());
				String yearNum = this.getYearNumber();
				Long periodId = this.getPeriodId();
				inputNumber =
						OrgCurrencyServiceHelper.getOrgModelAndCurrency(entityId, yearNum, periodId).get("currency.number")
								.toString();
			}
			//把动态成员(CXXX)替换为B001等具体成员,不处理我的主体
			if (isOpenDynaMemConvert && assoMembs.contains(key, inputNumber) && !key.equals("MyCompany")) {
				fixDimension.put(key, assoMembs.get(key, inputNumber));
			} else {
				fixDimension.put(key, inputNumber);
			}
			//这里面都是单个成员。
			if (key.equals("Entity")) {
				isEntityInViewOrPage = true;
			}
			if (key.equals("Currency")) {
				isCurrencyInViewOrPage = true;
			}
			if (key.equals("Process")) {
				isProcessInViewOrPage = true;
			}
		}
		//检测是否含有我的主体维度
		boolean isRemoveMc = false;
		String defaultMc = "";
		// With conversion on, MyCompany leaves the fixed dimensions and is appended to every cell
		// key instead, so buildCellsetFromDimensionData can resolve it per cell.
		if (isOpenDynaMemConvert && fixDimension.containsKey("MyCompany")) {
			isRemoveMc = true;
			defaultMc = fixDimension.remove("MyCompany");
		}

		Map<String, CellSet> cellSets;
		// Entering this branch needs only one of Entity, Currency or Process to be missing from
		// the filter; all three are then handled per cell.
		if (!isProcessInViewOrPage || !isCurrencyInViewOrPage || !isEntityInViewOrPage) {
			// 筛选器没有单个选中组织,币种和流程时，执行此分支,三个值需要重新确定
			//默认选中组织为第一个维度成员为(不是单选)，但是数据维度却可能对应多个组织数据，所以每行数据取值都要进行判断

			String defaultEntityNumber = "";
			String defaultCurrencyNumber = "";
			String defaultProcessNumber = "";
			// Filter values are removed from the fixed dimensions and kept as per-cell defaults; a
			// dimension absent from the filter keeps "" as its default.
			if (isCurrencyInViewOrPage) {
				defaultCurrencyNumber = fixDimension.remove("Currency");
			}
			if (isProcessInViewOrPage) {
				defaultProcessNumber = fixDimension.remove("Process");
			}
			if (isEntityInViewOrPage) {
				defaultEntityNumber = fixDimension.remove("Entity");
			}

			//组织都在维度数据,按行遍历进行校验
			Map<String, Object> newData = new HashMap<>(16);

			// cellData是该页签全部写入项字段数据，key为维度组合，例如Entity!B001;Process!Closing...,val为对应组合的数值
			//把所有行对应的org,currency,process提取出来重构cellData数据
			for (Map.Entry<String, Object> entry : cellData.entrySet()) {
				List<String> newDimMembers = new ArrayList<>();
				String currentEnityNumber = "";
				String currentCurrencyNumber = "";
				String currentProcessNumber = "";
				// For example "Account!A1;Entity!B001;Process!Closing" yields entity B001, process
				// Closing, and leaves ["Account!A1"] in newDimMembers; a segment without "!"
				// throws ArrayIndexOutOfBoundsException.
				for (String dimStr : entry.getKey().split(";")) {
					String[] dimStrArr = dimStr.split("!");
					String dim = dimStrArr[0];
					String member = dimStrArr[1];
					if (dim.equals("Entity")) {
						currentEnityNumber = member;
					} else if (dim.equals("Process")) {
						//把动态成员(CXXX)替换为B001等具体成员
						if (isOpenDynaMemConvert
								&& assoMembs.contains(dim, member)) {
							member = assoMembs.get(dim, member);
						}
						currentProcessNumber = member;
					} else if (dim.equals("Currency")) {
						currentCurrencyNumber = member;
					} else {
						newDimMembers.add(dimStr);
					}
				}
				//组织、币种或流程为空时使用筛选器的值
				if (currentEnityNumber != null && currentEnityNumber.equals("")) {
					currentEnityNumber = defaultEntityNumber;
				}
				if (currentProcessNumber != null && currentProcessNumber.equals("")) {
					currentProcessNumber = defaultProcessNumber;
				}
				if (currentCurrencyNumber != null && currentCurrencyNumber.equals("")) {
					currentCurrencyNumber = defaultCurrencyNumber;
				}
				//转换组织和币种
				Pair<String, String> convertedOrgAndCurrency = TransMemberUtil
						.transOrgAndCurbyOrgId(getModelId(), queryEntryIdByNumber("bcm_entitymembertree", currentEnityNumber, getModelId()),
								currentProcessNumber, currentCurrencyNumber, 0L, 0L);
				// Entity, Process and Currency are always appended last, so keys that differ only
				// in these three share one dimension order and therefore one cell set.
				newDimMembers.add("Entity!" + convertedOrgAndCurrency.p1);
				newDimMembers.add("Process!" + currentProcessNumber);
				newDimMembers.add("Currency!" + convertedOrgAndCurrency.p2);

				if (isRemoveMc) {
					//如果存在我的主体维度，dimMember组合中也给加入
					newDimMembers.add("MyCompany!" + defaultMc);
				}
				// Two input keys that rebuild to the same key keep only the value of the one
				// iterated last.
				newData.put(String.join(";", newDimMembers), entry.getValue());
			}
			cellSets = buildCellsetFromDimensionData(newData, fixDimension);

		} else  {
			//筛选器有单个选中组织,币种和流程

			String currentEnityNumber = fixDimension.get("Entity");
			String currentCurrencyNumber = fixDimension.get("Currency");
			String currentProcessNumber = fixDimension.get("Process");

			Pair<String, String> convertedOrgAndCurrency = TransMemberUtil
					.transOrgAndCurbyOrgId(getModelId(), queryEntryIdByNumber("bcm_entitymembertree", currentEnityNumber, getModelId()),
							currentProcessNumber, currentCurrencyNumber, 0L, 0L);

			fixDimension.put("Entity", convertedOrgAndCurrency.p1);
			fixDimension.put("Currency", convertedOrgAndCurrency.p2);

			if (isRemoveMc) {
				//如果存在我的主体维度，dimMember组合中也给加入
				String mcDimMemb = "MyCompany!" + defaultMc;
				// Appending the same suffix to distinct keys keeps them distinct, so toMap cannot
				// hit a duplicate key here.
				cellData = cellData.entrySet().stream().collect(Collectors.toMap(x -> x.getKey() + ";" + mcDimMemb, v -> v.getValue()));
			}
			cellSets = buildCellsetFromDimensionData(cellData, fixDimension);
		}

		// Whatever is still in fixDimension becomes a fixed dimension of the save; in the first
		// branch that excludes Entity, Currency, Process and, with conversion on, MyCompany.
		for (Map.Entry<String, String> entry : fixDimension.entrySet()) {
			//添加固定维度
			info.addfixedDimension(new String[] { entry.getKey(), entry.getValue() });
		}

		return cellSets;
	}

	/**
	 * Groups entries by the order of dimensions in their keys: keys with dimensions
	 * Account,Entity,Process,Currency share one CellSet with the money measure, and a key listing
	 * the same dimensions in another order gets a separate one. dimkeys and dimvals are shared by
	 * the lambda and cleared after each entry.
	 */
	private Map<String, CellSet> buildCellsetFromDimensionData(Map<String, Object> data,
			Map<String, String> fixDimension) {
		Map<String, CellSet> cellSetsSet = new HashMap<>(16);
		List<String> dimkeys = new ArrayList<>();
		List<String> dimvals = new ArrayList<>();

		Table<String, String, String> assoMembs = (Table) ThreadCache.get("assoMembInModel",
				() -> AssoStorageMemUtil.getAllAssoMembers(getModelId()));

		data.forEach((key, val) -> {
			for (String dimStr : key.split(";")) {
				String[] dimStrArr = dimStr.split("!");
				String dim = dimStrArr[0];
				String member = dimStrArr[1];

				// CurrentPeriod stands for the period of this request, so it is replaced by the
				// number from getPeriod.
				if (PresetConstant.PERIOD_DIM.equals(dim) && "CurrentPeriod".equals(member)) {

					member = this.getPeriod().p2;
				}

				dimkeys.add(dim);

				// Unlike processCommandDimensions, this mapping does not check CM043, so
				// associated members are substituted whenever the table has them.
				if (assoMembs.contains(dim, member) && !dim.equals("MyCompany")) {
					dimvals.add(assoMembs.get(dim, member));
				} else {
					dimvals.add(member);
				}
			}

			//单个我的主体，需要给对应填写的公司赋值
			int indexOfMc = dimkeys.indexOf("MyCompany");
			if (indexOfMc > -1) {
				String mcNumber = dimvals.get(indexOfMc);
				String convertMcNum = assoMembs.get("MyCompany", mcNumber);
				if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(convertMcNum)) {
					if (fixDimension.containsKey("Entity")) {
						dimvals.set(indexOfMc, fixDimension.get("Entity"));
					} else {
						int indexOfOrg = dimkeys.indexOf("Entity");
						if (indexOfOrg > -1) {
							dimvals.set(indexOfMc, dimvals.get(indexOfOrg));
						}
					}
				} else if (SystemVarsEnum.PR_NONE.getNumber().equals(convertMcNum)) {
					dimvals.set(indexOfMc, "MCNone");
				}
			}

			String joinedDimkeys = String.join(",", dimkeys);
			if (!cellSetsSet.containsKey(joinedDimkeys)) {
				CellSet cellSet = new CellSet(dimkeys.toArray(new String[0]),
						new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
				cellSetsSet.put(joinedDimkeys, cellSet);
			}
			CellSet cellSet = cellSetsSet.get(joinedDimkeys);
			cellSet.set(dimvals.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), val);
			// Without clearing, the next entry's keys and values would be appended after this
			// entry's and the CellSet coordinates would no longer match.
			dimkeys.clear();
			dimvals.clear();
		});

		return cellSetsSet;
	}

	/**
	 * Reads id and number from Dimensions.Period when present; otherwise queries
	 * bcm_periodmembertree by ModelId and Period. That query result is cached per thread under
	 * "periodId" with no model or period in the key, so a thread reuses the first pair it looked
	 * up.
	 */
	private Pair<Long, String> getPeriod() {
		Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>) this.param.get("Dimensions");
		Pair<Long, String> period = null;
		if (dimensions.get("Period") != null) {
			period = Pair.onePair(
					LongUtil.toLong(((Map) dimensions.get("Period")).get("Id")),
					((Map) dimensions.get("Period")).get("Number").toString());
		} else {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", this.param.get("ModelId"));
			qf.add("number", "=", this.param.get("Period"));
			period = (Pair) ThreadCache.get("periodId", () -> {
				DynamicObject p = QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number",
						qf.toArray());
				return Pair.onePair(p.getLong("id"), p.getString("number"));
			});
		}
		return period;
	}
	/**
	 * Returns 0 when no member with that number exists in the model, and callers pass that 0 on
	 * without checking.
	 */
	private long queryEntryIdByNumber(String entryName,String dimNumber, long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		QFilter qf2 = new QFilter("number", "=", dimNumber);
		DynamicObject dobject = QueryServiceHelper.queryOne(entryName, "id", new QFilter[] { qf, qf2 });
		if (dobject == null) {
			return 0;
		}
		return dobject.getLong("id");
	}

	/**
	 * Fixed dimensions come from page, viewpoint and then filter domains, kept only when the
	 * member's dimension is in ExtDataUtil.fixDims; a later domain, and a later member of the same
	 * dimension, overwrites the earlier value.
	 */
	private void saveExtReportData(SpreadManager sm, String modelNumber, List<HashMap<String, Object>> dataSaveModels) {
		//拼装处理维度
		Map<String, String> fixDimension = new HashMap<>(16);

		List<IDimension> pageAndViewDimension = new ArrayList<>(16);
		pageAndViewDimension.addAll(sm.getFilter().getPageDomain().getDimensions());
		pageAndViewDimension.addAll(sm.getFilter().getViewPointDomain().getDimensions());
		pageAndViewDimension.addAll(sm.getFilter().getFilterDomain().getDimensions());

		for(IDimension d : pageAndViewDimension){
			for(IDimMember m : d.getMembers()){
				if(ExtDataUtil.fixDims.contains(m.getDimension().getNumber())){
					fixDimension.put(d.getNumber(), m.getNumber());
				}
			}
		}

		// Each save model is matched to a PositionInfo by its original area range string; models
		// with no matching position, or positions without extend info, save nothing.
		for (HashMap<String, Object> saveModel : dataSaveModels) {
			Optional<PositionInfo> positionOption = sm.getAreaManager().getPostionInfoSet().stream()
					.filter(x -> x.getOriginalAreaRange().equals(saveModel.get("positionOriginalStr").toString())).findFirst();
			if (positionOption.isPresent()) {
				// Columns that are float dimensions become dims and the rest become extended
				// columns, each with its index in getCols, so a row's cellData can be read by
				// position.
				PositionInfo positionInfo = positionOption.get();
				if(null == positionInfo.getExtendInfo()){//没有扩展坐标就跳过
					continue;
				}
				//构造增量保存数据对象
				EDSaveComInfo saveComInfo = new EDSaveComInfo(modelNumber,
						positionInfo.getExtendInfo().getExtGroup(),
						positionInfo.getExtendInfo().getExtModelNumber()) ;
				//设置修改的维度数据
				saveComInfo.setFixDim(fixDimension);
				//处理动态行维度
				List<String> mddColDims = positionInfo.getExtendInfo().getFloatdims().stream()
						.map(f -> f.getDimension().getNumber())
						.collect(Collectors.toList());
				//处理表列和表列映射后的扩展列数
				List<String> extCols = positionInfo.getExtendInfo().getCols().stream()
						.filter(c -> !mddColDims.contains(c))
						.collect(Collectors.toList());
				//设置扩展列
				saveComInfo.setCols(extCols.toArray(new String[0]));
				//设置多维度页签列
				saveComInfo.setDims(mddColDims.toArray(new String[0]));
				//多维度列索引
				List<Integer> headMddColIndexs = mddColDims.stream()
						.map(x -> positionInfo.getExtendInfo().getCols().indexOf(x))
						.collect(Collectors.toList());
				//扩展列索引
				List<Integer> headExtColIndexs = extCols.stream()
						.map(x -> positionInfo.getExtendInfo().getCols().indexOf(x))
						.collect(Collectors.toList());
				//定义保存值
				List<String> sourceOrgs = new ArrayList<>(16);
				// For example cols [Account, Amount, Remark] with float dim Account give dim index
				// [0] and ext indexes [1, 2]; cellData ["A1", 100, "x"] yields dimValueRow ["A1"]
				// and valueRow [100, "x"]. A null dimension value stays null.
				for (HashMap<String, Object> row : ( List<HashMap<String, Object>> )saveModel.get("rows")) {
					Object[] valueRow = new Object[headExtColIndexs.size()];
					String[] dimValueRow = new String[headMddColIndexs.size()];
					for(Integer index = 0; index < headMddColIndexs.size(); index++){
						Object value = ((List)row.get("cellData")).get(headMddColIndexs.get(index));
						if(null != value) {
							dimValueRow[index] = value.toString();
						}
					}
					for(Integer index = 0; index < headExtColIndexs.size(); index++){
						valueRow[index] = ((List)row.get("cellData")).get(headExtColIndexs.get(index));
					}
					//更新新增字段值
					if(LongUtil.toLong(row.get("pkId")) != 0L ) {
						saveComInfo.putUpdateValues(LongUtil.toLong(row.get("pkId")), valueRow, dimValueRow);
					}else {
						saveComInfo.addValue(valueRow, dimValueRow);
					}
					//获得组织
					if( null != row.get("sourceOrgs")){
						sourceOrgs.add(row.get("sourceOrgs").toString());
					}

				}
				List<Long> delIds = new ArrayList<>(16);
				//设置删除ID
				if(saveModel.containsKey("delRowIds")){
					// Row ids listed in delRowIds are passed to the service for deletion along
					// with the updates, inserts, source organizations and extended columns of this
					// area.
					delIds =  ((List<Long>)saveModel.get("delRowIds"));
				}
				//保存数据至数据库
				ExtDataHandleService.saveExtDatasForExcelClient(modelNumber,this.getOrgRelaMembSupplier(),
						positionInfo, saveComInfo, sourceOrgs, extCols,delIds);
			}
		}
	}

	//保存报表数据和状态
	private void saveReportRecord(Map spreadMap, ReportStatusEnum status) {
		// Stores the spread JSON and the filter-cleared spread model on the record matching model,
		// year, period, scenario, converted currency, base entity and template, creating the
		// record with those fields, creation time and creator when none exists.
		DynamicObject record = null;
		Long currencyid = this.getCurrencyId();
		Pair<String, String> convertedOrgAndCurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
				getEntityId(), this.getPeriodNumber(), this.getCurrencyNumber(), getYearId(), getPeriodId());	
		// A converted currency number is turned into a currency member id, replacing
		// getCurrencyId(); an unknown number gives 0.
		if (convertedOrgAndCurrency.p2 != null) {
			currencyid=queryEntryIdByNumber("bcm_currencymembertree",convertedOrgAndCurrency.p2,this.getModelId());
		}
		//按维度查询报表记录
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", getModelId());
		qf.add("fyear", "=", getYearId());
		qf.add("period", "=", getPeriodId());
		qf.add("scene", "=", getScenarioId());
		qf.add("currency", "=", currencyid);
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", getEntityId());
		Long baseOrgId =  getEntityId();
		if(node.isShare()) {
			baseOrgId = node.getCopyfromId();
		}
		qf.add("entity", "=", baseOrgId);
		qf.add("template", "=", getTemplateId());
		// When the cache has no matching record, a new one is created with its dimension fields
		// filled so the same filter finds it next time.
		record = BusinessDataServiceHelper.loadSingleFromCache("bcm_reportentity", qf.toArray());
		if (record == null) {
			record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
			record.set("createtime", TimeServiceHelper.now());
			record.set("creator_id", RequestContext.get().getUserId());
			record.set("entity_id", baseOrgId);
			record.set("fyear_id", getYearId());
			record.set("period_id", getPeriodId());
			record.set("scene_id", getScenarioId());
			record.set("currency_id", currencyid);
			record.set("template_id", getTemplateId());
			record.set("model_id", getModelId());
		}
		//保存spreadJson
		record.set("spreadjson", spreadMap.get("spreadJson").toString());
		//保存数据
		record.set("data", JsonSerializerUtil.toJson((SpreadManager) spreadMap.get("spreadManager")));
		//保存修改信息
		record.set("modifytime", TimeServiceHelper.now());
		record.set("modifier_id", RequestContext.get().getUserId());
		// A null status keeps the stored status, or none on a new record.
		if (status != null){
			record.set("reportstatus", status.status());
		}

		BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });
	}

	/**
	 * Returns null when no record has that id.
	 */
	private DynamicObject getReportRecord(long reportId){
		QFBuilder qf = new QFBuilder();
		qf.add("id", "=", reportId);
		return QueryServiceHelper.queryOne("bcm_reportentity", "id, reportstatus,data,spreadjson", qf.toArray());
	}


	/**
	 * Applies the submitted values and formulas, keyed by cell position such as "B3", to sheet 0
	 * of sm, then writes the same cells into the spread JSON. Null value or formula entries leave
	 * the cell's current content, which dealSpreadJson then writes back.
	 */
	public Map saveCellValueAndFormula(SpreadManager sm, String spreadJson,
			Map<String, Map<String, Object>> cellValueMap) {

		Sheet sheet = sm.getBook().getSheet(0);
		List<Cell> cells = new ArrayList<>(cellValueMap.size());
		//遍历保存内容
		for (Map.Entry<String, Map<String, Object>> entry : cellValueMap.entrySet()) {
			String point = entry.getKey();
			int row = ExcelUtils.pos2Y(point);
			int col = ExcelUtils.pos2X(point);
			Cell cell = sheet.getCell(row, col);
			Map<String,Object> cellValue = entry.getValue();
			if(cellValue.get("value") != null){
				cell.setValue(cellValue.get("value"));
			}
			if(cellValue.get("formula") != null){
				cell.setFormula(String.valueOf(cellValue.get("formula")));
			}
			cells.add(cell);
		}

		String newSpreadJson = dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);

		// Clearing the filter means the model stored in the record holds no filter; execute calls
		// this only after every filter read.
		sm.setFilter(null);
		Map data = new HashMap<String,Object>(2);
		data.put("spreadJson",newSpreadJson);
		data.put("spreadManager",sm);

		return data;
	}

	/**
	 * 用新json替换原始json里表格数据部分
	 *
	 * @param cells
	 *            单元格list，不是界面全部数据，是要修改的cell
	 * @param sheetname
	 *            进行操作页签名
	 * @param json
	 *            原始json
	 * @return 替换后的json
	 */
	public static String dealSpreadJson(List<Cell> cells, String sheetname, String json) {
		// Strips the prefix handling from dealBase64Str, then Base64-decodes, gunzips and parses
		// as UTF-8 with key order kept, so the rewritten JSON keeps its original layout.
		json = TempFormulaUtil.dealBase64Str(json);
		// 解压缩
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json)), java.nio.charset.StandardCharsets.UTF_8);
		JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
		JSONObject dataTable = DataAndJsonTranslator.getDataTable(obj, sheetname);
		for (Cell c : cells) {
			// Rows and columns are keyed by their index as a string; missing row or cell objects
			// are created so new cells can be written.
			JSONObject rowObject = (JSONObject) dataTable.get(c.getRow() + "");
			if (rowObject == null) {
				rowObject = new JSONObject();

				dataTable.put(c.getRow() + "", rowObject);
			} else {
				dataTable.put(c.getRow() + "", rowObject);
			}
			JSONObject cell = (JSONObject) rowObject.get(c.getCol() + "");

			if (cell == null) {
				cell = new JSONObject();

				rowObject.put(c.getCol() + "", cell);
			} else {
				rowObject.put(c.getCol() + "", cell);
			}

			// A null value removes the key rather than storing null.
			if (c.getValue() == null) {
				cell.remove("value");
			} else {
				cell.put("value", c.getValue());
			}

			//设置公式
			if(c.getFormula() != null && c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula())){
				if(c.getFormula().startsWith("=")){
					cell.put("formula", c.getFormula().substring(1));
				}else {
					cell.put("formula", c.getFormula());
				}
			}else{
				cell.remove("formula");
			}
		}

		// 压缩并Base64编码
		byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(obj.toJSONString()));
		String base64Text = new String(base64Bytes);

		return "base64" + base64Text;
	}


	/**
	 * Delegates the status change to ReportRecordUtil and writes its logs; ModelId in param must
	 * be a Long or the cast fails.
	 */
	public Map<String, Object> updateReportStatus(Map<String, Object> param){
		Map<String, Object> result = ReportRecordUtil.executeReportStatusToEPM(param);

		//写日志
		ReportRecordUtil.batchWriteLogs((Long) param.get("ModelId"),result,true);
		return result;
	}

	/**
	 * Supplies the current entity id, number and model to the extended-data save.
	 */
	private IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
		return new OrgRelaMembSupplier(this.getEntityId(), this.getEntityNumber(), this.getModelId());
	}
}
