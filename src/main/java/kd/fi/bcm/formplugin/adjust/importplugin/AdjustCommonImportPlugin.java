/*
 * Imports consolidation adjustment entries from Excel through the platform's batch import. Parsed
 * rows are grouped by adjustment number. Every member number in a batch is resolved in one
 * pre-load pass, and each adjustment is checked, turned into a header object plus line objects,
 * and dropped if its number already exists in the same scenario, year and period. The survivors
 * are saved in one transaction, and each adjustment gets a result map. State is shared on the
 * instance: beforeSave must set sctx and modelShowNumber before save runs, and the adjustImpModel,
 * memberReader and convertMoneyNode fields are reused for each adjustment and line, so one
 * instance handles one batch at a time.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.impexport.AbstractImpModel;
import kd.fi.bcm.formplugin.impexport.AdjustImportValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.impexport.ImpBaseDataModel;
import kd.fi.bcm.formplugin.impexport.ImportPreDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * The per-row data models and the result type are nested classes at the end. Every conversion step
 * after parsing reads the scheme context that the first beforeSave call sets.
 */
public class AdjustCommonImportPlugin extends BatchImportPlugin {
    private static final String OLAPORG = "olaporg";
    private static final String NUMBER = "number";
    private static final String ENTITY = "entity";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String MODEL = "model";
    private static final String SHOW_NUMBER = "shownumber";
    private static final String DEBIT = "debit";
    private static final String AUDIT_TRAIL = "audittrail";
    private static final String PROCESS_IMP = "process_imp";
    private static final String DIMENSION = "dimension";
    private static final String DATA_SORT = "datasort";
    private static final String ADJUST = "adjust";
    private static final String GROUP_NUM = "groupnum";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String SUM_MONEY = "summoney";
    private static final String CREDIT = "credit";
    private static final String VIEW_MEMB_ID = "viewmemb_Id";
    private Boolean isModelPerm = null;
    /**
     * Set once, by the first beforeSave call that finds a model for the imported show number, and
     * reused for every later batch. Any method that reads it throws NullPointerException if
     * beforeSave has not set it.
     */
    private SchemeContext sctx;
    /**
     * The show number that located the model. readyDataForBatchSave rejects a batch whose model
     * column holds any other number.
     */
    private String modelShowNumber;
    private static final Log logger_orgin = LogFactory.getLog(AdjustCommonImportPlugin.class);
    /**
     * One reader for the whole import. getMemberReaderProxy rewrites its default context before
     * each use instead of building a new reader.
     */
    private final AdjustInputMemberReader memberReader = new AdjustInputMemberReader();

    /**
     * Overwrites model, scenario, year and period on the shared reader's default context and
     * returns that same reader. The context afterwards reflects only the latest call, so callers
     * must call this right before each use.
     */
    private AdjustInputMemberReader getMemberReaderProxy(Long modelId,Long scene,Long year,Long period) {
        this.memberReader.getDefaultctx().setModelId(modelId);
        this.memberReader.getDefaultctx().setScenarioId(scene);
        this.memberReader.getDefaultctx().setFyId(year);
        this.memberReader.getDefaultctx().setPeriodId(period);
        return memberReader;
    }

    /**
     * Points to the adjustment being converted in convert2AdjustModel. It is reassigned at the top
     * of each loop pass, and the getImpBaseDataModel overloads read from it, so they only make
     * sense inside that loop.
     */
    private AdjustImpModel adjustImpModel; // 每个分录行循环解析时填充的数据。

    /**
     * Builds a new two-element list of the fixed control keys on each call, so callers may change
     * it freely.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    /**
     * Adjustments are keyed by their number, the same field dealRowDatas uses to merge rows.
     */
    public String getDefaultKeyFields(){
        return NUMBER;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 1000 * 100 = 100,000 rows per batch. Each batch goes through dealRowDatas and the single
     * save transaction as a whole.
     */
    @Override
    protected int getBatchImportSize() {
        return 1000*100;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        if (!CollectionUtils.isEmpty(billdatas)) {
            // Only the first row's model cell is read. readyDataForBatchSave later rejects batches
            // with more than one model number.
            Object modeltemp = billdatas.get(0).getData().get("model");
            if (null != modeltemp) {
                QFBuilder qfBuilder = new QFBuilder();
                // The lookup runs only while sctx is still null, so later batches keep the first
                // model even if their model cell differs.
                if (sctx == null) {
                    JSONObject modelObj = ((JSONObject) modeltemp);
                    // importprop names the key inside the cell that holds the model code.
                    // computeIfAbsent writes the defaults back into the JSON object: with no
                    // importprop the key becomes "shownumber", and if that key is also absent the
                    // code is "", so the query then looks for an empty show number.
                    String shownumber = (String) modelObj.computeIfAbsent((String) modelObj.computeIfAbsent("importprop", e -> SHOW_NUMBER), e -> "");
                    qfBuilder.add(SHOW_NUMBER, "=", shownumber);
                    DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", qfBuilder.toArray());
                    if (null != model) {
                        this.sctx = new SchemeContext(model.getLong("id"));
                        modelShowNumber = shownumber;
                    }
                }
            }
        }
    	// Reached both when the model was not found and when the first batch arrived empty with no
    	// model loaded yet.
    	if(sctx==null) {
    		throw new KDBizException(ResManager.loadKDString("体系编码不存在。", "AdjustCommonImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
    	}
        // The combo options are replaced on the entity type that resolveExcel stored, so imported
        // business type values are matched against this model's types.
        ComboProp comboProp = (ComboProp) this.mainEntityType.getProperty("bussnesstype");
        List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(this.sctx.getModel(),Boolean.FALSE);
        // Each pair supplies the item's value from p2 and its display name from p1. The first
        // constructor argument is left null.
        List<ValueMapItem> collect = bussinessType.stream().map(e -> new ValueMapItem(null, e.p2, e.p1)).collect(Collectors.toList());
        comboProp.setComboItems(collect);
        super.beforeSave(billdatas, logger);
    }

    protected void resolveExcel() {
        // Parses each uploaded file separately. A file that fails to parse is logged and still
        // gets an empty bill data entry and a completion mark, so the rest of the import is not
        // left waiting on it.
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = this.ctx.getOption();
        for (String url : this.ctx.getAllUrls()) {
            try(final InputStream in = service.getInputStream(url)) {
                // this.mainEntityType is set to the cloned type before any QueryEntityType
                // unwrapping. The sheet handler, by contrast, gets the inner main type.
                MainEntityType mainEntityType = buildMainEntityType((JSONObject)null);
                mainEntityType = (MainEntityType)mainEntityType.clone();
                this.mainEntityType = mainEntityType;
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType)mainEntityType).getMainEntityType();
                }
                reader.read(in, new AdjustBatchImportSheetHandler(this.ctx, mainEntityType, url
                        , option, getFieldValueByName("heartbeat")));
            } catch (Throwable error) {
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    this.ctx.getLogger(url).log(0, error);
                } else {
                    Throwable cause = error.getCause();
                    // The cause's message is shown only for a wrapped KDBizException. Any other
                    // failure gets a generic "see the log" text, and a direct KDBizException with
                    // no cause gets the generic text too.
                    String importErrMsg = cause instanceof KDBizException ? cause.getMessage() : ResManager.loadKDString("解析异常，请查日志分析", "AdjustCommonImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
                    this.ctx.getLogger(url).log(0, importErrMsg);
                }
                // An empty placeholder row lets the framework count this file as resolved with
                // data.
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                // In finally, so the completion flag is set on both success and failure.
                this.ctx.setResolveComplete(url);
            }
        }
    }

    private <T> T getFieldValueByName(String fieldName) {
        // getDeclaredField searches only the fields declared on the runtime class itself, not
        // inherited ones. A missing field is logged and yields null instead of throwing.
        try {
            Field field = getClass().getDeclaredField(fieldName);
            ReflectionUtils.makeAccessible(field);
            return (T) field.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger_orgin.error(ThrowableHelper.toString(e));
            return null;
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, AdjustImpModel> num2AdjustModels = dealRowDatas(rowdatas);
        List<AdjustBillResult> billResults = readyDataForBatchSave(num2AdjustModels);
        return convert2AdjustModel(num2AdjustModels, billResults, logger);
    }

    private void excuteSave(final List<DynamicObject> adjusts, final List<DynamicObject> adjustDatas, final DynamicObject[] adjDataDys) {
        // Headers and lines are saved in the same transaction, headers first, in chunks of 1000
        // objects per save call. An error in any chunk marks the transaction for rollback and
        // propagates to the caller.
        TXHandle tx = TX.required();
        Throwable primaryError = null;

        try {
            try {
                BatchProcessHelper.batchConsume(adjusts, 1000, (objects) -> {
                    SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
                });
                BatchProcessHelper.batchConsume(adjustDatas, 1000, (objects) -> {
                    SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
                });
            } catch (Exception saveError) {
                tx.markRollback();
                throw saveError;
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (tx != null) {
                // If closing fails while an error is already propagating, the close error is
                // attached as suppressed so the original cause is kept.
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }

            }
        }
    }

    private ImpBaseDataModel getImpBaseDataModel(String field) {
        // Checked lookup: throws "%s field is empty" when the current adjustment has no base data
        // under this key.
        return getImpBaseDataModel(field,Boolean.TRUE);
    }

    private ImpBaseDataModel getImpBaseDataModel(String field,boolean isCheck) {
        // A key is absent when dealRowDatas found both number and shownumber empty for that
        // column.
        ImpBaseDataModel baseDataModel = this.adjustImpModel.getBasedatas().get(field);
        if (baseDataModel == null && isCheck) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s字段为空。", "AdjustCommonImportPlugin_3", "fi-bcm-formplugin", new Object[0]), field));
        }
        return baseDataModel;
    }

    /**
     * 数据模型转DynamicObject. 并补充体系相关参数
     */
    private ApiResult convert2AdjustModel(Map<String, AdjustImpModel> num2AdjustModels, List<AdjustBillResult> results,
                                          ImportLogger logger) {
        // For each grouped adjustment: build an AdjustModel header, convert every line, validate
        // the scene version, and queue the header and lines only when all of them succeed. A
        // failing adjustment still gets a result but adds nothing to the save lists. Exceptions
        // are caught per adjustment, so one bad adjustment does not stop the others.
        List<DynamicObject> adjusts = new ArrayList<>(16);
        List<DynamicObject> adjustDatas = new ArrayList<>(16);
        AdjustBillResult result;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            result = new AdjustBillResult();
            try {
                this.adjustImpModel = adjustModelEntry.getValue();
                result.setNumber(this.adjustImpModel.getNumber());
                // Starts as successful. Later steps only turn it to failed, and any line failure
                // marks the whole adjustment failed.
                result.setSucess(true);
                result.setIndex(adjustModelEntry.getValue().getDindex());
                result.setData(this.adjustImpModel.getData());
                // Scenario, year and period are required. A missing one throws here, and the outer
                // catch records it as this adjustment's failure.
                result.setScene(getImpBaseDataModel(SCENARIO).getId());
                result.setYear(getImpBaseDataModel(YEAR).getId());
                result.setPeriod(getImpBaseDataModel(PERIOD).getId());

                AdjustModel adjust = new AdjustModel();
                Long adjustid;
                // Assigns a new global id when the model has no id (0).
                if (adjust.getId() != 0) {
                    adjustid = adjust.getId();
                } else {
                    adjustid = GlobalIdUtil.genGlobalLongId();
                }

                adjust.setId(adjustid);
                adjust.setModelId(this.sctx.getModel());

                Map<String, Object> singleFields = adjustModelEntry.getValue().getSingleFields();
                // Absent link-create type defaults to the manual-create status.
                adjust.setLinkCreateType(singleFields.getOrDefault("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus()).toString());
                adjust.setScenarioId(getImpBaseDataModel(SCENARIO).getId());
                adjust.setYearId(getImpBaseDataModel(YEAR).getId());
                adjust.setPeriodId(getImpBaseDataModel(PERIOD).getId());
                // The entity is optional here. Without one, mergeId below starts at 0 and is taken
                // from the first converted line.
                ImpBaseDataModel entityModel = getImpBaseDataModel(ENTITY,Boolean.FALSE);
                if (entityModel != null) {
                    adjust.setMergeId(entityModel.getId());
                }

                ImpBaseDataModel belongOrgModel = adjustModelEntry.getValue().getBasedatas().get("belongorg");
                if (belongOrgModel != null) {
                    // checkBaseData fails the result when the belong-org number did not resolve to
                    // a dimension.
                    checkBaseData(result, belongOrgModel);
                    adjust.setBelongOrg(belongOrgModel.getId());
                }

                // A belong-org number with no resolved dimension fails this adjustment. The loop
                // skips it before building anything, and its result is added before continue.
                if(!result.isSucess()) {
                    results.add(result);
                    continue;
                }

                // Business type defaults to "1". The enum found by that name supplies the process
                // number, and isMerge records whether that process is a related-party process.
                // fillAdjustDataOfOlapOrg receives isMerge for each line.
                adjust.setBussnesstype(singleFields.getOrDefault("bussnesstype","1").toString());
                BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(adjust.getBussnesstype());
                boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(bussEnum.getProcessNumber());
                adjust.setProcess(bussEnum.getProcessNumber());
                adjust.setNumber((String)adjustModelEntry.getValue().getSingleFields().get(NUMBER));
                adjust.setCreateTime(TimeServiceHelper.now());
                // Creator and modifier are the current request user, parsed as a long.
                adjust.setCreatorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
                adjust.setStatus("0");
                // Non-numeric balancetype or journaltype text makes parseInt throw. The outer
                // catch then fails the adjustment with the generic message and logs the error.
                adjust.setBalancetype(Integer.parseInt(singleFields.getOrDefault("balancetype","1").toString()));
                adjust.setJournaltype(Integer.parseInt(singleFields.getOrDefault("journaltype","0").toString()));
                adjust.setSpreadJson("");
                adjust.setModifierId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
                adjust.setModifyTime(TimeServiceHelper.now());
                adjust.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
                adjust.setIsContinuous("");
                adjust.setInputMode(DEBIT);

                adjust.setUpdatecycle(singleFields.getOrDefault("updatecycle","0").toString());
                ImpBaseDataModel cvtBeforeCurrencyModel = adjustModelEntry.getValue().getBasedatas().get("cvtbeforecurrency");
                adjust.setCvtBeforeCurrencyId(cvtBeforeCurrencyModel==null?0:cvtBeforeCurrencyModel.getId());
                adjust.setEntrySource("0");
                Object multiplecurrency = adjustModelEntry.getValue().getSingleFields().get("multiplecurrency");
                adjust.setMultiplecurrency(getMultiplecurrencyValue(multiplecurrency));
                // 分录行中公共字段的填充。和拉平处理。
                Map<String, Map<String, Object>> commons = getCommonMap(adjust,adjustModelEntry);
                Map<String, Map<String, Object>> spreads = getSpreadMap(adjust,adjustModelEntry);
                spreads.keySet().removeAll(commons.keySet());
                AdjustModelUtil.handleCommomEntryFilltoAdjustModel(adjust,new ArrayList<>(commons.values()));
                // 拉平
                AdjustModelUtil.handleSpreadEntryFilltoAdjustModel(adjust,new ArrayList<>(spreads.values()));

                // The generated object lacks several fields that AdjustModel does not carry. They
                // are set directly here, and the source type marks the adjustment as imported.
                DynamicObject t = adjust.genDynamicObject();
                t.set("name",adjustModelEntry.getValue().getSingleFields().get("name"));
                ImpBaseDataModel catalog = adjustModelEntry.getValue().getBasedatas().get(TEMPLATE_CATALOG);
                t.set(TEMPLATE_CATALOG,catalog==null?0:catalog.getId());
                t.set("iscontinuous",adjustModelEntry.getValue().getSingleFields().get("iscontinuous"));
                t.set("extend",adjust.get("extend"));
                t.set("sourcetype", ElimRptAdjSourceTypeEnum.IMPORT.getValue());
                // 分录行的数据加工处理
                AdjustBillResult dataResult;
                List<AdjustBillResult> dataResultList = new ArrayList<>(16);
                List<DynamicObject> singleAdjustDatas = new ArrayList<>(16);
                // 0 means no header entity. -1 is treated the same way in the loop below.
                Long mergeId = entityModel == null?0:entityModel.getId();
                for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                    dataResult = new AdjustBillResult();
                    dataResult.setSucess(true);
                    // A line carrying an "error" field is reported as failed with that text and
                    // skipped. The loop goes on so every line error of the adjustment is
                    // collected.
                    if (adjustDataImpModel.getSingleFields().containsKey("error")) {
                        dataResult.setSucess(false);
                        dataResult.setMessage(adjustDataImpModel.getSingleFields().get("error") + "");
                        result.setSucess(false);
                    } else {
                        try {
                            DynamicObject adjustData = getAdjustDataDy(adjust, adjustDataImpModel,adjustModelEntry.getValue());
                            // A null result means the line is linked (islink = "1"). It is neither
                            // saved nor counted as a failure.
                            if(adjustData!=null){
                                // Without a header entity, the merge org is derived from this
                                // line's entity long number. For example, "R!G!C" splits into R,
                                // G, C, and the member numbered "G" becomes mergeId and the
                                // header's entity. After that, mergeId is non-zero, so later lines
                                // reuse it.
                                if (mergeId==0 || mergeId==-1){
                                    long entityId = adjustData.getLong(ENTITY);
                                    String[] entitys = MemberReader.findEntityMemberById(this.sctx.getModelNumber(),entityId).getLongNumber().split("!");
                                    // A long number with fewer than two "!"-separated parts has no
                                    // second segment to take the merge org from.
                                    if(entitys.length<2) {
                                        throw new KDBizException(ResManager.loadKDString("组织长编码数据不可解析。", "AdjustCommonImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
                                    }
                                    mergeId = MemberReader.findEntityMemberByNum(this.sctx.getModelNumber(),entitys[1]).getId();
                                    t.set(ENTITY,mergeId);
                                }
                                adjustData.set("merge", mergeId);
                                // Completes the line's OLAP org from the scheme, using whether the
                                // business type is a related-party process.
                                AdjustOperationHelper.fillAdjustDataOfOlapOrg(this.sctx.getModelNumber(), adjustData,isMerge);
                                dataResult.setId(adjustData.getLong("id"));
                                singleAdjustDatas.add(adjustData);
                            }
                        } catch (Throwable e) {
                            dataResult.setSucess(false);
                            dataResult.setMessage(AdjustmentServiceHelper.toString_Adj(e));
                            result.setSucess(false);
                        }
                    }
                    dataResult.setIndex(adjustDataImpModel.getIndex());
                    dataResult.setData(adjustModelEntry.getValue().getData());
                    dataResultList.add(dataResult);
                }

                // 校验是否可以执行。
                if (result.isSucess()) {
                    AdjustOperationContext ctx = getMemberReaderProxy(adjust.getModelId(),adjust.getScenarioId()
                            ,adjust.getYearId(),adjust.getPeriodId()).getDefaultctx();
                    Pair<Boolean, String> versionResult = AdjustmentServiceHelper.validateSceneVersion(ctx,t, singleAdjustDatas);
                    result.setSucess(versionResult.p1);
                    result.setMessage(result.getMessage() + versionResult.p2);
                }
                if (result.isSucess()) {
                    // Line sequence numbers are reset under the group-seq sort rule before the
                    // lines are queued.
                    AdjustConvertUtil.resetSeq(singleAdjustDatas,Boolean.TRUE, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                    // belongorg on the saved object is set to the header entity value at this
                    // point. If the entity was derived from the first line above, that derived id
                    // is used.
                    t.set("belongorg",t.get(ENTITY));
                    adjustDatas.addAll(singleAdjustDatas);
                    adjusts.add(t);
                } else {
                    // Builds one message for all failing lines that have a message: for each one,
                    // "row N import failed: reason" with N from the line's Excel index. sb is
                    // cleared afterwards because it is reused for the next adjustment.
                    dataResultList.stream()
                            .filter(dataResult1 -> !dataResult1.isSucess() && StringUtils.isNotBlank(dataResult1.getMessage()))
                            .forEach(dataResult1 -> sb.append(ResManager.loadKDString("第", "AdjustCommonImportPlugin_5", "fi-bcm-formplugin", new Object[0])).append(dataResult1.getIndex()).append(ResManager.loadKDString("行导入失败：失败原因：", "AdjustCommonImportPlugin_6", "fi-bcm-formplugin", new Object[0])).append(dataResult1.getMessage()));
                    result.setMessage(result.getMessage() + sb);
                    result.setSucess(false);
                    sb.setLength(0);
                }
            } catch (Throwable e) {
                // Business errors show the adjustment number and their message. Any other
                // throwable shows a generic text with the number, and its detail goes to the
                // server log.
                if (e instanceof KDBizException) {
                    result.setMessage(String.format(ResManager.loadKDString("分录数据%s存在异常：", "AdjustCommonImportPlugin_7", "fi-bcm-formplugin", new Object[0]), adjustModelEntry.getKey())
                            + "\n" + AdjustmentServiceHelper.toString_Adj(e));
                } else {
                    result.setMessage(String.format(ResManager.loadKDString("出现异常，详情请看后台日志：%s", "AdjustCommonImportPlugin_8", "fi-bcm-formplugin", new Object[0]), adjustModelEntry.getKey()));
                    logger_orgin.error(e);
                }
                result.setSucess(false);
            }
            // Results are added here for normal and failed outcomes. An early belong-org failure
            // was already added and skipped this line through continue.
            results.add(result);
        }
        // Adjustments whose number already exists in the same scenario, year and period are
        // dropped from adjusts, and their lines are dropped from adjustDatas. excuteSave ignores
        // the returned array.
        DynamicObject[] adjDataDys = dealNewOrOveride(adjusts, adjustDatas, results);
        this.excuteSave(adjusts, adjustDatas, adjDataDys);
        // Failure in any result, including those returned by readyDataForBatchSave, sets the
        // ApiResult success flag to false. Every result is returned as a map in the data list.
        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> billResults = new ArrayList<>(10);
        for (BillResult item : results) {
            if (!item.isSucess()) {
                apiResult.setSuccess(false);
            }
            billResults.add(item.toMap());
        }
        apiResult.setData(billResults);
        return apiResult;
    }

    private void checkBaseData(AdjustBillResult result, ImpBaseDataModel entityModel) {
        // Fails only when a number was entered and no dimension is stored on the model.
        // initAdjustModel stores that dimension when the number resolves in the pre-loaded data.
        if (StringUtils.isNotEmpty((CharSequence) entityModel.get("number")) && entityModel.get(DIMENSION) == null) {
            result.setMessage(String.format(ResManager.loadKDString("%s不存在", "AdjustCommonImportPlugin_9", "fi-bcm-formplugin", new Object[0]), entityModel.getDataEntityNumber() + ":" + entityModel.get("number")));
            result.setSucess(false);
        }
    }

    private String getMultiplecurrencyValue(Object multiplecurrency) {
        // Absent multi-currency flag is stored as "0".
        return multiplecurrency == null?"0":multiplecurrency.toString();
    }

    private DynamicObject[] dealNewOrOveride(List<DynamicObject> adjusts,List<DynamicObject> adjustDatas,List<AdjustBillResult> results) {
        //获取分录编码
        Set<Object> adjnumbers = DynamicObjectCollectionUtil.getFieldSet(adjusts, NUMBER);
        QFBuilder qfBuilder = new QFBuilder("model.id","=",this.sctx.getModel());
        qfBuilder.add(NUMBER,"in",adjnumbers);
        // 获取已经存在的分录表头
        DynamicObject[] adjustDys = BusinessDataServiceHelper.load("bcm_rptadjust",
                "id,number,status,scenario,year,period", qfBuilder.toArray());
        if (adjustDys.length==0) {
            return new DynamicObject[0];
        }
        // 处理表头不可导入的问题。
        reduceStatus(adjusts, results, adjustDys);
        // After reduceStatus, a line is kept only if its adjust id belongs to a header still in
        // the list.
        Set<Object> keptIds = DynamicObjectCollectionUtil.getFieldSet(adjusts, "id");
        adjustDatas.removeIf(e -> !keptIds.contains(DynUtils.getBaseId(e, ADJUST)));
        return adjustDatas.toArray(new DynamicObject[0]);
    }

    private void reduceStatus(List<DynamicObject> adjusts, List<AdjustBillResult> results, DynamicObject[] adjustDys) {
        // 转化为分录判断的唯一性数组
        Set<String> existNumbers =Arrays.stream(adjustDys)
                .map(adjustDy -> adjustDy.getString(NUMBER).concat("_")
                        .concat(DynUtils.getBaseId(adjustDy,SCENARIO).toString()).concat("_")
                        .concat(DynUtils.getBaseId(adjustDy,YEAR).toString()).concat("_")
                        .concat(DynUtils.getBaseId(adjustDy,PERIOD).toString()))
                .collect(Collectors.toSet());
        // Results that already failed are left alone. Their headers were never added to adjusts.
        results.stream().filter(e -> e.isSucess()).forEach(e->{
            if(existNumbers.contains(e.getNumber().concat("_").concat(e.getScene().toString())
                    .concat("_").concat(e.getYear().toString())
                    .concat("_").concat(e.getPeriod().toString()))) {
                e.setSucess(false);
                e.setMessage(ResManager.loadKDString("该分录已经存在不可导入。", "AdjustCommonImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
                existNumbers.add(e.getNumber());
            }
        });
        adjusts.removeIf(e -> existNumbers.contains(e.getString(NUMBER)));
    }
    /**
     * Maps a scheme field name to the line column holding its member when the column is not simply
     * the name plus "_imp". For example, "entity" reads "org_imp", while "account" falls through
     * to "account_imp".
     */
    private static final Map<String, String> masScheduleMapping = new HashMap<>();
    /**
     * Shared across lines. reconvertAdjustData clears it before each use, so lines must be
     * converted one at a time.
     */
    private ConvertMoneyNode convertMoneyNode = new ConvertMoneyNode();
    private static final String DEFAULT_DIM = "";

    static {
        masScheduleMapping.put(ENTITY, "org_imp");
        masScheduleMapping.put("internalcompany", "icorg_imp");
        masScheduleMapping.put("process", "process_imp1");
    }

    /**
     * Column keys treated as dimension members when building the common and spread maps. A key
     * outside this list never reaches the adjustment's dimension combination.
     */
    public static List<String> dimKeys = Lists.newArrayList(SCENARIO, YEAR, PERIOD, AUDIT_TRAIL, "cvtbeforecurrency",
            PROCESS_IMP, "org_imp", "account_imp", "datasort_imp", "audittrail_imp", "changetype_imp",
            "mycompany_imp", "multigaap_imp", "icorg_imp", "datasort_imp", "dim1_imp", "dim2_imp", "dim3_imp",
            "dim4_imp", "dim5_imp", "dim6_imp");

    /**
     * 获取分录明细详细的填充值。
     */
    private DynamicObject getAdjustDataDy(AdjustModel adjust, AdjustDataImpModel adjustDataImpModel,AdjustImpModel adjustImpModel) {
        // Builds one line object, taking one member id for each dimension field in the scheme's
        // field map. Any dimension that is missing or unresolved throws KDBizException naming the
        // dimension, and the caller turns that into a line failure.
        if("1".equals(adjustDataImpModel.getSingleFields().getOrDefault("islink","0"))){
            return null;
        }
        DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        // Each line gets a new global id and points at its header through the header's id.
        adjustData.set("id", GlobalIdUtil.genGlobalLongId());
        adjustData.set(ADJUST, adjust.getId());
        adjustData.set("dseq", adjustDataImpModel.getSingleFields().get("dseq_imp"));
        adjustData.set(GROUP_NUM, adjustDataImpModel.getSingleFields().get(GROUP_NUM));
        adjustData.set("description", adjustDataImpModel.getSingleFields().get("sumary_imp"));
        adjustData.set("entrysource", 7);
        adjustData.set("model", adjust.getModelId());
        // Year, period and scenario always come from the header. Process comes from the header's
        // business type, and data sort from the header's datasort_imp column. All other dimensions
        // come from this line's columns.
        this.sctx.getFieldMap().forEach((number, dimId) -> {
            switch (number){
                case YEAR:
                    adjustData.set(YEAR,adjust.get(YEAR));
                    break;
                case PERIOD:
                    adjustData.set(PERIOD,adjust.get(PERIOD));
                    break;
                case SCENARIO:
                    adjustData.set(SCENARIO,adjust.get(SCENARIO));
                    break;
                case "process":adjustData.set(number,
                        MemberReader.findProcessMemberByNum(this.sctx.getModelNumber(), adjust.getProcess()).getId());
                    break;
                case "datasort":
                    // Data sort must be entered on the header and must have resolved to a non-zero
                    // id.
                    if (adjustImpModel.getBasedatas().get("datasort_imp") != null && adjustImpModel.getBasedatas().get("datasort_imp").getId() != 0) {
                        adjustData.set(DATA_SORT, adjustImpModel.getBasedatas().get("datasort_imp").getId());
                    } else {
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。", "AdjustCommonImportPlugin_11", "fi-bcm-formplugin", new Object[]{this.sctx.getDimensionById(dimId).getName()}));
                    }
                    break;
                case ENTITY:
                    // Entity is read from the line's org_imp column through masScheduleMapping.
                    ImpBaseDataModel entityValue = adjustDataImpModel.getBasedatas().get(masScheduleMapping.getOrDefault(number,number+"_imp"));
                    Long memId = entityValue==null?0:entityValue.getId();
                    if(memId==0){
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。", "AdjustCommonImportPlugin_11", "fi-bcm-formplugin", new Object[]{this.sctx.getDimensionById(dimId).getName()}));
                    } else {
                        // With no OLAP org on the line and a related-party process, the entered
                        // org is swapped for the effective org that InvestServiceHelper returns
                        // for this scenario, year, period and merge org. A zero result fails the
                        // line just below.
                        if (entityValue.get(OLAPORG) == null && OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess())) {
                            memId = InvestServiceHelper.queryEffectiveOrg(adjust.getModelId(), adjust.getScenarioId(), adjust.getYearId(), adjust.getPeriodId(), adjust.getMergeId(), entityValue.getNumber());
                        }
                    }
                    if(memId==0){
                        throw new KDBizException(ResManager.loadKDString("导入组织维度数据没找到有效的组织，请检查。", "AdjustCommonImportPlugin_12", "fi-bcm-formplugin", new Object[]{}));
                    }
                    adjustData.set(ENTITY,memId);
                    break;
                default:
                    ImpBaseDataModel value = adjustDataImpModel.getBasedatas().get(masScheduleMapping.getOrDefault(number,number+"_imp"));
                    if(value!=null && value.getId()!=0){
                        adjustData.set(number,value.getId());
                    }else{
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。", "AdjustCommonImportPlugin_11", "fi-bcm-formplugin", new Object[]{this.sctx.getDimensionById(dimId).getName()}));
                    }
                    break;
            }
        });

        // For the DEJE and DADJ processes, the line's entity must be a non-leaf member.
        if ("DEJE".equals(adjust.getProcess()) || "DADJ".equals(adjust.getProcess())) {
            IDNumberTreeNode memNode = MemberReader.findEntityMemberById(adjust.getModelId(), adjustData.getLong(ENTITY));
            if (memNode.isLeaf()) {
                throw new KDBizException(ResManager.loadKDString("明细成员不允许导入DADJ和DEJE等抵销类业务类型的分录。", "AdjustCommonImportPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The raw amounts copied here are inputs only. reconvertAdjustData recomputes and
        // overwrites rate, debit, credit and sum.
        adjustData.set("entryrowtype", adjustDataImpModel.getSingleFields().get("entryrowtype"));
        adjustData.set("isdefaultcurrency", adjustDataImpModel.getSingleFields().get("isdefaultcurrency"));
        adjustData.set("rate", adjustDataImpModel.getSingleFields().get("rate_imp"));
        adjustData.set("cvtbeforedebit", adjustDataImpModel.getSingleFields().get("cvtbeforedebit"));
        adjustData.set("cvtbeforecredit", adjustDataImpModel.getSingleFields().get("cvtbeforecredit"));
        adjustData.set("cvtbeforesummoney", adjustDataImpModel.getSingleFields().get("cvtbeforesummoney"));
        adjustData.set(DEBIT, adjustDataImpModel.getSingleFields().get("debit_imp"));
        adjustData.set(CREDIT, adjustDataImpModel.getSingleFields().get("credit_imp"));
        adjustData.set(SUM_MONEY, adjustDataImpModel.getSingleFields().get(SUM_MONEY));

        reconvertAdjustData(adjust, adjustData);
        return adjustData;
    }

    /**
     * 填充金额字段
     */
    private void reconvertAdjustData(AdjustModel adjust, DynamicObject adjustData) {
        this.convertMoneyNode.clear();
        // Looks up the account and currency member numbers of the line, which must already be set
        // from the dimension loop. Both feed the money node, together with the entered credit,
        // debit and sum, in that argument order.
        String accNum = MemberReader.findMemberById(adjust.getModelId(),"bcm_accountmembertree",DynUtils.getBaseId(adjustData,"account")).getNumber();
        String defaultCurNum = MemberReader.findMemberById(adjust.getModelId(),"bcm_currencymembertree",DynUtils.getBaseId(adjustData,"currency")).getNumber();
        this.convertMoneyNode.setAutoGainNewRate(false);
        this.convertMoneyNode.setCurrencyNumber(defaultCurNum);
        AdjustOperationHelper.resetMoneyNode(adjust.getModelId(), accNum, this.convertMoneyNode
                , adjustData.getBigDecimal(CREDIT), adjustData.getBigDecimal(DEBIT), adjustData.getBigDecimal(SUM_MONEY));

        // With a before-conversion currency on the header, the before-conversion amounts, rate and
        // entity are loaded into a nested node and resolved with conversion. Otherwise only the
        // base amounts are resolved.
        if (adjust.getCvtBeforeCurrencyId() != 0) {
            this.convertMoneyNode.setRate(adjustData.getBigDecimal("rate"));
            this.convertMoneyNode.getDimComb().put("Entity", adjustData.getLong(ENTITY));
            this.convertMoneyNode.getCvtBeforMoneyNode().setCurrencyNumber(defaultCurNum);
            AdjustOperationHelper.resetMoneyNode(adjust.getModelId(), accNum, this.convertMoneyNode.getCvtBeforMoneyNode()
                    , adjustData.getBigDecimal("cvtbeforecredit"), adjustData.getBigDecimal("cvtbeforedebit")
                    , adjustData.getBigDecimal("cvtbeforesummoney"));
            // The reader's context is reset to this header's scenario, year and period before each
            // resolve, because the reader is shared.
            getMemberReaderProxy(adjust.getModelId(), adjust.getScenarioId(),adjust.getYearId(),adjust.getPeriodId()).resolveConvertInputMoney(this.convertMoneyNode);
        } else {
            getMemberReaderProxy(adjust.getModelId(), adjust.getScenarioId(),adjust.getYearId(),adjust.getPeriodId()).resolveInputMoney(this.convertMoneyNode);
        }

        // All seven amount fields are written back from the node, so after conversion the stored
        // values are the resolved ones, not the raw cells.
        adjustData.set("rate", this.convertMoneyNode.getRate());
        adjustData.set("cvtbeforedebit", this.convertMoneyNode.getCvtBeforMoneyNode().getDebit());
        adjustData.set("cvtbeforecredit", this.convertMoneyNode.getCvtBeforMoneyNode().getCredit());
        adjustData.set("cvtbeforesummoney", this.convertMoneyNode.getCvtBeforMoneyNode().getSummoney());
        adjustData.set(DEBIT, this.convertMoneyNode.getDebit());
        adjustData.set(CREDIT, this.convertMoneyNode.getCredit());
        adjustData.set(SUM_MONEY, this.convertMoneyNode.getSummoney());
    }

    /**
     * 获取分录封装行中非拉平字段填充合集。
     */
    private Map<String, Map<String, Object>> getCommonMap(AdjustModel adjust,Map.Entry<String, AdjustImpModel> adjustModelEntry) {
        // Collects header dimension members keyed by dimension number, skipping cvtbeforecurrency
        // and any member whose dimension did not resolve. Each entry records the member entity,
        // the dimension's seq, the dimension object and the member id as a string.
        Map<String, Map<String, Object>> commons = new LinkedHashMap<>(16);
        for (Map.Entry<String, ImpBaseDataModel> baseDataEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
            if (dimKeys.contains(baseDataEntry.getKey()) && !"cvtbeforecurrency".equals(baseDataEntry.getKey())) {
                Map<String, Object> map = new HashMap<>();
                map.put(ENTITY, baseDataEntry.getValue().getDataEntityNumber());
                DynamicObject dimension = (DynamicObject) baseDataEntry.getValue().get(DIMENSION);
                if(dimension==null){
                    continue;
                }
                map.put("seq", dimension.getString("dseq"));
                map.put(DIMENSION, dimension);
                // The process dimension takes the member id derived from the header's business
                // type, not the entered process_imp value.
                if("process_imp".equals(baseDataEntry.getKey())){
                    map.put(VIEW_MEMB_ID, ""+MemberReader.findProcessMemberByNum(this.sctx.getModelNumber(), adjust.getProcess()).getId());
                }else{
                    map.put(VIEW_MEMB_ID, ""+ baseDataEntry.getValue().getId());
                }
                commons.put(dimension.getString(NUMBER), map);
            }
        }
        // 看需不需填充币别维度。
        String currencyNum = "RAdj".equals(adjust.getProcess())?"DC":"EC";
        IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(this.sctx.getModelNumber(), currencyNum);
        if (currencyMemberByNum != IDNumberTreeNode.NotFoundTreeNode) {
            Map<String, Object> map = new HashMap<>();
            map.put(ENTITY, "bcm_currencymembertree");
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(currencyMemberByNum.getDimId(), "bcm_dimension");
            map.put("seq", dimension.getString("dseq"));
            map.put(DIMENSION, dimension);
            map.put(VIEW_MEMB_ID, ""+ currencyMemberByNum.getId());
            commons.put("Currency", map);
        }
        return commons;
    }

    /**
     * 获取分录封装行中拉平字段填充合集。
     */
    private Map<String, Map<String, Object>> getSpreadMap(AdjustModel model,Map.Entry<String, AdjustImpModel> adjustModelEntry) {
        // Collects line dimension members from every line, sorts them by the dimension's seq, and
        // keys them by dimension number. A non-numeric seq makes Integer.valueOf throw.
        List<Map<String, Object>> spreads = new ArrayList<>(16);

        for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
            for (Map.Entry<String, ImpBaseDataModel> baseDataEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                if (dimKeys.contains(baseDataEntry.getKey())) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(ENTITY, baseDataEntry.getValue().getDataEntityNumber());
                    Object dimension = baseDataEntry.getValue().get(DIMENSION);
                    if (dimension == null) {
                        continue;
                    }
                    map.put("seq", ((DynamicObject) dimension).getString("dseq"));
                    map.put(DIMENSION, dimension);
                    map.put("dimNum", ((DynamicObject) dimension).getString(NUMBER));
                    map.put(VIEW_MEMB_ID, ""+ baseDataEntry.getValue().getId());
                    spreads.add(map);
                }
            }
        }
        // List.sort is stable, so lines with the same seq stay in input order.
        spreads.sort(Comparator.comparing(spreadItem -> Integer.valueOf(spreadItem.get("seq").toString())));
        Map<String,Map<String,Object>> spreadCopy = new LinkedHashMap<>(16);
        spreads.forEach(spread->{
            // LinkedHashMap keeps a key's first position but takes the newest value. If two lines
            // carry account A1 then A2, the Account entry ends up holding A2.
            Map<String, Object> previous = spreadCopy.put((String) spread.get("dimNum"), spread);
        });
        return spreadCopy;
    }

    /**
     * 准备本次导入的表单数据。用于后期的特征操作
     */
    private Table<String, String, Set<String>> readyBaseInfos(Map<String, AdjustImpModel> num2AdjustModels) {
        // Rows are member entity numbers, columns are field keys, and cells hold the distinct
        // numbers entered. Entity-tree columns all share one column named after the entity, so
        // header entity "O1" and line org "O2" both land in one set {O1, O2}.
        Table<String, String, Set<String>> entity2Numbers = HashBasedTable.create();
        Consumer<Map.Entry<String, ImpBaseDataModel>> consumer = e -> {
            String dimStr = e.getKey();
            ImpBaseDataModel value = e.getValue();
            if(value.getDataEntityNumber().equals("bcm_entitymembertree")){
                dimStr = "bcm_entitymembertree";
            }
            // Creates the set on first use so later numbers for the same cell are added to it.
            Set<String> vals = entity2Numbers.get(value.getDataEntityNumber(),dimStr);
            if (vals == null) {
                vals = new HashSet<>(16);
                entity2Numbers.put(value.getDataEntityNumber(),dimStr, vals);
            }
            vals.add(value.getNumber());
        };
        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
                consumer.accept(impBaseModelEntry);
            }
            for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                    consumer.accept(impBaseModelEntry);
                }
            }
        }
        return entity2Numbers;
    }

    private List<AdjustBillResult> readyDataForBatchSave(Map<String, AdjustImpModel> num2AdjustModels) {
        // Only one model, year, period and scenario number may occur in a batch, and the model
        // must match the one beforeSave loaded. The single year, period and scenario found here
        // are looked up once for the whole batch.
        Table<String, String, Set<String>> entity2Numbers = readyBaseInfos(num2AdjustModels);
        if(entity2Numbers.get("bcm_model", MODEL).size()>1||
           entity2Numbers.get("bcm_fymembertree",YEAR).size()>1||
           entity2Numbers.get("bcm_periodmembertree",PERIOD).size()>1||
           entity2Numbers.get("bcm_scenemembertree",SCENARIO).size()>1){
            throw new KDBizException(ResManager.loadKDString("分录导入只支持在同一体系的情景，财年和期间下。", "AdjustCommonImportPlugin_14", "fi-bcm-formplugin", new Object[]{}));
        }
        if(!entity2Numbers.get("bcm_model", MODEL).contains(modelShowNumber)){
            throw new KDBizException(ResManager.loadKDString("分录导入不支持多体系导入。", "AdjustCommonImportPlugin_15", "fi-bcm-formplugin", new Object[]{}));
        }
        QFBuilder qfBuilder = new QFBuilder();
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(this.sctx.getModelNumber(),entity2Numbers.get("bcm_fymembertree", YEAR).iterator().next());
        long period = MemberReader.findPeriodMemberByNum(this.sctx.getModelNumber(),entity2Numbers.get("bcm_periodmembertree", PERIOD).iterator().next()).getId();
        long scenario = MemberReader.findScenaMemberByNum(this.sctx.getModelNumber(),entity2Numbers.get("bcm_scenemembertree", SCENARIO).iterator().next()).getId();
        ImportPreDataModel importPreDataModel = new ImportPreDataModel(sctx.getModel());
        AdjustImportValidator importValidator = new AdjustImportValidator(this.sctx);
        // Each table cell is resolved with one query or cache lookup per cell, not per row. The
        // resolved numbers and ids go into importPreDataModel, and problems go into
        // importValidator.
        entity2Numbers.cellSet().stream().forEach(cell -> {
            if (cell.getRowKey().equals("bcm_model")) {
                // The model cell maps its one number to the loaded scheme's id.
                importPreDataModel.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue().iterator().next(), this.sctx.getModel(), null);
            } else if(cell.getRowKey().equals("bcm_templatecatalog") && !CollectionUtils.isEmpty(cell.getValue())) {
                qfBuilder.clear();
                qfBuilder.add(MODEL, "=", this.sctx.getModel());
                QFilter qf = new QFilter("number", "in", cell.getValue());
                qf.and("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType());
                // When the root catalog number was entered, the root catalog is matched by number
                // alone, ORed with the adjustment-catalog filter. Other numbers must also have the
                // adjustment catalog type.
                if (cell.getValue().contains(TemplateCatalogEnum.ROOT.getNumber())) {
                    qfBuilder.and(new QFBuilder("number", "=", TemplateCatalogEnum.ROOT.getNumber()).or(qf));
                } else {
                    qfBuilder.add(qf);
                }
                DynamicObject[] doc = BusinessDataServiceHelper.load(cell.getRowKey(), "id,number", qfBuilder.toArray());
                for (DynamicObject object : doc) {
                    importPreDataModel.put(cell.getRowKey(), cell.getColumnKey(), object.getString(NUMBER), object.getLong("id"), null);
                }
            } else if ("bcm_entitymembertree".equals(cell.getRowKey())) {
                qfBuilder.clear();
                qfBuilder.add(MODEL, "=", this.sctx.getModel());
                qfBuilder.add(NUMBER, "in", cell.getValue());
                // Members whose status is "A" are excluded from the lookup.
                qfBuilder.add("status","!=","A");
                DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,longnumber,dimension,currency"
						, qfBuilder.toArray());
                List<DynamicObject> docList = Lists.newArrayList(docs);
                // Merge-structure filtering runs only when year, period and scenario all resolved,
                // since -1 marks a member not found.
                if(yearNode.getId()!=-1&&period!=-1&&scenario!=-1) {
                	// 过滤合并之外的抬头物料。
                    FilterOrgStructParam param = new FilterOrgStructParam(this.sctx.getModel(),scenario,yearNode.getNumber(),period);
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, docList);
                }
                for (DynamicObject dy : docList) {
                    // Orgs are registered by long number. getOrgIdFromEntityNumber2Ids later
                    // matches by the suffix of that long number.
                    importPreDataModel.putOrg(dy.getString("longnumber"), dy.getLong("id"), dy.getLong("dimension.id"));
                    if (importPreDataModel.getOrgCurrency(dy.getString(NUMBER)) == null) {
                        // The org's default currency member is cached per thread under the model
                        // number and currency id, so orgs sharing a currency trigger only one
                        // load. A missing currency is recorded as a validation error for that org.
                        DynamicObject cy = (DynamicObject) ThreadCache.get("currency_" + this.sctx.getModelNumber() + dy.get("currency.id"),
                                () -> ReportServiceHelper.loadCurrencyMemberByDBCurrency(dy.get("currency.id"), this.sctx.getModel(), "id,number,dimension"));
                        if (cy == null) {
                            importValidator.addErrorMsg(cell.getRowKey(), dy.getLong("id"), String.format(ResManager.loadKDString("组织%s默认币不存在", "AdjustCommonImportPlugin_16", "fi-bcm-formplugin", new Object[0]), dy.getString(NUMBER)));
                            continue;
                        }
                        importPreDataModel.addOrgCurrency(dy.getString(NUMBER), cy);
                        importPreDataModel.put("bcm_currencymembertree", "bcm_currencymembertree", cy.getString(NUMBER), cy.getLong("id"), cy.getLong(DIMENSION));
                    }
                }
            } else {
                String dimNum = "";
                if ("bcm_userdefinedmembertree".equals(cell.getRowKey())) {
                    // User-defined columns such as "dim1_imp" use the part before "_" ("dim1") to
                    // find the scheme dimension mapped to that field.
                    String dimStr = cell.getColumnKey().split("_")[0];
                    Optional<Dimension> first = this.sctx.getDimensions().stream().filter(e -> e.getFieldmapped().equals(dimStr)).findFirst();
                    if (first.isPresent()) {
                        dimNum = first.get().getNumber();
                    }
                } else {
                    dimNum = DimEntityNumEnum.getNumberByEntieyNum(cell.getRowKey());
                }
                if (!StringUtils.isEmpty(dimNum)) {
                    String finalDimNum = dimNum;
                    // Numbers that are not found are dropped silently here. initAdjustModel later
                    // receives no id for them.
                    List<IDNumberTreeNode> idNumberTreeNodes = cell.getValue().stream().map(e ->
                                    MemberReader.findMemberByNumber(sctx.getModelNumber(), finalDimNum, e))
                            .filter(e -> IDNumberTreeNode.NotFoundTreeNode != e).collect(Collectors.toList());
                    idNumberTreeNodes.stream().forEach(e -> {
                        importPreDataModel.put(cell.getRowKey(), cell.getColumnKey(), e.getNumber(), e.getId(), e.getDimId());
                        // A found member is registered, but it is also recorded as an error if it
                        // is a non-leaf node, a shared member, or an AuditTrail member whose
                        // datasource is not "3".
                        if (!e.isLeaf()) {
                            importValidator.addErrorMsg(cell.getRowKey(), e.getId(), String.format(ResManager.loadKDString("%s值为非明细节点，不可用。", "AdjustCommonImportPlugin_17", "fi-bcm-formplugin", new Object[0]), e.getNumber()));
                        } else if (e.getStorageType() == StorageTypeEnum.SHARE) {
                            importValidator.addErrorMsg(cell.getRowKey(), e.getId(), String.format(ResManager.loadKDString("%s值是共享维度，不可用。", "AdjustCommonImportPlugin_18", "fi-bcm-formplugin", new Object[0]), e.getNumber()));
                        } else if ("AuditTrail".equals(finalDimNum) && !"3".equals(e.getProperty("datasource") + "")) {
                            importValidator.addErrorMsg(cell.getRowKey(), e.getId(), String.format(ResManager.loadKDString("%s数据来源不是分录调整，不可用。", "AdjustCommonImportPlugin_19", "fi-bcm-formplugin", new Object[0]), e.getNumber()));
                        }
                    });
                }
            }
        });
        // Failed adjustments are removed from the map only after all of them are checked, so their
        // results are still returned to the caller.
        initAdjustModel(importPreDataModel, importValidator, num2AdjustModels);
        importValidator.removeFailAdjust(num2AdjustModels);
        return importValidator.getFailBillResults();
    }

    /**
     * 初始化分录数据模型。并核对所有的基础资料和特征已选数据。
     */
    public void initAdjustModel(ImportPreDataModel importPreDataModel, AdjustImportValidator importValidator, Map<String, AdjustImpModel> num2AdjustModels) {
        // For each adjustment, start, head validation, member resolution, batch entry validation
        // and end run in that fixed order on the same validator. Every resolved member gets its id
        // and dimension object stored on its ImpBaseDataModel.
        Pair<Long, DynamicObject> id2Dim;
        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            importValidator.start(adjustModelEntry.getValue());
            importValidator.validatorSingleHead();
            for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
                ImpBaseDataModel value = impBaseModelEntry.getValue();
                id2Dim = null;
                boolean isOrg = value.getDataEntityNumber().equals("bcm_entitymembertree");
                if (isOrg) {
                    // Header orgs are resolved with no merge org, so any registered long number
                    // ending in "!" + number matches.
                    id2Dim = getOrgIdFromEntityNumber2Ids(null, value.getNumber(), importPreDataModel);
                } else {
                    id2Dim = importPreDataModel.get(value.getDataEntityNumber(), impBaseModelEntry.getKey(), value.getNumber());
                }
                // An unresolved number gets whatever ImportPreDataModel returns for a missing key,
                // and the validator is then left to flag it.
                value.setId(id2Dim.p1);
                value.put(DIMENSION, id2Dim.p2);
                if (isOrg) {
                    // Header orgs also carry their default currency and that currency's dimension
                    // when a default currency was found.
                    DynamicObject cyDy = importPreDataModel.getOrgCurrency(value.getNumber());
                    if (cyDy != null) {
                        value.put("org.currency", cyDy);
                        value.put("org.currency.dimension", importPreDataModel.get("bcm_currencymembertree", "bcm_currencymembertree", cyDy.getString(NUMBER)).p2);
                    }
                }
                importValidator.validatorBaseDataToHead(impBaseModelEntry.getKey(), value);
            }
            for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                    ImpBaseDataModel value = impBaseModelEntry.getValue();
                    id2Dim = null;
                    boolean isOrg = value.getDataEntityNumber().equals("bcm_entitymembertree");
                    if (isOrg) {
                        String olapOrg = null;
                        //校验
                        if(importValidator.isMerge()) {
                            olapOrg = (String) adjustDataImpModel.getSingleFields().get(OLAPORG);
                            value.put(OLAPORG, olapOrg);
                        }
                        if (olapOrg == null) {
                            olapOrg = adjustModelEntry.getValue().getMergeOrgNumber();
                        }
                        id2Dim = getOrgIdFromEntityNumber2Ids(olapOrg, value.getNumber(), importPreDataModel);
                    } else {
                        id2Dim = importPreDataModel.get(value.getDataEntityNumber(), impBaseModelEntry.getKey(), value.getNumber());
                    }
                    value.setId(id2Dim.p1);
                    value.put(DIMENSION, id2Dim.p2);
                    importValidator.validatorBaseDataToBody(adjustDataImpModel, impBaseModelEntry.getKey(), value);
                }
            }
            importValidator.validatorEntryDataBatch();
            importValidator.end();
        }
    }

    private Pair<Long, DynamicObject> getOrgIdFromEntityNumber2Ids( String mergeOrgNumber,String orgnumber, ImportPreDataModel importPreDataModel) {

        boolean containsOlapOrg = mergeOrgNumber != null && mergeOrgNumber.contains("_");
        String olapOrg = containsOlapOrg ? mergeOrgNumber : null;
        mergeOrgNumber = containsOlapOrg ? mergeOrgNumber.split("_")[0] : mergeOrgNumber;

        Map<String, Pair<Long, DynamicObject>> entityMap = importPreDataModel.rowNumberAndId("bcm_entitymembertree", "bcm_entitymembertree");
        for (Map.Entry<String, Pair<Long, DynamicObject>> entityMapEntry : entityMap.entrySet()) {
            // A long number with no "!" never matches, because the suffix check needs a separator.
            if (entityMapEntry.getKey().endsWith("!" + orgnumber)) {
                if (olapOrg == null) {
                    // Without an OLAP org, a match is accepted if the org is the merge org itself,
                    // if no merge org was given, or if the merge org is an inner segment. For
                    // merge "M" and org "C", "R!M!C" matches.
                    if (orgnumber.equals(mergeOrgNumber) || mergeOrgNumber == null
                            || entityMapEntry.getKey().contains("!" + mergeOrgNumber + "!")) {
                        return entityMapEntry.getValue();
                    }
                }else if(olapOrg.equals(AdjustCheckServiceHelper.getParentDirectChild(mergeOrgNumber,entityMapEntry.getKey()))){
                    return entityMapEntry.getValue();
                }
            }
        }
        return ImportPreDataModel.EMPTY_BASEDATA;
    }

    /**
     * Function:
     * 1、 整理数据结构 从ImportBillData中解析基础资料的number 字符串。
     * Condition:根据每一行赋value给AdjustImpModel。
     * 2、 dataIndex在Excel数据元数据中，只增不减。
     * 3、 basedatas存放的是表头基础资料的number
     * 4、 singeFields用来存放分录的扩展属性，即非表头字段，单值字段。
     */
    private Map<String, AdjustImpModel> dealRowDatas(List<ImportBillData> rowdatas) {
        // Turns each bill data row into an AdjustImpModel. Rows with the same number are merged,
        // and a HashMap holds the result, so the later stages do not follow Excel order.
        List<ImportBillData> newRowdatas = new ArrayList<>(16);
        // Null, or text that is empty once converted with toString.
        Predicate<Object> isEmpty = s -> s == null || StringUtils.isEmpty(s.toString());
        Map<String, AdjustImpModel> num2AdjustModels = new HashMap<>(16);
        int dataIndex = 0;
        for (ImportBillData billdata : rowdatas) {
            int index = 0;
            AdjustImpModel adjustImpModel = new AdjustImpModel();
            adjustImpModel.setData(billdata.getData());
            // dindex counts rows in input order and is the result index reported for the
            // adjustment.
            adjustImpModel.setDindex(dataIndex++);
            adjustImpModel.setStartIndex(billdata.getStartIndex());
            adjustImpModel.setEndIndex(billdata.getEndIndex());
            for (Map.Entry<String, Object> entry : billdata.getData().entrySet()) {
                if (entry.getValue() instanceof JSONObject) { // 表头字段或者基础资料类型
                    JSONObject baseData = ((JSONObject) entry.getValue());
                    // Base data with neither a number nor a shownumber is left out, so
                    // getImpBaseDataModel later treats that field as empty.
                    if (isEmpty.test(baseData.get(NUMBER)) && isEmpty.test(baseData.get(SHOW_NUMBER))) {
                        continue;
                    }
                    ImpBaseDataModel baseDataModel = new ImpBaseDataModel();
                    baseDataModel.setNumber(!isEmpty.test(baseData.get(NUMBER)) ? baseData.getString(NUMBER) : baseData.getString(SHOW_NUMBER));
                    baseDataModel.setDataEntityNumber(getEntity(entry.getKey()));
                    adjustImpModel.putBaseDatas(entry.getKey(), baseDataModel);
                    if ("entity".equalsIgnoreCase(entry.getKey())) { // 组织维度
                        // The merge org comes from the number key only, so it stays null when only
                        // shownumber was filled.
                        adjustImpModel.setMergeOrgNumber(baseData.getString(NUMBER));
                    }
                } else if ("entryentity".equals(entry.getKey())) {
                    for (Object entryData : ((JSONArray) entry.getValue())) { // 分录列表，根据行构造，
                                                                            // 并用AdjustDataImpModel表示
                        AdjustDataImpModel adjustDataImpModel = new AdjustDataImpModel();
                        newRowdatas.add(billdata);
                        adjustDataImpModel.setIndex(billdata.getStartIndex()+(index++));
                        for (Map.Entry<String, Object> dataObj : (((JSONObject) entryData).entrySet())) {
                            if (dataObj.getValue() instanceof JSONObject) {
                                JSONObject entryBaseData = ((JSONObject) dataObj.getValue());
                                // Line base data needs a number; unlike the header, there is no
                                // fallback to shownumber.
                                if (!isEmpty.test(entryBaseData.get(NUMBER))) {
                                    ImpBaseDataModel baseDataModel = new ImpBaseDataModel();
                                    baseDataModel.setNumber(entryBaseData.getString(NUMBER));
                                    baseDataModel.setDataEntityNumber(getEntity(dataObj.getKey()));
                                    adjustDataImpModel.putBaseDatas(dataObj.getKey(), baseDataModel);
                                }
                            } else {
                                if ("sumary_imp".equals(dataObj.getKey())) {
                                    if (dataObj.getValue() != null) {
                                        // A localized summary map is flattened to its trimmed
                                        // text, and a null summary becomes "".
                                        if (dataObj.getValue() instanceof Map) {
                                            adjustDataImpModel.putSingeFields("sumary_imp",
                                                    LocaleString.fromMap((Map) dataObj.getValue()).toString().trim());
                                        } else {
                                            adjustDataImpModel.putSingeFields("sumary_imp", dataObj.getValue());
                                        }
                                    } else {
                                        adjustDataImpModel.putSingeFields("sumary_imp", "");
                                    }
                                } else {
                                    adjustDataImpModel.putSingeFields(dataObj.getKey(), dataObj.getValue());
                                }
                            }
                        }
                        adjustImpModel.addAdjustDataImpModel(adjustDataImpModel);
                    }
                } else {
                    // Null header scalars are not stored, so getOrDefault later supplies their
                    // defaults.
                    if (entry.getValue() != null) {
                        if ("sumary_imp".equals(entry.getKey()) || "name".equals(entry.getKey())) {
                            if (entry.getValue() instanceof Map) {
                                adjustImpModel.putSingeFields(entry.getKey(), LocaleString.fromMap((Map) entry.getValue()).toString().trim());
                            } else {
                                adjustImpModel.putSingeFields(entry.getKey(), entry.getValue());
                            }
                        } else {
                            adjustImpModel.putSingeFields(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            // A repeated number adds its lines to the first model; the later row's header fields
            // are discarded. Rows with no number share the null key and merge the same way.
            if (num2AdjustModels.get(adjustImpModel.getNumber()) != null) {
                num2AdjustModels.get(adjustImpModel.getNumber()).addAdjustDataImpModel(adjustImpModel.getAdjustDataImpModels());
            } else {
                num2AdjustModels.put(adjustImpModel.getNumber(), adjustImpModel);
            }
        }
        return num2AdjustModels;
    }

    private String getEntity(String key) {
        // Maps a column key to the member entity that holds its numbers. Any other key, including
        // the model column, falls back to "bcm_model".
        switch (key) {
            case SCENARIO:
                return "bcm_scenemembertree";
            case YEAR:
                return "bcm_fymembertree";
            case PERIOD:
                return "bcm_periodmembertree";
            case AUDIT_TRAIL:
            case "audittrail_imp":
            case "audittrail_imp1":
                return "bcm_audittrialmembertree";
            case "process_imp1":
            case PROCESS_IMP:
                return "bcm_processmembertree";
            case "cvtbeforecurrency":
            case "currency_imp":
                return "bcm_currencymembertree";
            case ENTITY:
            case "belongorg":
            case "org_imp":
                return "bcm_entitymembertree";
            case "account_imp":
                return "bcm_accountmembertree";
            case "changetype_imp":
                return "bcm_changetypemembertree";
            case "mycompany_imp":
                return "bcm_mycompanymembertree";
            case "icorg_imp":
                return "bcm_icmembertree";
            case "dim1_imp":
            case "dim2_imp":
            case "dim3_imp":
            case "dim4_imp":
            case "dim5_imp":
            case "dim6_imp":
                return "bcm_userdefinedmembertree";
            case "multigaap_imp":
                return "bcm_rulemembertree";
            case TEMPLATE_CATALOG:
                return "bcm_templatecatalog";
            case "datasort_imp":
                return "bcm_datasortmembertree";
            default:
                return "bcm_model";
        }
    }

    /**
     * Adds the scenario, year and period ids to a result, which reduceStatus needs to build its
     * duplicate keys.
     */
    public static class AdjustBillResult extends BillResult {
        private Long scene;
        private Long year;
        private Long period;

        public Long getScene() {
            return scene;
        }

        public void setScene(Long scene) {
            this.scene = scene;
        }

        public Long getYear() {
            return year;
        }

        public void setYear(Long year) {
            this.year = year;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
        }
    }

    /**
     * One adjustment header with its lines. Its number is read from the inherited single fields
     * under "number", so it is null when the row had none.
     */
    public static class AdjustImpModel extends AbstractImpModel {
        private List<AdjustDataImpModel> adjustDataImpModels = new ArrayList<>(16);
        private Map<String, Object> data;

        /**
         * Copied from the ImportBillData row range of the first row with this number.
         */
        private int startIndex = 0;
        private int endIndex = 0;
        private int dindex = 0;
        private String mergeOrgNumber;

        public int getStartIndex() {
            return startIndex;
        }

        public void setAdjustDataImpModels(List<AdjustDataImpModel> adjustDataImpModels) {
            this.adjustDataImpModels = adjustDataImpModels;
        }

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public void addAdjustDataImpModel(AdjustDataImpModel a) {
            adjustDataImpModels.add(a);
        }

        public void addAdjustDataImpModel(List<AdjustDataImpModel> as) {
            adjustDataImpModels.addAll(as);
        }

        public List<AdjustDataImpModel> getAdjustDataImpModels() {
            return adjustDataImpModels;
        }

        public String getNumber() {
            return (String) singleFields.get(NUMBER);
        }

        public int getDindex() {
            return dindex;
        }

        public void setDindex(int dindex) {
            this.dindex = dindex;
        }
    }

    /**
     * One line of an adjustment. index is the Excel row number used in line error messages.
     */
    public static class AdjustDataImpModel extends AbstractImpModel {

        private int index = 0;

        public void setIndex(int i) {
            index = i;
        }

        public int getIndex() {
            return index;
        }

    }

}
