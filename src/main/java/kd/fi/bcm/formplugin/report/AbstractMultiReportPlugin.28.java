package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.convert.ConvertUtils;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatSilentMemImpl;
import kd.fi.bcm.formplugin.report.floatreport.ReportOPValidator;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	protected long modelId =0L;

	private boolean hascheck;

	public void exportPDF(String json) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		ByteArrayOutputStream out = null;
		try {
			if(ConfigServiceHelper.getBoolParam(this.modelId, "isRemoveFilter")){
				// The first 6 characters are a prefix and are skipped; the rest is Base64 of
				// GZIP-compressed spread JSON. Both branches decode it the same way.
				String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
				out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
			}else{
				String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
                // OrderedField keeps the original key order, so the JSON written back lists sheets
                // and properties in the order they were read.
                JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);
                JSONObject sheets = (JSONObject) obj.get("sheets");
				for (Map.Entry<String, Object> k : sheets.entrySet()) {
                    JSONObject sheet = (JSONObject) k.getValue();
                    // Each sheet's rowFilter is removed before rendering, and only in this branch.
                    // When isRemoveFilter is true, the JSON is exported unchanged.
                    boolean hasFilter = sheet.containsKey("rowFilter");
                    if (hasFilter) {
                        sheet.remove("rowFilter");
                    }
                }
                out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(obj.toJSONString());
			}

			String pdfURL = cache.saveAsUrl(getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", pdfURL);
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException("GcExCel can't suppot.");
		} finally {
			// Closing the stream only logs on failure, so the download action already sent is
			// kept.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e , 20));
			}
		}
	}
	/**
	 * This must match the name of actionSaveSpreadJson, which is the method called back by name.
	 */
	public String getSaveSpreadJsonMethodName() {
		return "actionSaveSpreadJson";
	}

	public void actionSaveSpreadJson(String spreadJson) {
		DynamicObject record = null;
		// The record is looked up once here and passed on, so saveReportRecord does not query it
		// again.
		if (willBeReferenceReportRecord()) {
			record = queryReportRecord(commonFilterMap());
		}
		saveReportRecord(spreadJson, record);
		endSave();
		afterSaveReportData();
		// A close requested while saving is carried out only after the save finishes, and the flag
		// is then cleared.
		if (isTrueFlagInCache("isClosePageConfirm")) {
			getView().close();
			getPageCache().remove("isClosePageConfirm");
		}
	}
		/**
	 * 报表保存时的特殊处理
	 */
	protected boolean checkmodelWhenSave(){
		// The check runs at most once per plugin instance. Later calls return false and never
		// block a save.
		if (hascheck) {
			return false;
		}
		hascheck = true;
		try {
			FloatSilentMemImpl.checkAndSaveMember(this.getModelId(),this.getSpreadModel());
		} catch (KDBizException e ) {
			getView().showErrorNotification(e.getMessage());
			// Returning true means the save is stopped. A failed member check is reported and
			// blocks the save.
			return true;
		}
		// The model is cached again because checkAndSaveMember may have changed members in it.
		cacheSpreadModel();

		// 是否存在序号行
		SeqLogicImpl sl = new SeqLogicImpl(this.getSpreadModel(), this.getModelId(),FloatLogicImpl.isDirectHoriz(getPageCache()),(String) getRealOrgInfo().p2);
		Boolean haveSeq = true;
		l1: for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : ps.getBasePoints()) {
				for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
					if (line.isSeq()) {
						haveSeq = true;
						break l1;
					}
				}
			}
		}

		// 是否有穿越
		boolean isRepeat = checkExistsReappearCross();
		if (StringUtils.isNotEmpty(sl.getDimnumber()) && haveSeq) {
			// Sequence numbers are filled in before the repeat result is looked at, so filling
			// happens even when repeats block the save.
			boolean isFix = sl.fillBackSeq();
			// 重复优先标注早于补号错误
			if(isRepeat){
				return isRepeat;
			}
			if (!isFix) {
				getView().showTipNotification(ResManager.loadKDString("序号不够。", "AbstractMultiReportPlugin_143", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
			return false;
		}
		// Without a sequence dimension, only repeated crossings can block the save.
		return isRepeat;

	}

	protected boolean generateBeginPeriodCarry() {
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
		Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD),
				(String) numparam.get(DimTypesEnum.PERIOD));
		Pair<Long, String> model = Pair.onePair(this.getModelId(),this.getModelNumber());
		Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY),
				(String) numparam.get(DimTypesEnum.ENTITY));
		Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR),
				(String) numparam.get(DimTypesEnum.YEAR));
		Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
				(String) numparam.get(DimTypesEnum.SCENARIO));
		final String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
		Pair<Long, String> currency = null;
		// The currency number must not be null here. EC takes the organisation's currency for the
		// year and period. DC with a process member in the filter is converted through that
		// process. Every other case keeps the current currency member.
		if ("EC".equals(ocurrency)) {
			DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
			currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
		} else if (ocurrency.equals("DC")) {
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (bp != null) {
				String cyNumber = TransMemberUtil
						.transOrgAndCurbyOrgId(getModelId(), (long) getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
				DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
				currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
			} else {
				currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
			}
		} else {
			currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);

		}
		//变动类型存在期初，且非初始化期间或为第一期时生成期初结转
		boolean firstPeriod = PeriodUtils.isFirstPeriod((String) period.p2);
		// The carry is generated when BOP is present and the period is either not an init period
		// or is the first period. In an init period that is not the first, nothing is generated.
		if (isExistBeginPeriodOfChangeType() &&
				(!InitPeriodServiceHelper.isInitPeriod(model.p1, entity.p1, scene.p1, (String) fy.p2, period.p1)
						|| firstPeriod)) {
			return ConvertServiceHelper.generateBeginPeriodCarry(getTemplateModel(), model, entity, fy, period, scene,currency);
		}
		return false;
	}

	private boolean isExistBeginPeriodOfChangeType() {
		boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(
				MemberReader.findModelNumberById(this.getModelId()));
		// This is always false when the model has no change type dimension. The viewpoint is
		// checked first, then the page, then the cells.
		boolean isExist = this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().stream()
				.anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
		isExist = isExist || this.getSpreadModel().getFilter().getPageDomain().getAllMembers().stream()
				.anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
		Recorder<Boolean> r = new Recorder<>(false);
		if (isExist)
			return isExist;
		// Iteration stops at the first data cell that holds a BOP member. The recorder then holds
		// true.
		this.getEffectiveSheet().iteratorCellsByPredicateBreak(cell -> {
			r.setRecord(cell.isMdDataDomain() && cell.getMemberFromUserObject().stream()
				.anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP")));
				return r.getRecord();
			}
		);
		return r.getRecord();
	}

	protected boolean generateDataOfCurrPeriodOrYDT() {
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
		Pair<Long, String> model = Pair.onePair(this.getModelId(),this.getModelNumber());
		Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		Pair<Long, String> entity = Pair.onePair(orgId, (String) numparam.get(DimTypesEnum.ENTITY));
		Pair<Long, String> fy = Pair.onePair(yearId, (String) numparam.get(DimTypesEnum.YEAR));
		Pair<Long, String> period = Pair.onePair(periodId, (String) numparam.get(DimTypesEnum.PERIOD));
		Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
				(String) numparam.get(DimTypesEnum.SCENARIO));
		final String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
		Pair<Long, String> currency = null;
		// Currency is resolved by the same rules as generateBeginPeriodCarry.
		if ("EC".equals(ocurrency)) {
			DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
			currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
		} else if (ocurrency.equals("DC")) {
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (bp != null) {
				String cyNumber = TransMemberUtil
						.transOrgAndCurbyOrgId(getModelId(), (long) getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
				DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
				currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
			} else {
				currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
			}
		} else {
			currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);

		}
		//动态报表按报表内容生成数据
		if(DynamicUtils.isDynamicReport(getSpreadModel())){
			return ConvertUtils.generateDataOfCurrPeriodOrYDT4Report(template, getSpreadModel(), model, entity, fy, period, scene, currency,true);
		}
			return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(getTemplateModel(), model, entity, fy, period, scene,currency, true);
	}

	public boolean isTemplateStyleShow() {
		return false;
	}

	private void updateCellValIsNotChangedState(){
		SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(),false);
		cacheSpreadModel();
	}

	protected void syncDataAndSave() {
		// The open report is locked by page id while saving. The saveupdate thread flag is cleared
		// in invokeSaveEvent.
		BcmDLockUtil.lockOpenReportWhenSave(getView().getPageId());
		ThreadCache.put("saveupdate", 1);
		//保存以前先隐藏所有浮动区域
		FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(),true);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		invoker.syncSpreadJsData2SpreadModel(getSpreadModel());
		// This marks that the sync is done. It is removed again when the float member check fails.
		getPageCache().put("syncSpreadJsData2SpreadModel", "1");
		String callBackMethod = "invokeSaveEvent";
		// The save goes on asynchronously in invokeSaveEvent, which the client calls back.
		invokeCallBack(callBackMethod);
		this.getView().showLoading(new LocaleString(
				ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin", new Object[0])));
	}

	public void invokeSaveEvent() {
		ThreadCache.remove("saveupdate");
		if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) {
			// In dynamic templates, every float row needs a member. Cells without one are cleared
			// on the client before saving.
			boolean isCheckPass = ReportOPValidator.validateFloatMemberInput(this.getSpreadModel());
			if (!isCheckPass) {
				getPageCache().remove("syncSpreadJsData2SpreadModel");
				this.endSave();
				throw new KDBizException(ResManager.loadKDString("请输入浮动成员，否则该数据不会存储。", "FloatLogicImpl_0", "fi-bcm-formplugin", new Object[0]));
			}
			List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(getSpreadModel());
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);

		}
		this.actionSave();
	}

	private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
		return saveReportRecord(spreadJson, record, true);
	}

	protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
		// The result is null when the report keeps no record and nothing is saved.
		if (!willBeReferenceReportRecord()) {
			return null;
		}
		Map<String, Long> filterMap = commonFilterMap();
		record = record == null ? queryReportRecord(filterMap) : record;
		boolean isExists = true;
		if (record == null) {
			isExists = false;
		}
		// An existing record is reloaded in full by id. A new one is built from the template,
		// model and filter.
		record = record == null ? ReportRecordUtil.getReportRecordDyo(getTemplateId(), this.getModelId(), commonFilterMap(), isCsl()) : (DynamicObject) BusinessDataServiceHelper
				.loadSingle((long) record.getLong("id"), "bcm_reportentity");
		if (isExists) {
			record.set("creator", record.get("creator"));
			record.set("createtime", record.get("createtime"));

		} else {
			// 只有新增记录时触发
			setRefreshListFlag();
		}
		fillValue2Record(record, filterMap, isExists, spreadJson);

		// 币别为本位币时需要转换为实际币别
		Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
		Object process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		// EC and DC are stored as the real currency member. Templates not saved by dimension
		// always convert as EC, even for DC.
		if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
			if (!getTemplateModel().isSaveByDim()) {
				currency = CurrencyEnum.EC.getNumber();
			}
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			Object orgId = ids.get(DimTypesEnum.ENTITY);
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, (String) process,
					(String) currency, 0L, 0L);
			QFilter numberFilter = new QFilter("number", "=", pair.p2);
			QFilter modelFilter = new QFilter("model.id", "=", this.getModelId());
			DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
					"id, name, number", new QFilter[] { numberFilter, modelFilter });
			record.set("currency", (long) currencyDynaObj.getLong("id"));
		}
		// 报表类型
		record.set("reporttype", MultiRecordImpl.getReportType(getSpreadModel()));

		Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });

		// Task status is synced only when changeTask is set. The one-argument overload always sets
		// it.
		if (changeTask) {
			MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] { record }, false);
		}
		//更新报表对象中的内容
		setModified(false);
		getCurrentReportTabInfo().setReportListModifier((long) getUserId());
		getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
		// After saving, the tab shows status WEAVING with the current user and time, so the tab
		// and status bar match the record.
		getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
		getCurrentReportTabInfo().setReportListInfo("report", (long) record.getLong("id"));
		getCurrentReportTabInfo().setReportId(record.getString("id"));
		//更新tabManager缓存
		cacherReportTabManager();
		//更新状态栏
		this.setReportStausBar(null);
		//更新tabModel缓存
		getCurrentTabModel().setSpreadJson(spreadJson,getSpreadModel());
		cacheCurrentTabModel();
		return result;
	}

	private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap,boolean isExists,String spreadJson) {
		filterMap.entrySet().forEach(e -> {
			if("bcm_entitymembertree".equals(e.getKey())){
				// The entity is stored as its base member id. A value from handleEntityFilter, if
				// present, overrides it.
				record.set(getPropertyName(e.getKey()), (long) getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
			}else{
				record.set(getPropertyName(e.getKey()), getFilterVal(e.getKey(), filterMap));
			}
		});
		handleEntityFilter().ifPresent(e -> record.set(getPropertyName("bcm_entitymembertree"), (long) getEntityBaseMemberId(e.getValue())));
		record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		record.set("modifier", (long) getUserId());
		record.set("modifytime", getCurrentSysTime());
		record.set("template",(long) getTemplateId());
		record.set("model", (long) getModelId());
		record.set("spreadjson", spreadJson);

		// The filter is taken off so that the serialized data leaves it out. It is put back right
		// after.
		FilterView filterView = getSpreadModel().getFilter();
		getSpreadModel().setFilter(null);
		record.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
		getSpreadModel().setFilter(filterView);
		// Creator and create time are set only for new records, which keeps the original values on
		// updates.
		if (!isExists) {
			record.set("creator",(long)getUserId());
			record.set("createtime", getCurrentSysTime());
		}
	}


	protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
		return queryReportRecord(filterMap, null);
	}

}
