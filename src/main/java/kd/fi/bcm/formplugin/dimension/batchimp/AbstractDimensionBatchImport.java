/*
 * Imports spreadsheet rows into the member tree of one dimension in one model. It acts as a batch
 * import plugin, and subclasses supply the member entity and a few assembly steps. setContext
 * derives the tree entity and the application flags. beforeImport resolves the model and dimension
 * and builds the ordered validator and handler lists. Each save call attaches ids and existing
 * records to the rows, validates them in parallel chunks, and then inserts or overrides the rows
 * that pass, according to the import type. afterImport either resyncs the tree and rebuilds
 * aggregation, or, on a dry run, caches the simulated results, and then clears the import context
 * bound through ImportContextHolder.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimension.batchimp.bos.BcmBatchImportPlugin;
import kd.fi.bcm.formplugin.dimension.batchimp.event.AssoImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.CtrlOrgImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.FailLogSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportEventHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportFinishEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CommonPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.EntityPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.IDimensionImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.PermClassImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionDependencyResolver;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportBillIndexWrap;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ShareMemberHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.CacheStoreManager;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist.HistoryRecord;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CheckFieldNullValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CircleValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DataIntegrationValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DynamicSettingValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.LastLogicValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberNumExistValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ModelAndDimensionConsistentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.NonShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PageHasPermClassAllowInValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PropertyValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ShieldRuleContentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SupportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SystemMemberValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;

public abstract class AbstractDimensionBatchImport extends BcmBatchImportPlugin implements IOperationLog {
	/**
	 * One static logger is shared by every import instance, and its messages are prefixed through
	 * genLogPrefix with the entity, the batch counter and an operation label.
	 */
	protected static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true, AbstractDimensionBatchImport.class);
	/**
	 * Expiry passed to AppCacheServiceHelper.put for the dry-run result, row-data, log-id and
	 * history entries written in afterImport.
	 */
	protected int timeout = 604800;
	protected String entityName;
	
	/**
	 * Starts at 0 and null and is filled once by initImportContext. Later calls keep the loaded
	 * model instead of reloading it.
	 */
	protected volatile long modelId = 0;
	protected volatile DynamicObject model = null;
	protected String appId;
	/**
	 * Both flags are derived from appId in setContext. isRpt makes refreshDimChangeTime use only
	 * the scheme numbered DefaultScheme instead of the schemes named in the rows.
	 */
	protected boolean isCM = false;
	protected boolean isRpt = false;
	/**
	 * Passed as is into the DimensionImportContext built by initImportContext. It stays false
	 * unless a subclass sets it.
	 */
	protected boolean isModelManager = false;

	/**
	 * Loaded once in initImportContext. Its membermodel decides whether change times are refreshed
	 * per consolidation scheme, and writeLog also reads it, so it must be loaded before either
	 * runs.
	 */
	protected volatile long dimensionId = 0;
	protected volatile DynamicObject dimension = null;

	private static final String ACCOUNTNUMBER = "accountnumber";
	private static final String ACCOUNTSCALE = "accountscale";

	/**
	 * Member entity returned by getMemberName. handleAssembleNewMemberEntity creates one object of
	 * this entity, next to the tree object, for each inserted row.
	 */
	private String memberEntityName;
	/**
	 * Handed to the DimensionImportContext, so code reading that context during the parallel
	 * validation and assembly chunks shares a single concurrent map.
	 */
	protected final Map<String, String> newMembNums = new ConcurrentHashMap<>(128);
	
	/**
	 * Incremented at the start of every save call and shown in log prefixes, so each log line can
	 * be traced to its batch.
	 */
	private int curBatch = 0;
	/**
	 * Filled and sorted by descending weight in initImportContext. validateBillData walks this
	 * list in order and stops at the first failure.
	 */
	protected List<IDimensionImportValidator> validators;
	protected List<IDimensionImportHandler> handlers;
	/**
	 * Collects, across all batches, the rows that passed validation. Failed rows are removed from
	 * the batch before they are added. The set feeds the batch log counts and, on a dry run, the
	 * cached row data.
	 */
	private final Set<ImportBillData> allImportBills = new HashSet<>(128);
	
	/**
	 * Rejects an import whose configured key fields do not contain "number", because rows are
	 * matched to existing members by number. An empty or missing KeyFields option passes. The
	 * check is a substring test, so any key list that mentions number is accepted.
	 */
	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		super.setContext(rc, ctx, startArgs);
		String keyFields = (String) ctx.getOption().get("KeyFields");
		if(StringUtils.isNotEmpty(keyFields) && !keyFields.contains("number")) {
			throw new KDBizException(ImportMsgUtils.onlySupportNumberAsUniqueKey());
		}
		// Every "imp" in the form id is replaced, so a form id such as bcm_demoimp becomes the
		// tree entity bcm_demotree.
		this.entityName = ctx.getBillFormId().replaceAll("imp", "tree");
		this.memberEntityName = getMemberName();
		this.appId = ctx.getAppId();
		this.isCM = ApplicationTypeEnum.CM.appnum.equals(this.appId);
		this.isRpt = ApplicationTypeEnum.RPT.appnum.equals(this.appId);
		return this;
	}
	
	public String getDefaultKeyFields() {
		return "number";
	}


	/**
	 * The large read size and the forced batching leave the real per-save row count to
	 * filterFromLeftRowDatas, which caps it with getMaxSaveBatchSize.
	 */
	@Override
	protected int getBatchImportSize() {
		return 1000000;
	}
	
	/**
	 * Row budget for one save batch as consumed in filterFromLeftRowDatas. A bill spanning several
	 * sheet rows counts each of its rows.
	 */
	protected int getMaxSaveBatchSize() {
		return 5000;
	}

	@Override
	protected boolean isForceBatch() {
		return true;
	}

	@Override
	public AbstractOperateWebApi getSaveWebApi() {
		return new DefaultOperate();
	}

	/**
	 * Builds the import context right after the base setup. Every save call depends on the
	 * validators, handlers, model and dimension set up here.
	 */
	@Override
	public void beforeImport() {
		super.beforeImport();
		long tick = System.currentTimeMillis();
		initImportContext();
		LOG.info(genLogPrefix("init.beforeImport") + String.format(" cost time: %s", System.currentTimeMillis() - tick));
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowData, ImportLogger logger) {
		long tick = System.currentTimeMillis();
		// Hands this batch's logger to FailLogSubscriber before any finish event is sent, so
		// failure events raised later in this call can write to the right log.
		FailLogSubscriber.importLogger.set(logger);
		curBatch++;
		// Must run before validation, because validators and the later assembly read the ids and
		// existing records that this step attaches to each row.
		beforeValidation(rowData);
		LOG.info(genLogPrefix("save.beforeValid") + String.format(" imported: %s,batch size: %s, cost time: %s", allImportBills.size(), rowData.size(), System.currentTimeMillis() - tick));
		tick = System.currentTimeMillis();
		// Rows are validated in chunks of 2000 and 500. The loop below reads the results by
		// position, so the returned list must line up one to one with rowData.
		List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowData,2000,500,this::validateBatchBills,null, BatchProcessHelper.Scene.CPU);
		LOG.info(genLogPrefix("save.valid") + String.format(" imported: %s,batch size: %s, cost time: %s", allImportBills.size(), rowData.size(), System.currentTimeMillis() - tick));

		List<BillResult> savedBillResults = new ArrayList<>(rowData.size());
		List<ImportBillData> validatedBillData = new ArrayList<>(rowData.size());

		Iterator<ImportBillData> iterator = rowData.iterator();
		int index = 0, validIndex = 0;
		while (iterator.hasNext()) {
			ImportBillData data = iterator.next();
			// index walks every input row, while validIndex counts only the rows that passed. That
			// makes BillResult i match validatedBillData i and, after saveBatch, resultEntries i.
			Optional<String> validMsg = allValidateResults.get(index);
			if (validMsg.isPresent()) {
				logger.log(data.getStartIndex(), validMsg.get()).fail();
				// Failed rows are removed from rowData itself, so the addAll below only records
				// rows that passed validation.
				iterator.remove();
				ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(ImportFinishEvent.ImportStatus.FAIL, modelId, dimensionId, data.getData().getString("number")));
			} else {
				validatedBillData.add(data);
				BillResult result = new BillResult();
				result.setIndex(validIndex++);
				result.setNumber(data.getData().getString("number"));
				result.setSucess(true);
				result.setData(data.getData());
				savedBillResults.add(result);
			}
			index++;
		}
		allImportBills.addAll(rowData);

		// save
		long aTick = System.currentTimeMillis();
		List<ImportResultEntry> resultEntries = new ArrayList<>(validatedBillData.size());
		if (!validatedBillData.isEmpty()) {
			// saveBatch returns one entry per validated bill, sorted by list index, so position i
			// here lines up with savedBillResults i.
			resultEntries = saveBatch(validatedBillData);
			for (int i = 0; i < resultEntries.size(); i++) {
				if (resultEntries.get(i).isErr()) {
					savedBillResults.get(i).setSucess(false);
					savedBillResults.get(i).setMessage(resultEntries.get(i).getErrMsg());
				}
				ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(resultEntries.get(i).isErr() ? ImportFinishEvent.ImportStatus.FAIL : ImportFinishEvent.ImportStatus.SUCCESS, modelId, dimensionId, savedBillResults.get(i).getNumber()));
			}
		}
		LOG.info(genLogPrefix("save.save") + String.format(" imported: %s,batch size: %s, cost time: %s", allImportBills.size(), rowData.size(), System.currentTimeMillis() - aTick));


		// Guards the positional pairing used above and below. A size mismatch would attach results
		// to the wrong rows, so the batch stops here instead.
		if (savedBillResults.size() != resultEntries.size()) {
			throw new IllegalStateException("the count of saved result not equals the process count");
		}

		// The hook receives the validated bills and their results in matching order. It is skipped
		// on dry runs.
		if(!ImportContextHolder.isDryRun()){
			afterSaveBatch(validatedBillData, resultEntries);
		}
		ApiResult apiResult = new ApiResult();
		List<Map<String, Object>> apiResultData = new ArrayList<>(savedBillResults.size());
		// Only persistence errors set success to false. Validation failures were already logged
		// per row and are not in this list.
		for (int i = 0; i < savedBillResults.size(); i++) {
			if (resultEntries.get(i).isErr()) {
				apiResult.setSuccess(false);
			}
			apiResultData.add(savedBillResults.get(i).toMap());
		}
		apiResult.setData(apiResultData);
		
		refreshDimChangeTime(validatedBillData);

		LOG.info(genLogPrefix("save.total") + String.format(" imported: %s,batch size: %s, cost time: %s", allImportBills.size(), rowData.size(), System.currentTimeMillis() - tick));


		return apiResult;
	}
	
	/**
	 * For entity-member dimensions, updates the change time once for each matching consolidation
	 * scheme. For every other dimension it updates once with scheme id 0. Errors are logged and
	 * swallowed, so a failed refresh never fails the batch that has already been saved.
	 */
	private void refreshDimChangeTime(List<ImportBillData> validatedBillData) {
		try {
			Set<Long> cslIds = new HashSet<>(1);
			if ("bcm_entitymembertree".equals(dimension.getString("membermodel"))) {
				QFilter filter = new QFilter("model.id", QCP.equals, modelId);
				if (isRpt) {
					filter.and(new QFilter("number", QCP.equals, "DefaultScheme"));
				} else {
					// Reads each row's cslscheme value as a JSON map and takes its number, so a
					// row holding {"number":"S1"} contributes S1. If the set comes out empty, for
					// example when no row passed, no number filter is added and every scheme of
					// the model is refreshed.
					Set<String> cslNums = validatedBillData.stream().map(x -> SilentJSONUtils.cast(x.getData().get("cslscheme").toString(), LinkedHashMap.class).get("number").toString()).collect(Collectors.toSet());
					if (!CollectionUtils.isEmpty(cslNums)) {
						filter.and(new QFilter("number", QCP.in, cslNums));
					}
				}
				DynamicObjectCollection cslDys = QueryServiceHelper.query("bcm_cslscheme", "id", filter.toArray());
				cslIds = cslDys.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
			} else {
				cslIds.add(0L);
			}

			for (Long cslId : cslIds) {
				DimMemberSortUtil.upadteDimChangeTime(modelId, cslId, dimensionId, "changetime");
			}
		} catch (Exception ex) {
			LOG.error("Refresh dimension change time error." + ex.getMessage());
		}

	}

	/**
	 * Left empty on purpose, which replaces the base class's statistics step with nothing.
	 */
	@Override
	protected void beforeEndLogStatistic(ImportLogger logger) {
	};

	/**
	 * Runs once after all batches. A real run resyncs the tree structure and queues an aggregation
	 * repair. A dry run instead stores the simulated work store and row data in the app cache. In
	 * both cases the thread-bound context and listeners are cleared last, because every earlier
	 * step still reads ImportContextHolder.
	 */
	@Override
	protected void afterImport() {
		super.afterImport();
		BatchImportReadOnlyCache.clear();
		if (!ImportContextHolder.isDryRun()) {
			// Intercompany trees only resync the storage type of their nodes. Other trees rebuild
			// the shared-node structure and the leaf flags, and a failed leaf sync is only logged.
			if ("bcm_icmembertree".equalsIgnoreCase(ImportContextHolder.getEntityName())) {
				ShareNodeStructSyncHelper.syncICNodeStorageType(ImportContextHolder.getModelId(),ImportContextHolder.getDimensionId());
			} else {
				ShareNodeStructSyncHelper.resyncShareNodeStructure(ImportContextHolder.getEntityName(), ImportContextHolder.getModelId(), ImportContextHolder.getDimensionId());
				try{
					PersistProxy.instance.syncMemberNodeIsLeaf();
				}catch (Exception e) {
					LOG.error("bcm_dimension_batch_import failed to sync member node leaf error: " + e.getMessage(),e);
				}
			}
			try{
				// The aggregation repair runs asynchronously. Only errors raised while submitting
				// it are caught here.
				BatchProcessHelper.handleAsync(()->DynamicComputingServiceHelper.repairModelByDim(ImportHelper.getNumber(model),ImportHelper.getNumber(dimension),true));
			} catch (Exception e) {
				LOG.error(genLogPrefix("import.final.rebuild-agg") + "failed to rebuild:" + e.getMessage(), e);
			}


		} else {
			// One timestamp string suffixes every cache key written for this dry run, so the work
			// store, row data, log id, parameters and history record can be matched to each other.
			LocalDateTime nowTime = LocalDateTime.now();
			DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			String time = df.format(nowTime);
			try{
				// The serialized work store is cached before the store is cleared. A failure in
				// either step is logged and does not stop the row-data caching below.
				String serializeResult = CacheStoreManager.serializeCurrentWorkStore();
				setFileCache(serializeResult,time);
				CacheStoreManager.clearStore();
			}catch (Exception e){
				LOG.error("bcm_dimension_batch_import clear dry run cache  error: " + e.getMessage(),e);
			}

			// Strips the properties RowDataExtUtil attached to the rows, such as ids and existing
			// records, before the rows are serialised into the cache.
			RowDataExtUtil.clearAllExtProps(allImportBills);
			setFileCacheForExcelData(allImportBills, time);
		}
		AssoImportSuccessSubscriber.clearDependListeners();
		CtrlOrgImportSuccessSubscriber.clearDependListeners();
		ImportContextHolder.clearBatchCache();
		ImportContextHolder.removeCurrent();
	}

	/**
	 * Caches the dry-run row data and the log id under keys built from user id, dimension id and
	 * time, then adds a history record to one shared set stored under a key with no user part.
	 * Nothing is written when no row passed validation.
	 */
	private void setFileCacheForExcelData(Set<ImportBillData> allImportBills, String time) {


		if (!CollectionUtils.isEmpty(allImportBills)) {
			Set<JSONObject> allJson = new HashSet<>(16);
			for (ImportBillData allImportBill : allImportBills) {
				// A currency loaded as an object is replaced by its number, so the cached JSON
				// holds a plain code instead of a nested entity.
				DynamicObject currency = (DynamicObject) allImportBill.getData().get("currency");
				if (currency != null) {
					allImportBill.getData().put("currency", currency.getString("number"));
				}

				allJson.add(allImportBill.getData());
			}

			String importExcelData = JacksonUtils.toJson(allJson);
			String contentKey = "dim_import_ret1" + RequestContext.get().getUserId() + dimensionId + time;
			String logLookKey = "dim_import_ret1_log" + RequestContext.get().getUserId() +  dimensionId + time;
			AppCacheServiceHelper.put(contentKey, importExcelData, timeout);
			AppCacheServiceHelper.put(logLookKey,this.ctx.getLogId(),timeout);

			// 缓存执行模拟运行存的数据
			cacheExecuteDryRumParams(ctx, time);

			HistoryRecord historyRecord = new HistoryRecord();
			historyRecord.setModelId(String.valueOf(modelId));
			historyRecord.setDimensionName(dimension.getString("name"));
			historyRecord.setDimensionId(dimensionId + "");
			historyRecord.setUserId(RequestContext.get().getUserId());
			// The file name is the last path segment of the first import URL, so a URL ending in
			// /files/dims.xlsx gives dims.xlsx.
			String[] urlInfo = ctx.getAllUrls().iterator().next().split("/");
			String fileName = urlInfo[urlInfo.length-1];
			historyRecord.setFileName(fileName);
			historyRecord.setTime(time);

			AppCacheServiceHelper.put("view_import_time" , time , 6000);

			String historyRecordKey = "dim_import_ret1" + "historyContent";
			Object lastCacheStr = AppCacheServiceHelper.get(historyRecordKey);
			String historyRdStr;
			if(lastCacheStr != null) {
				// An existing history is read back as a plain Set, the new record is added, and
				// the whole set is written again with the same expiry.
				Set<HistoryRecord> alreadyRecords =  JacksonUtils.fromJson((String)lastCacheStr,Set.class);
				alreadyRecords.add(historyRecord);
				historyRdStr = JacksonUtils.toJson(alreadyRecords);
			} else {
				Set<HistoryRecord> allRecord = new HashSet<>(16);
				allRecord.add(historyRecord);
				historyRdStr = JacksonUtils.toJson(allRecord);
			}
			AppCacheServiceHelper.put(historyRecordKey, historyRdStr, timeout);
		}
	}

	/**
	 * Copies the dryRun_import_parms page-cache entry of the dimension manager view into the app
	 * cache under a user, dimension and time key. It does nothing when no view was passed in the
	 * import options.
	 */
	private void cacheExecuteDryRumParams(ImportContext ctx, String time) {
		String dryRunParamsKey = "dryRun_import_parms" + RequestContext.get().getUserId() + dimensionId + time + "dryRumParams";
		Object viewObject = ctx.getOption().get("dimension_manager_view");
		if (viewObject != null) {
			String dryRunParams = ((IFormView)viewObject).getPageCache().get("dryRun_import_parms");
			AppCacheServiceHelper.put(dryRunParamsKey,dryRunParams);
		}
	}

	/**
	 * Stores the serialized dry-run work store under the same user, dimension and time key as the
	 * row data, with a "content" suffix.
	 */
	private void setFileCache(String serializeResult,String time) {
		AppCacheServiceHelper.put("dim_import_ret1" + RequestContext.get().getUserId()  + dimensionId + time + "content", serializeResult, timeout);
	}

	/**
	 * Resolves the model and dimension, and throws if either is missing. It then registers a new
	 * DimensionImportContext before building the validators and handlers, so both are created
	 * while the context is already available through ImportContextHolder. Finally it starts
	 * PersistProxy's data preloading in the background.
	 */
	public void initImportContext() {

		if (Objects.isNull(this.model)) {
			this.model = getCurrentModel();
			// getCurrentModel already rejects a missing id. This check catches an id whose record
			// could not be loaded.
			if (Objects.isNull(this.model)) {
				throw new KDBizException(ImportMsgUtils.specificModelFirst());
			} else {
				this.modelId = this.model.getLong("id");
			}
		}
		if (Objects.isNull(this.dimension)) {
			this.dimension = getCurrentDimension();
			if (Objects.isNull(this.dimension)) {
				throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
			} else {
				this.dimensionId = this.dimension.getLong("id");
			}
		}

		DimensionImportContext context = new DimensionImportContext(model, dimension, entityName, ImportHelper.getImportType(ctx), appId, isModelManager, newMembNums, null);
		ImportContextHolder.setImportContext(context);

		this.validators = new ArrayList<>(16);
		validators.add(new MemberNumExistValidator());
		validators.add(new SupportValidator());
		validators.add(new ModelAndDimensionConsistentValidator());
		validators.add(new CheckFieldNullValidator());
		validators.add(new ParentNumberExistAndSetValidator());
		validators.add(new SystemMemberValidator());
		validators.add(new ShareMemberValidator());
		// Intercompany trees skip the circle, data-integration and page-permission-class checks.
		// Every other tree gets the full list.
		if(!"bcm_icmembertree".equals(context.getEntityName())){
			validators.add(new CircleValidator());
			validators.add(new DataIntegrationValidator());
			validators.add(new PageHasPermClassAllowInValidator());
		}
		validators.add(new NonShareMemberValidator());
		validators.add(new PropertyValueValidator());
		validators.add(new LastLogicValidator());
		validators.add(new DynamicSettingValidator());
		validators.add(new ShieldRuleContentValidator());
		customizeValidators(context, validators);
		// Sorted by descending weight after subclasses add their own validators. List.sort is
		// stable, so validators with equal weight keep their insertion order.
		validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());

		this.handlers = new ArrayList<>(5);
		handlers.add(new CommonPostImportHandler(context));
		handlers.add(new EntityPostImportHandler(context));
		handlers.add(new PermClassImportHandler(context));
		// Handlers run in list order for postInsert and postOverride. Subclass handlers are added
		// after the three common ones.
		customizeHandlers(context, handlers);
		BatchProcessHelper.handleAsync(PersistProxy.instance::preInitData);
	}
	


	/**
	 * The BcmModelId option must be a Long. A missing value or 0 fails with the same message as a
	 * missing model, and only id, number and shownumber are loaded.
	 */
	protected DynamicObject getCurrentModel() {
		Long importModelId = (Long) ctx.getOption().get("BcmModelId");
		if (Objects.isNull(importModelId) || importModelId == 0)
			throw new KDBizException(ImportMsgUtils.specificModelFirst());

		return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", new QFilter("id", QCP.equals, importModelId).toArray());
	}

	/**
	 * Same contract as getCurrentModel, using the BcmDimensionId option. membermodel is loaded
	 * because refreshDimChangeTime and writeLog read it.
	 */
	private DynamicObject getCurrentDimension() {
		Long importDimensionId = (Long)ctx.getOption().get("BcmDimensionId");
		if(Objects.isNull(importDimensionId) || importDimensionId == 0){
			throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
		}
		return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,membermodel", new QFilter("id", QCP.equals, importDimensionId).toArray());
	}
	

	/**
	 * Returns one result per bill, in input order. An exception on one bill becomes that bill's
	 * failure message, so the rest of the chunk is still validated.
	 */
	private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
		List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
		for (ImportBillData bill : bills) {
			try {
				billValidateResults.add(validateBillData(bill));
			} catch (Exception e) {
				LOG.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
				billValidateResults.add(Optional.of(e.getMessage()));
			}
		}
		return billValidateResults;
	}

	/**
	 * Attaches ids according to the import type: fresh ids for NEW, existing ids for OVERRIDE, and
	 * existing ids or fresh ones for OVERRIDENEW. Other types leave the rows unchanged.
	 */
	protected void beforeValidation(List<ImportBillData> importedBills) {
		ImportOperateType importType = ImportHelper.getImportType(ctx);
		switch (importType) {
		case NEW:
			updateWithNewId(importedBills);
			break;
		case OVERRIDE:
			updateWithExistId(importedBills, false);
			break;
		case OVERRIDENEW:
			updateWithExistId(importedBills, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches all ids in one genLongIds call and assigns them by position. An empty list returns
	 * before any id is requested.
	 */
	private void updateWithNewId(List<ImportBillData> newBills) {
		if (CollectionUtils.isEmpty(newBills)) {
			return;
		}
		long[] ids = DBServiceHelper.genLongIds(entityName, newBills.size());
		for (int j = 0; j < newBills.size(); j++) {
			RowDataExtUtil.addId(newBills.get(j), ids[j]);
		}
	}

	/**
	 * Finds the stored record for each row and attaches its id and the record itself. The row is
	 * left without an existing record when nothing matches, which later steps treat as an insert
	 * or a skip.
	 */
	private void updateWithExistId(List<ImportBillData> existBills, boolean isOverrideNew) {
		List<ImportBillData> nonSharedBills = new ArrayList<>(existBills.size());
		List<ImportBillData> sharedBills = new ArrayList<>(16);

		existBills.forEach(x -> {
			if (ImportHelper.isShareType(x.getData())) {
				sharedBills.add(x);
			} else {
				nonSharedBills.add(x);
			}
		});

		// for share type member
		if (!CollectionUtils.isEmpty(sharedBills)) {
			// Share members are matched by number, parent number and long number together. A share
			// row with no match always gets a new id, whatever isOverrideNew says.
			sharedBills.forEach(x -> {
				String parentNum = ImportHelper.getImportBillProp(x, "parent.number").toString();
				String longNumber = ImportHelper.getImportBillProp(x, "longnumber").toString();
				Optional<DynamicObject> existingOpt = PersistProxy.instance.getEditableShareMember(x.getData().getString("number"), parentNum, longNumber);
				if (existingOpt.isPresent()) {
					RowDataExtUtil.addId(x, existingOpt.get().getLong("id"));
					RowDataExtUtil.addExistingRecord(x, existingOpt.get());
				} else {
					updateWithNewId(Collections.singletonList(x));
				}
			});
		}

		// not for share type member
		if (!CollectionUtils.isEmpty(nonSharedBills)) {
			// Non-share members are matched by number alone. A missing one gets a global id under
			// OVERRIDENEW and 0 under plain OVERRIDE, and the override step then reports it as not
			// existing.
			nonSharedBills.forEach(x -> {
				String number = (String) x.getData().get("number");
				Optional<DynamicObject> nonShareMember = PersistProxy.instance.getNonShareMember(number,false);
				if (nonShareMember.isPresent()) {
					RowDataExtUtil.addId(x, nonShareMember.get().getLong("id"));
					RowDataExtUtil.addExistingRecord(x, nonShareMember.get());
				} else if (isOverrideNew) {
					RowDataExtUtil.addId(x, DBServiceHelper.genGlobalLongId());
				} else {
					RowDataExtUtil.addId(x, 0L);
				}
			});
		}

	}
	
	/**
	 * Hook for subclasses. It receives the validated bills and their result entries, aligned by
	 * index, and is called only outside dry runs.
	 */
	protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
	};
	


	/**
	 * Wraps each bill with its list index and dispatches on the import type. OVERRIDENEW first
	 * overrides, then inserts the rows whose override failed, under their original indexes. Any
	 * exception marks every bill in the batch as failed with that exception.
	 */
	private List<ImportResultEntry> saveBatch(List<ImportBillData> billDataList) {
		long sTick = System.currentTimeMillis();
		List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
		List<ImportBillIndexWrap> billWraps = ImportBillIndexWrap.buildWrapList(billDataList);
		ImportOperateType importType = ImportHelper.getImportType(ctx);

		try {
			if (ImportOperateType.NEW == importType) {
				resultEntries = insertNewBatch(billWraps);
			} else if (ImportOperateType.OVERRIDE == importType) {
				resultEntries = overrideBatch(billWraps);
			} else if (ImportOperateType.OVERRIDENEW == importType) {
				List<ImportResultEntry> rawOverrideResults = overrideBatch(billWraps);
				// Each failed override is rewrapped with the bill at its own index. So with bills
				// 0, 1 and 2 where only 1 has no stored member, 1 is inserted and the entries come
				// out as 0, 2, 1 before the sort below.
				List<ImportBillIndexWrap> failedOverrideBillWraps = rawOverrideResults.stream().filter(ImportResultEntry::isErr).map(x -> new ImportBillIndexWrap(billDataList.get(x.getIndex()), x.getIndex())).collect(Collectors.toList());
				List<ImportResultEntry> insertResults = insertNewBatch(failedOverrideBillWraps);
				resultEntries.addAll(rawOverrideResults.stream().filter(x -> !x.isErr()).collect(Collectors.toList()));
				resultEntries.addAll(insertResults);
			}
		} catch (Exception e) {
			LOG.error("dimension_import_submit allfailed:" + e.getMessage(), e);
			resultEntries = billWraps.stream().map(x -> ImportResultEntry.error(e, x.getListIndex())).collect(Collectors.toList());
		}
		// 将失败的数据和成功的数据按照顺序重排
		resultEntries.sort(Comparator.comparingInt(ImportResultEntry::getIndex));
		// The sort restores input order, which save relies on when it pairs entries with
		// BillResults by position.
		LOG.info(genLogPrefix("saveBatch.operate") + String.format(" batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - sTick));
		// Each persisted member is put in LocalCacheHelper under a key made of the class name,
		// entity and a marker. Share members are keyed by long number, since one number can sit
		// under several parents, and other members by number.
		resultEntries.forEach(x -> {
			if (x.getImportedMemTreeDy().isPresent()) {
				DynamicObject persistentMemberTreeDy = x.getImportedMemTreeDy().get();
				if (ImportHelper.isShareType(String.valueOf(persistentMemberTreeDy.get("storagetype")))) {
					LocalCacheHelper.put(this.getClass().getSimpleName() + "checkParentNumber" + this.entityName + "longnumber" + persistentMemberTreeDy.getString("longnumber"), x);
				} else {
					LocalCacheHelper.put(this.getClass().getSimpleName() + "checkParentNumber" + this.entityName + "number" + persistentMemberTreeDy.getString("number"), x);
				}
			}
		});
		return resultEntries;
	}

	/**
	 * Returns the message of the first validator that fails, in weight order. An exception from a
	 * validator also ends the checks and is turned into a message through buildExceptionMsg.
	 */
	protected Optional<String> validateBillData(ImportBillData billData) {
		for (IDimensionImportValidator validator : this.validators) {
			try {
				Optional<String> failedMsg = validator.proxyValidate(billData);
				if (!failedMsg.isPresent()) {
					continue;
				}
				return failedMsg;
			} catch (Exception e) {
				LOG.error("Failed to import on exception:" + e.getMessage(), e);
				return Optional.of(ImportHelper.buildExceptionMsg(e, 2, true));
			}
		}
		return Optional.empty();
	}

	/**
	 * Hook for subclasses to add validators. They are sorted by weight together with the built-in
	 * ones afterwards.
	 */
	protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
	}

	/**
	 * Hook for subclasses to append handlers, which run after the three built-in ones.
	 */
	protected void customizeHandlers(DimensionImportContext context, List<IDimensionImportHandler> existingHandlers) {
	}

	/**
	 * Moves leftover bills into the current batch until the row budget is used up. A bill that
	 * DimensionDependencyResolver reports as depending on a previous bill is left for a later
	 * batch. For example, with a budget of 5000 and 4990 rows already taken, 10 rows remain, and a
	 * bill spanning sheet rows 12 to 15 uses 4 of them.
	 */
	@Override
	protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
		int batchSize = getMaxSaveBatchSize();
		int needRowsCount = batchSize - countBatchRows(rowdatas);
		try (DimensionDependencyResolver dependencyResolver = new DimensionDependencyResolver(leftRowdatas)) {
			Iterator<ImportBillData> leftRowdataIter = leftRowdatas.iterator();
			while (leftRowdataIter.hasNext() && needRowsCount > 0) {
				ImportBillData billdata = leftRowdataIter.next();
				int billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;
				if (!dependencyResolver.checkBillIsDependPrevious(billdata)) {
					dependencyResolver.notifyBillSelected(billdata);
					rowdatas.add(billdata);
					leftRowdataIter.remove();
					// Each selected bill lowers the budget by at least 1, even when its span comes
					// out below 1.
					needRowsCount -= Math.max(1, billRowSpan);
				}
			}
		}
		// If no leftover bill could be selected, the first one is taken anyway, so the import
		// keeps moving instead of returning an empty batch.
		if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
			rowdatas.add(leftRowdatas.remove(0));
		}

	}

	/**
	 * Builds tree and member objects in parallel chunks and saves them in one new transaction
	 * together with the OLAP member creation. Any error rolls back and rethrows, and saveBatch
	 * turns that into a failure for the whole batch. Outside dry runs it then refreshes the batch
	 * cache and runs the postInsert handlers, and it finally maps each entry to a result by its
	 * list index.
	 */
	private List<ImportResultEntry> insertNewBatch(List<ImportBillIndexWrap> billDataList) {
		if (CollectionUtils.isEmpty(billDataList)) {
			return Collections.emptyList();
		}
		long packDataTick = System.currentTimeMillis();
		List<PersistEntry> persistEntries = BatchProcessHelper.batchHandle(billDataList,2000,500,this::handleAssembleNewMemberEntity,null, BatchProcessHelper.Scene.CPU);
		

		// Chunks may come back in any order. Sorting by list index first makes the dseq values
		// below follow the sheet order.
		persistEntries.sort(Comparator.comparingInt(o -> o.getBillWrap().getListIndex()));


		for(PersistEntry persistEntry : persistEntries){
			ImportBillData bill = persistEntry.getBillWrap().getBill();
			Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
			// Only rows with no stored record take the parent's next sequence number, so siblings
			// inserted in one batch are numbered one after another.
			if (!existingDy.isPresent()) {
				DynamicObject parent = RowDataExtUtil.getParent(bill).get();
				long parentId = parent.getLong("id");
				persistEntry.getMemberTreeDy().set("dseq",BatchImportReadOnlyCache.getNexMemberMaxSeq(parentId));
			}
		}

		
		LOG.info(genLogPrefix("insert.packData") + String.format("batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - packDataTick));

		List<DynamicObject> extShareMems = null;
		try (TXHandle tx = TX.requiresNew("insertNewBatch")) {
			try {
				PersistProxy.instance.batchSave(persistEntries);
				// 立即更新到数据库中 更新输出后 确保可查询
				if (!ImportContextHolder.isDryRun() && !"bcm_structofextend".equals(entityName)) {
					List<String> batchMembers = persistEntries.stream().map(x -> x.getBillWrap().getBill().getData().get("number").toString().trim()).collect(Collectors.toList());
					long oTick = System.currentTimeMillis();
					try{
						OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), batchMembers.toArray(new String[0]));
					}catch (Exception ex) {
						LOG.error(String.format("failed to update OLAP on model: %s, dimension: %s with params: %s", ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), String.join("|", batchMembers)), ex);
						throw ex;
					}
					LOG.info(genLogPrefix("insert.create.olap") + String.format(" batchSize: %s, cost time: %s", batchMembers.size(), System.currentTimeMillis() - oTick));

					// The Entity dimension also creates a derived OLAP member for each row,
					// computed from the member and its parent number.
					if (ImportHelper.getNumber(dimension).equalsIgnoreCase("Entity")) {
						List<String> memberNums = persistEntries.stream().map(x -> OlapPresetHelper.getDeriveNum(x.getMemberTreeDy(),SilentJSONUtils.cast(x.getBillWrap().getBill().getData().get("parent").toString(),LinkedHashMap.class).get("number").toString().trim())).collect(Collectors.toList());
						OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), memberNums.toArray(new String[0]));
					}
				}
				if ("bcm_structofextend".equals(entityName)) {
					// For the extension structure, members with level 2 and group type 2 get
					// preset shared members saved in the same transaction. Those shared members
					// are added to the batch cache below.
					List<DynamicObject> intrGroups = persistEntries.stream().filter(x->"2".equals(x.getMemberTreeDy().getString("level")) && "2".equals(x.getMemberTreeDy().getString("grouptype"))).map(x->x.getMemberTreeDy()).collect(Collectors.toList());
					if(intrGroups.size()>0){
						extShareMems = ExtDimensionHelper.savePreSharedMembers(intrGroups);
					}
				}
			} catch (Throwable e) {
				LOG.error("dimension_import_submit rollback, error:" + e.getMessage(), e);
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		long tick = System.currentTimeMillis();
		if (!ImportContextHolder.isDryRun()) {
			ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(persistEntries.stream().map(PersistEntry::getMemberTreeDy).collect(Collectors.toList()));
			if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(extShareMems)){
				ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(extShareMems);
			}
		}
		LOG.info(genLogPrefix("db.cache.updateMembers") + String.format(" batchSize: %s, cost time: %s", persistEntries.size(), System.currentTimeMillis() - tick));

		if (!ImportContextHolder.isDryRun()) {
			for (IDimensionImportHandler handler : this.handlers) {
				tick = System.currentTimeMillis();
				handler.postInsert(persistEntries);
				LOG.info(genLogPrefix("insert.postInsert" + handler.getClass().getSimpleName()) + String.format(" batchSize: %s, cost time: %s", persistEntries.size(), System.currentTimeMillis() - tick));
			}
		}

		List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
		for (PersistEntry persistEntry : persistEntries) {
			DynamicObject memberTreeDy = persistEntry.getMemberTreeDy();
			int billListIndex = persistEntry.getBillWrap().getListIndex();
			long curSucId = memberTreeDy.getLong("id");
			// A saved tree object still holding id 0 is reported as a failed insert instead of a
			// success.
			if (curSucId == 0) {
				resultEntries.add(ImportResultEntry.error(ImportMsgUtils.unexpectedInsertFail(), billListIndex));
				continue;
			}
			resultEntries.add(ImportResultEntry.success(curSucId, memberTreeDy, billListIndex));
		}
		ImportContextHolder.addBatchNewIds(persistEntries.stream().map(x->x.getMemberTreeDy().getLong("id")).collect(Collectors.toSet()));
		return resultEntries;
	}

	/**
	 * For each row, creates a tree object and a member object and fills both with system fields.
	 * assemMemberTree then overwrites the tree's generated id with the row's id, and assemCopyfrom
	 * must come after it so that a share member takes its source member's name.
	 */
	private List<PersistEntry> handleAssembleNewMemberEntity(List<ImportBillIndexWrap> billDataList) {
		List<PersistEntry> persistEntries = new ArrayList<>(billDataList.size());
		for (ImportBillIndexWrap billIndexWrap : billDataList) {
			Map<String, Object> data = billIndexWrap.getBill().getData();
			DynamicObject memberTreeDy = BusinessDataServiceHelper.newDynamicObject(this.entityName);
			DynamicObject memberDy = BusinessDataServiceHelper.newDynamicObject(this.memberEntityName);
			assemMemberDySysField(data, memberDy);
			assemMemberDySysField(data, memberTreeDy);
			assemMemberTree(billIndexWrap.getBill(), memberTreeDy, memberDy, true);
			assemEffDate(billIndexWrap.getBill(), memberTreeDy, true);
			assemCopyfrom(billIndexWrap.getBill(), memberTreeDy);
			setEnPartValue(entityName, memberTreeDy);
			persistEntries.add(new PersistEntry(billIndexWrap, memberTreeDy, memberDy));
		}
		return persistEntries;
	}

	/**
	 * Splits rows into share and non-share members, because each kind is matched and saved
	 * differently. Share results come first here, and saveBatch later re-sorts all results by
	 * index.
	 */
	private List<ImportResultEntry> overrideBatch(List<ImportBillIndexWrap> billDataList) {
		// 区分共享成员和非共享成员
		List<ImportBillIndexWrap> shareBills = new ArrayList<>(16);
		List<ImportBillIndexWrap> nonshareBills = new ArrayList<>(32);
		billDataList.forEach(x -> {
			if (ImportHelper.isShareType(x.getBill().getData())) {
				shareBills.add(x);
			} else {
				nonshareBills.add(x);
			}
		});

		List<ImportResultEntry> shareImportEntries = overrideShareMemberBatch(shareBills);
		List<ImportResultEntry> nonShareImportEntries = overrideNonShareMemberBatch(nonshareBills);
		List<ImportResultEntry> allEntries = new ArrayList<>(nonShareImportEntries.size());
		allEntries.addAll(shareImportEntries);
		allEntries.addAll(nonShareImportEntries);
		return allEntries;
	}

	/**
	 * Every row must be a share member, otherwise it throws. Rows without a stored record become
	 * error entries. Valid rows are saved in a new transaction, with aggoprt changed only when
	 * model parameter CM039 is on, and outside dry runs the batch cache and modify log are
	 * updated. Success entries follow the order of validBills.
	 */
	private List<ImportResultEntry> overrideShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
		if (CollectionUtils.isEmpty(billDataList)) {
			return Collections.emptyList();
		}
		if (billDataList.stream().anyMatch(x -> !ImportHelper.isShareType(x.getBill().getData()))) {
			throw new IllegalStateException("current data has non share members.");
		}
		// 找出需要反写的成员
		List<ImportResultEntry> importEntries = new ArrayList<>(billDataList.size());
		List<ImportBillIndexWrap> validBills = new ArrayList<>(billDataList.size());
		billDataList.forEach(x -> {
			Optional<String> invalidMsg = isShareMemberValidForOverride(x);
			if (invalidMsg.isPresent()) {
				importEntries.add(new ImportResultEntry(0, invalidMsg.get(), x.getListIndex()));
			} else {
				validBills.add(x);
			}
		});
		if (!CollectionUtils.isEmpty(validBills)) {
			// 只有维度影响字段被改变才更新OLAP
			if (!ImportContextHolder.isDryRun()) {
				// This filter must run before the mapping below, which writes the new aggoprt into
				// the same stored record. After that write the change could no longer be detected.
				// OLAP errors here are only logged and the save still goes ahead.
				List<String> batchNumbers = validBills.stream().filter(this::isShareMemberDataChangedForOverride).map(x -> x.getBill().getData().getString("number").trim()).collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(batchNumbers)) {
					try {
						// 立即更新到数据库中 更新输出后 确保可查询
						OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), batchNumbers.toArray(new String[0]));
					} catch (Exception e) {
						LOG.error(String.format("failed to override OLAP on model: %s, dimension: %s with params: %s", ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), String.join("|", batchNumbers)), e);
					}
				}
			}

			boolean aggStatus = ConfigServiceHelper.getBoolParam(this.modelId, "CM039");
			List<DynamicObject> needSyncAgg = new ArrayList<>(16);
			List<Pair<DynamicObject, DynamicObject>> originUpdatePairDys = validBills.stream().map(x -> {
				DynamicObject updateMember = RowDataExtUtil.getExistingRecord(x.getBill()).get();
				// A deep copy of the stored record is taken before any change. The pair of
				// original and updated record feeds the modify log written after the save.
				DynamicObject originDy = (DynamicObject) OrmUtils.clone(updateMember, updateMember.getDataEntityType(), true, false);
				if (aggStatus && x.getBill().getData().getInteger("aggoprt") != null && updateMember.getInt("aggoprt") != x.getBill().getData().getInteger("aggoprt")) {
					updateMember.set("aggoprt", x.getBill().getData().getInteger("aggoprt"));
					needSyncAgg.add(updateMember);
				}
				updateMember.set("modifytime", new Date());
				return new Pair<>(originDy, updateMember);
			}).collect(Collectors.toList());

			if (!needSyncAgg.isEmpty()) {
				ShareMemberHelper.syncSameParentMembers(needSyncAgg);
			}

			List<DynamicObject> waitingImportDys = originUpdatePairDys.stream().map(x -> x.p2).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(waitingImportDys)) {
				try (TXHandle tx = TX.requiresNew("overrideShareMemberBatch")) {
					try {
						PersistProxy.instance.batchSaveOrUpdate(waitingImportDys);
					} catch (Throwable e) {
						LOG.error("dimension_import_submit share_member rollback, error:" + e.getMessage(), e);
						tx.markRollback();
						throw new KDBizException(e.getMessage());
					}
				}
				if (!ImportContextHolder.isDryRun()) {
					ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(waitingImportDys);
					CommonPostImportHandler.handModifyLogAsync(originUpdatePairDys, DimMemberOperateTypeEnum.IMPORT_EDIT);
				}
			}
			for (int i = 0; i < validBills.size(); i++) {
				DynamicObject updateDy = waitingImportDys.get(i);
				importEntries.add(ImportResultEntry.success(updateDy.getLong("id"), updateDy, validBills.get(i).getListIndex()));
			}
		}
		return importEntries;
	}

	/**
	 * A share row is valid for override only if updateWithExistId found and attached its stored
	 * record.
	 */
	private Optional<String> isShareMemberValidForOverride(ImportBillIndexWrap billIndexWrap) {
		if (!RowDataExtUtil.getExistingRecord(billIndexWrap.getBill()).isPresent()) {
			return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
		}
		return Optional.empty();
	}

	/**
	 * True only when the row gives an aggoprt that differs from the stored one. For example, row 1
	 * against stored 0 is true, and a row without aggoprt is false.
	 */
	private boolean isShareMemberDataChangedForOverride(ImportBillIndexWrap billIndexWrap) {
		DynamicObject oldRecord = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill()).get();
		Integer aggoprt = billIndexWrap.getBill().getData().getInteger("aggoprt");
		return aggoprt != null && aggoprt != oldRecord.getInt("aggoprt");
	}

	/**
	 * Every row must be a non-share member. Rows are assembled in parallel chunks that edit the
	 * stored records in place, and only rows with a stored record are saved, in one new
	 * transaction. Outside dry runs the cache is then updated and the postOverride handlers run.
	 * Rows without a stored record are reported as not existing.
	 */
	private List<ImportResultEntry> overrideNonShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
		if (CollectionUtils.isEmpty(billDataList)) {
			return Collections.emptyList();
		}
		if (billDataList.stream().anyMatch(x -> ImportHelper.isShareType(x.getBill().getData()))) {
			throw new IllegalStateException("current data has share members.");
		}
		long tick = System.currentTimeMillis();
		List<OverrideResultEntry> rawOverrideEntries = BatchProcessHelper.batchHandle(billDataList,2000,500,this::handleAssembleOverrideMemberEntity,null,BatchProcessHelper.Scene.CPU);
		// 只保存需要反写的成员
		LOG.info(genLogPrefix("override.packData") + String.format("batchSize: %s, cost time: %s", rawOverrideEntries.size(), System.currentTimeMillis() - tick));
		List<OverrideResultEntry> needOverrideEntries = rawOverrideEntries.stream().filter(OverrideResultEntry::isNeedOverride).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(needOverrideEntries)) {
			try (TXHandle tx = TX.requiresNew("overrideNonShareMemberBatch")) {
				try {
					List<DynamicObject> overrideDys = needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList());

					PersistProxy.instance.batchSaveOrUpdate(overrideDys);

					// For the Account dimension, account scales are synced inside the same
					// transaction handle. A row with an accountscale value overrides or adds its
					// number's scale. Stored numbers mapped to a non-null scale are updated, the
					// others are deleted, and numbers left in the map are inserted. For example,
					// with stored A1=2 and rows A1 scale 4 and B2 scale 3, A1 becomes 4 and B2 is
					// inserted as 3.
					if (ImportHelper.getNumber(dimension).equalsIgnoreCase("Account")) {
						List<String> overrideDysNumber = needOverrideEntries.stream().map(x -> x.getBillWrap().getBill().getData().get("number").toString().trim()).collect(Collectors.toList());
						String selectFields = "id,model," + ACCOUNTNUMBER + ",scale";
						QFBuilder accountQFBuilder = new QFBuilder();
						accountQFBuilder.add(new QFilter("model", "=", modelId));
						accountQFBuilder.add(new QFilter(ACCOUNTNUMBER, QCP.in, overrideDysNumber));
						DynamicObject[] accountscale = BusinessDataServiceHelper.load("bcm_accountscale", selectFields, accountQFBuilder.toArray());

						Map<String, Integer> accountMap = new HashMap<>(accountscale.length);
						for (DynamicObject account:accountscale){
							accountMap.put(account.getString(ACCOUNTNUMBER),account.getInt("scale"));
						}

						// Rows without an accountscale value leave the map entry as loaded, so
						// their stored scale is written back unchanged.
						for (OverrideResultEntry data:needOverrideEntries) {
							if (data.getBillWrap().getBill().getData().get(ACCOUNTSCALE) != null) {
								String number = data.getBillWrap().getBill().getData().getString("number");
								if (accountMap.get(number) != null) {
									if (data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE) != null) {
										accountMap.replace(number, data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE));
									} else {
										accountMap.replace(number, null);
									}
								} else {
									if (data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE) != null) {
										accountMap.put(number, data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE));
									}
								}
							}
						}

						for (DynamicObject account:accountscale) {
							if (accountMap.get(account.getString(ACCOUNTNUMBER)) != null) {
								account.set("scale",accountMap.get(account.getString(ACCOUNTNUMBER)));
								SaveServiceHelper.update(account);
								// Each number handled here is removed from the map, so the loop
								// that follows inserts only numbers that had no stored scale.
								accountMap.remove(account.getString(ACCOUNTNUMBER));
							} else {
								QFBuilder qfBuilder = new QFBuilder();
								qfBuilder.add(new QFilter("model", "=", modelId));
								qfBuilder.add(new QFilter(ACCOUNTNUMBER, "=", account.getString(ACCOUNTNUMBER)));
								DeleteServiceHelper.delete("bcm_accountscale",qfBuilder.toArray());
								accountMap.remove(account.getString(ACCOUNTNUMBER));
							}
						}
						for (Map.Entry<String, Integer> key: accountMap.entrySet()) {
							DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("bcm_accountscale");
							newData.set("model",modelId);
							newData.set(ACCOUNTNUMBER,key.getKey());
							newData.set("scale",key.getValue());
							SaveServiceHelper.save(new DynamicObject[]{newData});
						}
					}
				} catch (Throwable e) {
					LOG.error("dimension_import_submit nonshare_member rollback, error:" + e.getMessage(), e);
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			if (!ImportContextHolder.isDryRun()) {
				long upCacheTick = System.currentTimeMillis();
				ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList()));
				LOG.info(genLogPrefix("override.nonsharemember.updateCache") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), System.currentTimeMillis()-upCacheTick));
            }

			if (!ImportContextHolder.isDryRun()) {
				for (IDimensionImportHandler handler : this.handlers) {
					long handlerStartTick = System.currentTimeMillis();
					handler.postOverride(needOverrideEntries);
					LOG.info(genLogPrefix("override.handler." + handler.getClass().getSimpleName()) + String.format("log-size: %s, cost time: %s", needOverrideEntries.size(), System.currentTimeMillis() - handlerStartTick));
				}
			}
		}

		List<ImportResultEntry> importEntries = new ArrayList<>(rawOverrideEntries.size());
		for (OverrideResultEntry entry : rawOverrideEntries) {
			if (entry.isNeedOverride()) {
				DynamicObject overrideDy = entry.getOverridDy();
				importEntries.add(ImportResultEntry.success(overrideDy.getLong("id"), overrideDy, entry.getBillWrap().getListIndex()));
			} else {
				importEntries.add(ImportResultEntry.error(ImportMsgUtils.currentNumberNotExists(), entry.getBillWrap().getListIndex()));
			}
		}
		return importEntries;
	}

	/**
	 * For each row with a stored record, takes a backup before editing and then applies the sheet
	 * values to the record in place. Rows without one become skip entries.
	 */
	private List<OverrideResultEntry> handleAssembleOverrideMemberEntity(List<ImportBillIndexWrap> billDataList) {
		List<OverrideResultEntry> rawOverrideEntries = new ArrayList<>(billDataList.size());
		for (ImportBillIndexWrap billIndexWrap : billDataList) {
			Optional<DynamicObject> existRecordDy = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill());
			if (existRecordDy.isPresent()) {
				DynamicObject existRecordBak = (DynamicObject) OrmUtils.clone(existRecordDy.get(), existRecordDy.get().getDataEntityType(), false, false);

				// Accounting member do not have independent attributes, tree and member data is stored at same entity, shallow copy of accountpart will modify later data.
				// deep copy accountpart to RollBackSnapshot.
				if ("bcm_accountmembertree".equals(ImportContextHolder.getEntityName()) ) {
					// The replacement part object copies only id and isaccountoffset, and those
					// are the only part fields the backup keeps.
					DynamicObject partDy = existRecordBak.getDynamicObject("accountpart");
					if (partDy != null){
						DynamicObject newPartDy = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
						newPartDy.set("id", partDy.get("id"));
						newPartDy.set("isaccountoffset", partDy.get("isaccountoffset"));
						existRecordBak.set("accountpart",newPartDy);
					}
				}

				// The old parent number must be read before assemMemberTree rewrites longnumber.
				// The new one is read right after it, so the entry carries both.
				String oldParentNumber = getParentNumberByDyn(existRecordDy.get());
				assemMemberTree(billIndexWrap.getBill(), existRecordDy.get(), null, false);
				assemEffDate(billIndexWrap.getBill(), existRecordDy.get(), false);
				String newParentNumber = getParentNumberByDyn(existRecordDy.get());
				rawOverrideEntries.add(new OverrideResultEntry(billIndexWrap, oldParentNumber, newParentNumber, existRecordBak, existRecordDy.get(), true));
			} else {
				rawOverrideEntries.add(OverrideResultEntry.isSkip(billIndexWrap));
			}
		}
		return rawOverrideEntries;
	}

	
	/**
	 * Copies sheet values onto a tree object, for a stored member when an existing record is
	 * attached and for a new one otherwise. Name and simplename are only set when the row has
	 * them. level and longnumber are always rebuilt from the parent: with parent longnumber Root!A
	 * at level 1 and number B, the member becomes Root!A!B at level 2.
	 */
	public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
		Map<String, Object> data = bill.getData();
		if (data.get("name") != null) {
			memberTreeDy.set("name", data.get("name"));
		}
		if (memberDy != null) {
			memberTreeDy.set("member", memberDy);
		}
		if (data.get("simplename") != null) {
			memberTreeDy.set("simplename", data.get("simplename"));
		}

		DynamicObject parent = RowDataExtUtil.getParent(bill).get();
		Object aggoprt = data.get("aggoprt");
		long parentId = parent.getLong("id");
		int parentLevel = parent.getInt("level");
		String parentLongNum = parent.getString("longnumber");
		Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
		if (existingDy.isPresent()) {
			// A missing storage type defaults to 2. Type 3 is filled through assemByBaseMember,
			// and every other type through assemBySpecialExcel.
			int storageType = data.get("storagetype") == null ? 2 : Integer.parseInt(data.get("storagetype").toString());
			memberTreeDy.set("parent", parentId);
			memberTreeDy.set("storagetype", storageType);
			if (storageType == 3) {
				assemByBaseMember(memberTreeDy, (String) data.get("number"));
			} else {
				assemBySpecialExcel(bill, memberTreeDy);
			}
			// A stored member without an aggoprt in the row keeps its stored value.
			if (aggoprt == null) {
				aggoprt = existingDy.get().get("aggoprt");
			}
			memberTreeDy.set("level", parentLevel + 1);
			memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
			setShieldRuleProperty(memberTreeDy,bill,storageType);
		} else {
			// New members take the id attached in beforeValidation, replacing the one generated
			// during assembly, and start as leaves.
			memberTreeDy.set("id", RowDataExtUtil.getId(bill));
			memberTreeDy.set("parent", parentId);
			memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));
			if (Objects.isNull(parentLevel)) {
				DynamicObject dy = PersistProxy.instance.getById(parentId,false);
				parent.set("level", dy.getString("level"));
				parent.set("longnumber", dy.getString("longnumber"));
			}
			memberTreeDy.set("level", parentLevel + 1);
			memberTreeDy.set("isleaf", true);
			memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
			// A new share member copies its fields from the non-share member with the same number.
			// Other new members are filled from the sheet.
			if (ImportHelper.isShareType(data)) {
				DynamicObject existingStoreData =PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy),false).get();
				assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
			} else {
				assemBySpecialExcel(bill, memberTreeDy);
			}
			// A new member without an aggoprt in the row defaults to 1.
			if (aggoprt == null) {
				aggoprt = 1;
			}
		}
		boolean updateAgg = ConfigServiceHelper.getBoolParam(this.modelId, "CM039");
		// New members always get aggoprt. Stored members get it only when model parameter CM039 is
		// on, otherwise their stored value stays.
		if (aggoprt != null && (updateAgg || !existingDy.isPresent())) {
			memberTreeDy.set("aggoprt", aggoprt);
		}	
		// Each defined property from the row is written to the column named after its sequence, so
		// sequence 3 with value id 77 sets dpropertyid3 to 77.
		Map<String, Pair<Integer, Long>> definedPropSeqIdMap = RowDataExtUtil.getDefinedProps(bill);
		for (final Map.Entry<String, Pair<Integer, Long>> seqIdEntry : definedPropSeqIdMap.entrySet()) {
			Integer seq = seqIdEntry.getValue().p1;
			Long propValueId = seqIdEntry.getValue().p2;
			memberTreeDy.set("dpropertyid" + seq, propValueId);
		}
	}

	/**
	 * 展编规则的内容，在处理维度数据的保存时一并保存
	 * @param memberTreeDy 维度数据
	 * @param bill 导入的excel 数据
	 */
	protected void setShieldRuleProperty(DynamicObject memberTreeDy, ImportBillData bill,int storageType) {
		// Applies only to stored members being overridden and only when the sheet has a shielddim
		// column. An empty cell in that column still reaches saveShieldRule with null, and nothing
		// is saved there.
		if (ImportContextHolder.isDryRun()) {
			// 模拟运行不做展编设置
			return;
		}

		boolean hasColOfShieldDim = bill.getEntityMapping().getCols().containsKey("shielddim");
		if (!hasColOfShieldDim){
			return;
		}
		// 如果excel 中不存在 展编设置行的列 则不操作
		Object excelShieldDim = bill.getData().get("shielddim");
		saveShieldRule(String.valueOf(modelId), dimensionId,String.valueOf(storageType), excelShieldDim,memberTreeDy.getLong("id"));
	}


	protected void saveShieldRule(String modelId, long dimId,String storageType, Object shielddim,long memberId) {
		// Only storage and unshare member types take shield rules. Other storage types are
		// ignored.
		if ((StorageTypeEnum.STORAGE.index.equals(storageType) || StorageTypeEnum.UNSHARE.index.equals(storageType))) {
			ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
		// 存储成员

			 long srId = 0;
			 // A null cell saves nothing. Otherwise the rule is saved even when the filtered set
			 // is empty, and in that case srId stays 0.
			 if (shielddim != null) {
			 	Set<String> shieldDimSet = ShieldRuleContentValidator.excelDimsFormatFilter(shielddim, modelId, dimId);
			 	if (shieldDimSet.size() > 0) {
			 		String shields = String.join(",", shieldDimSet);
			 		srId = srb.getShieldRule(this.dimensionId, shields);
			 	}
				 srb.save(dimId, memberId, srId);
			 }
		}

	}

	/**
	 * A share-member row points copyfrom at the non-share member with the same number and takes
	 * that member's name, overwriting the name from the sheet. Entity trees also copy
	 * isindependentorg.
	 */
	private void assemCopyfrom(ImportBillData bill, DynamicObject memberTreeDy) {
		// handle copy from
		if (ImportHelper.isShareType(bill.getData())) {
			Optional<DynamicObject> existingMemberOpt = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy),false);
			if (existingMemberOpt.isPresent()) {
				memberTreeDy.set("copyfrom", existingMemberOpt.get().getLong("id"));
				memberTreeDy.set("name", existingMemberOpt.get().getString("name"));
				if("bcm_entitymembertree".equals(ImportContextHolder.getEntityName())){
					memberTreeDy.set("isindependentorg", existingMemberOpt.get().getString("isindependentorg"));
				}
			}
		}
	}

	/**
	 * Fills a stored tree object whose row has storage type 3 from the member with the given
	 * number.
	 */
	public abstract void assemByBaseMember(DynamicObject memberTreeDy, String number);

	/**
	 * Copies description whenever the row has that key, even when its value is null. It always
	 * records the current user as modifier.
	 */
	public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
		if (bill.getData().keySet().contains("description")) {
			memberTreeDy.set("description", bill.getData().get("description"));
		}
		// 新增成员标记为导入成员
		if (memberTreeDy.getLong("id") == 0) {
			// Only a tree object whose id is still 0 at this point gets the import-member mark.
			memberTreeDy.set("issysmember", DimMemTypeEnum.IMPORTMEM.getIndex());
		}
		memberTreeDy.set("modifier",RequestContext.get().getUserId());
	}

	/**
	 * Fills a new share-member tree object from the non-share member that has the same number.
	 */
	public abstract void assemBySpecialExcelForShareMember(DynamicObject existingMemberDy,
			DynamicObject memberTreeDy);

	/**
	 * Gives the object a fresh global id each call, then sets number, name, model and dimension
	 * and the common defaults. For tree objects, assemMemberTree later replaces the id.
	 */
	public void assemMemberDySysField(Map<String, Object> data, DynamicObject memberDy) {
		memberDy.set("id", DBServiceHelper.genGlobalLongId());
		memberDy.set("number", data.get("number"));
		memberDy.set("name", data.get("name"));
		memberDy.set("model", modelId);
		memberDy.set("dimension", dimensionId);
		DimensionServiceHelper.initCommonDyObject(memberDy);
	}

	/**
	 * 从成员数据的长编码中取父成员编码
	 * @param dy 动态数据对象行
	 * @return 父成员编码
	 */
	private String getParentNumberByDyn(DynamicObject dy) {
		// Needs a long number with at least two segments. For example Root!A!B gives A, and a
		// value with no "!" throws ArrayIndexOutOfBoundsException.
		String oldLongNumber = dy.getString("longnumber");
		String[] split = oldLongNumber.split("!");
		return split[split.length - 2];
	}

	/**
	 * Does nothing here. Subclasses can override it. It is called with isInit true for inserts and
	 * false for overrides.
	 */
	public void assemEffDate(ImportBillData bill, DynamicObject treeMem,boolean isInit) {

	}

	/**
	 * Only entity trees get a part. Its id is always generated, but the part record, with
	 * mergernode and isoffsetentry set to 0, is saved only outside dry runs. This happens during
	 * assembly, before the insert transaction opens.
	 */
	public static void setEnPartValue(String entityName, DynamicObject memberTreeDy) {
		if("bcm_entitymembertree".equals(entityName)){
			Long id = DBServiceHelper.genGlobalLongId();
			if(!ImportContextHolder.isDryRun()){
				DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
				part.set("id", id);
				part.set("mergernode", 0);
				part.set("isoffsetentry", 0);
				SaveServiceHelper.save(new DynamicObject[] {part});
			}
			memberTreeDy.set("entitypart", id);
		}
		
	}

	/**
	 * Member entity name used by handleAssembleNewMemberEntity.
	 */
	public abstract String getMemberName();
	
	 /**
	  * Produces, for example, "dimension_import:: entity: bcm_demotree, batch: 2, operate:
	  * save.valid".
	  */
	 public String genLogPrefix(String operationName) {
	        return String.format("dimension_import:: entity: %s, batch: %s, operate: %s", this.entityName, curBatch,operationName);
	    }

	 /**
	  * Needs the dimension already loaded by initImportContext, because the log is built from its
	  * membermodel and the model id.
	  */
	 @Override
		public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, this.modelId, this.dimension.getString("membermodel"));
		logService.addLog(logInfo);
		}

		@Override
		public String getBizEntityNumber() {
			return null;
		}

		@Override
		public String getBizAppId() {
			return null;
		}
		
		/**
		 * The association is cleared first, so a row without an associated member removes any
		 * earlier value instead of keeping it.
		 */
		protected void setAssoValue(ImportBillData bill, DynamicObject memberTreeDy) {
			memberTreeDy.set("assostoremem", null);
			Optional<DynamicObject> assoDy = RowDataExtUtil.getAssoDy(bill);
			if(assoDy.isPresent()) {
				memberTreeDy.set("assostoremem", assoDy.get());
			}
		}
}
