/*
 * Serves spreadsheet-client requests for report adjustment documents (bcm_rptadjust) and their
 * entry rows (bcm_rptadjustdata) in one model: listing and paging ids, loading details, saving,
 * deleting, changing status, and reading catalogs, business types and operation logs. Query
 * methods take ids and filters from the inherited param map and the model, scenario, year and
 * period getters, then map rows into AdjustOffsetModel, AdjustDataModel and DimMember objects.
 * Writes go through save, which checks each submitted adjustment, builds the header and entry
 * objects, replaces the old entries, runs AdjustSaveOperation when asked, and reloads the stored
 * document through sortAdjustDatas and getRptAdjustDtoByDynamicObj. Deletes and status changes are
 * started with asynexcute and return the id of the newest matching progress record, which
 * getAdjustLogInfo then reads from a cache.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustBussinessTypeModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustDataModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;

import org.jetbrains.annotations.NotNull;

public class ExcelAdjustOffsetAction extends AbstractExcelAction {
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Entry-source codes kept as strings because save passes them to a QFilter on entrysource when
     * reloading a non-linkage adjustment. getRptAdjustOffsetDetails builds its own Integer list
     * with the same values, because it compares them against getInt results.
     */
    public static final List<String> normalSourceType = new ArrayList<>(16);
    /**
     * 合并层级的业务类型
     */
    public static final List<BusinessTypeEnum> MergeBizTypes = new ArrayList<>(4);

    static {
        // Runs once at class load and fills both shared lists; nothing else in the class adds to
        // them.
        normalSourceType.add(String.valueOf(1));
        normalSourceType.add(String.valueOf(3));
        normalSourceType.add(String.valueOf(5));
        normalSourceType.add(String.valueOf(7));
        normalSourceType.add(String.valueOf(8));

        // save adds an extra common-dimension row marked bcm_mergenode for a new adjustment whose
        // business type is in this list, and later fills that row with the belong-org id.
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTSUBLEVEL);
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTLAYERLEVEL);
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL);
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL);
    }

    /**
     * Every public method reads its inputs from the param map passed here, through the base
     * class's param field and its model, scenario, year and period getters.
     */
    public ExcelAdjustOffsetAction(Map<String, Object> param) {
        super(param);
    }
    /**
     * 查询调整结果
     *
     * @return
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetList() {

        // Ids come from AdjustQueryServiceHelper for the current model, scenario, year and period
        // and the entityIds from the request, with no extra filter; the query below narrows them
        // by currency mode, status and catalog and orders them by number.
        List<Long> ids = AdjustQueryServiceHelper.queryAdjustIds(getModelId(), getScenarioId(),
                        getYearId(), getPeriodId(), new HashSet((List<Long>) param.get("entityIds")), null)
                .stream().collect(Collectors.toList());

        List<QFilter> qFilters = new ArrayList<>(5);
        // An empty id list gives an "in" filter with no values, so the query returns no rows and
        // the method returns an empty list.
        qFilters.add(new QFilter("id", "in", ids));
        // 自动过滤__多币种调账
        qFilters.add(new QFilter("multiplecurrency", "=", "0"));
        // The request must supply a status list; only headers whose status is in it are returned.
        qFilters.add(new QFilter("status", "in", (List<String>) param.get("status")));
        List<Long> classifications = (List<Long>) param.get("classifications");
        // An empty classification list means no catalog filter, so adjustments from every catalog
        // are kept.
        if (classifications.size() > 0) {
            qFilters.add(new QFilter("templatecatalog", "in", classifications.toArray()));
        }
        // Dotted paths such as belongorg.name come back as flat columns of the query row, which is
        // why the loop can read them with getString and getLong.
        String selectField = "id,number,name,status,bussnesstype,balancetype,journaltype,"
                + "entrysource,sourcetype,extendfrom,allshareorg,templatecatalog.name,templatecatalog.id,description,belongorg.name,belongorg.id";

        DynamicObjectCollection dySource =
                QueryServiceHelper.query("bcm_rptadjust", selectField, qFilters.toArray(new QFilter[0]), "number");
        List<AdjustOffsetModel> offsets = new ArrayList<>(16);
        // Each query row becomes one model with header fields only; no entry rows are loaded here,
        // so the entry list of each model stays unset.
        for (DynamicObject obj : dySource) {
            AdjustOffsetModel adjust = new AdjustOffsetModel();
            adjust.setId(obj.getLong("id"));
            adjust.setName(obj.getString("name"));
            adjust.setCode(obj.getString("number"));
            adjust.setStatus(obj.getInt("status"));
            adjust.setBussnessType(obj.getString("bussnesstype"));
            adjust.setBalanceCtrl(obj.getInt("balancetype"));
            adjust.setJournalType(obj.getInt("journaltype"));
            adjust.setEntrySource(obj.getInt("entrysource"));
            adjust.setSourceType(obj.getInt("sourcetype"));
            adjust.setSourceCode(obj.getString("extendfrom"));
            adjust.setBelongOrg(obj.getString("belongorg.name"));
            adjust.setBelongOrgId(obj.getLong("belongorg.id"));
            adjust.setClassificationName(obj.getString("templatecatalog.name"));
            adjust.setClassificationId(obj.getLong("templatecatalog.id"));
            adjust.setDescription(obj.getString("description"));
            offsets.add(adjust);
        }

        return offsets;
    }

    /**
     * Maps headers the same way as getRptAdjustOffsetList, but takes the exact ids from pkIds and
     * applies no status, currency or catalog filter, so the caller decides which page of ids to
     * show.
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetListPage() {
        List<Long> ids = (List<Long>) param.get("pkIds");

        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "in", ids));
        // Field list matches getRptAdjustOffsetList so both methods fill the same model fields.
        String selectField = "id,number,name,status,bussnesstype,balancetype,journaltype,"
                + "entrysource,sourcetype,extendfrom,allshareorg,templatecatalog.name,templatecatalog.id,description,belongorg.name,belongorg.id";

        DynamicObjectCollection dySource =
                QueryServiceHelper.query("bcm_rptadjust", selectField, qFilters.toArray(new QFilter[0]), "number");
        List<AdjustOffsetModel> offsets = new ArrayList<>(16);
        for (DynamicObject obj : dySource) {
            AdjustOffsetModel adjust = new AdjustOffsetModel();
            adjust.setId(obj.getLong("id"));
            adjust.setName(obj.getString("name"));
            adjust.setCode(obj.getString("number"));
            adjust.setStatus(obj.getInt("status"));
            adjust.setBussnessType(obj.getString("bussnesstype"));
            adjust.setBalanceCtrl(obj.getInt("balancetype"));
            adjust.setJournalType(obj.getInt("journaltype"));
            adjust.setEntrySource(obj.getInt("entrysource"));
            adjust.setSourceType(obj.getInt("sourcetype"));
            adjust.setSourceCode(obj.getString("extendfrom"));
            adjust.setBelongOrg(obj.getString("belongorg.name"));
            adjust.setBelongOrgId(obj.getLong("belongorg.id"));
            adjust.setClassificationName(obj.getString("templatecatalog.name"));
            adjust.setClassificationId(obj.getLong("templatecatalog.id"));
            adjust.setDescription(obj.getString("description"));
            offsets.add(adjust);
        }

        return offsets;
    }

    /**
     * Returns only ids, ordered by creation time newest first, so a caller can page through them
     * and then load one page with getRptAdjustOffsetListPage.
     */
    public List<Long> getOffsetListIds() {
        return getOffsetPkIdsByFilter();
    }

    /**
     * Builds the same currency, status and catalog filters as getRptAdjustOffsetList, but
     * addresses the header fields through the adjust. prefix and passes them to the helper
     * overload that also takes an order, here adjust.createtime descending.
     */
    private List<Long> getOffsetPkIdsByFilter() {
        List<QFilter> qFilters = new ArrayList<>(4);
        // 自动过滤__多币种调账
        qFilters.add(new QFilter("adjust.multiplecurrency", "=", "0"));
        qFilters.add(new QFilter("adjust.status", "in", (List<String>) param.get("status")));
        // An empty classification list again means every catalog; only a non-empty list adds the
        // catalog filter.
        List<Long> classifications = (List<Long>) param.get("classifications");
        if (classifications.size() > 0) {
            qFilters.add(new QFilter("adjust.templatecatalog", "in", classifications.toArray()));
        }

        return AdjustQueryServiceHelper.queryAdjustIds(getModelId(), getScenarioId(),
                        getYearId(), getPeriodId(), new HashSet((List<Long>) param.get("entityIds")), qFilters, "adjust.createtime desc", true)
                .stream().collect(Collectors.toList());
    }

    /**
     * 查询调整模板分组
     *
     * @return
     */
    public List<TemplateCatalog> getRptAdjustCatalog() {
        // Returns the model's adjustment catalogs together with root catalogs, in sequence order,
        // with catalogs the user is denied removed unless the user has root permission on the
        // model.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        // The or binds only to the catalog-type filter, so the condition reads: model matches AND
        // (catalog type is the adjustment type OR parent id is 0).
        qfBuilder.add(new QFilter("catalogtype", "=", String.valueOf(TemplateCatalogTypeEnum.ADJCATALOG.getType())).or("parent.id", "=", 0));
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        // parent.id is aliased as parent_id so the loop below can read it as a plain column.
        DynamicObjectCollection catalogori = QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,parent.id parent_id,longnumber,sequence", qfBuilder.toArray(), "sequence ASC");
        DynamicObjectCollection catalogs = new DynamicObjectCollection();
        if (!adminUserBol) {
            // Only ids listed under the NO permission index are dropped; catalogs that have no
            // entry in the permission map stay visible.
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
            List<Long> noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            // 过滤掉无权限的模板分类
            for (DynamicObject obj : catalogori) {
                if (!noPerms.contains(obj.getLong("id"))) {
                    catalogs.add(obj);
                }
            }
        } else {
            // A user with root permission on the model gets every catalog the query returned, with
            // no permission lookup.
            catalogs.addAll(catalogori);
        }
        // Catalogs keep the sequence order of the query, and each carries its parent id so the
        // client can rebuild the tree.
        List<TemplateCatalog> result = new ArrayList<>(catalogs.size());
        for (DynamicObject catalog : catalogs) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent_id"));
            result.add(currentCatalog);
        }
        return result;
    }

    /**
     * 删除调整结果
     *
     * @return
     */
    public ExcelApiOutput deleteRptAdjustOffsets() {
        // The ids to clear come from delIds; they are cleared within the current model, scenario,
        // year and period.
        List<Long> delRows = (List<Long>) param.get("delIds");

        // 异步执行
        AdjustClearOperation clearOper = new AdjustClearOperation(getModelId(), getScenarioId(), getYearId(), getPeriodId(), delRows);
        // asynexcute returns before the clear is done, so the result carries a trace id for
        // polling, not the outcome of the delete.
        clearOper.asynexcute();

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("userid", "=", RequestContext.get().getCurrUserId()));
        qfBuilder.add(new QFilter("operationtype", "=", String.valueOf(AdjustOperTypeEnum.DELETEOPERATION.getValue())));
        // The newest delete progress record of the current user in this model, by begin time, is
        // taken as the trace id; when none exists the id stays 0.
        DynamicObjectCollection dyobjs = QueryServiceHelper.query("bcm_adjustprogressentity", "id", qfBuilder.toArray(), "begintime desc");
        Long traceId = 0L;
        if (dyobjs.size() > 0) {
            traceId = dyobjs.get(0).getLong("id");
        }

        ExcelApiOutput result = new ExcelApiOutput(true);
        result.setData(traceId);
        return result;
    }

    /**
     * 查询调账操作日志
     *
     * @return
     */
    public ExcelApiOutput getAdjustLogInfo() {
        // Looks the record up only in AdjustOperationThreadHelper's cache; an id that is not
        // cached yields a failed output with no data.
        Long traceId = LongUtil.toLong(param.get("traceId"));

        DynamicObject record = AdjustOperationThreadHelper.getAdjLogFromCache(traceId);
        if (null == record) {
            return new ExcelApiOutput(false);
        }
        AdjustLogModel logModel = new AdjustLogModel();
        logModel.setId(record.getLong("id"));
        // model and userid are references on the cached record, so their name and number are read
        // from the referenced objects.
        logModel.setModelName(record.getDynamicObject("model").getString("name"));
        logModel.setModelNumber(record.getDynamicObject("model").getString("shownumber"));
        logModel.setOperateUser(record.getDynamicObject("userid").getString("name"));
        logModel.setAdjustOperationStatus(record.getInt("status"));
        logModel.setOperationType(record.getInt("operationtype"));
        logModel.setScenario(dyObjToMemberDto(record.getDynamicObject("scenario")));
        logModel.setYear(dyObjToMemberDto(record.getDynamicObject("year")));
        logModel.setPeriod(dyObjToMemberDto(record.getDynamicObject("period")));
        logModel.setStartTime(record.getDate("begintime"));
        logModel.setEndTime(record.getDate("endtime"));
        // failedlog is passed through handErrorlog so the client gets the message without the
        // warning prefix, the exception class name and the error marker.
        logModel.setErrorLog(handErrorlog(record.getString("failedlog")));
        logModel.setCount(record.getInt("count"));
        logModel.setSuccessCount(record.getInt("successcount"));
        logModel.setErrorCount(record.getInt("errorcount"));

        ExcelApiOutput output = new ExcelApiOutput(true);
        output.setData(logModel);

        return output;
    }

    /**
     * 查询调账操作日志
     * @return
     */
    public List<AdjustLogModel> getAdjustLogList() {
        // Returns the newest progress records of the model, 20 unless the request gives count;
        // count is cast straight to int, so it must arrive as an integer.
        int rowLimit = 20;
        Long modelId = getModelId();
        if (param.containsKey("count")) {
            rowLimit = (int) param.get("count");
        }
        // The model is loaded once; its name, shownumber and number are reused for every row and
        // for the member lookups below.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));

        String selectField = "id,operationtype,userid.name,status,scenario,year,period,begintime,endtime,failedlog,successcount,errorcount,count";

        // The row limit is passed to the query, so at most rowLimit records come back, newest
        // begin time first.
        DynamicObjectCollection logdyobjs =
                QueryServiceHelper.query("bcm_adjustprogressentity", selectField, qfBuilder.toArray(), "begintime desc", rowLimit);

        List<AdjustLogModel> result = new ArrayList<>(rowLimit);
        for (DynamicObject dyobj : logdyobjs) {
            AdjustLogModel logModel = new AdjustLogModel();
            logModel.setId(dyobj.getLong("id"));
            logModel.setModelName(model.getString("name"));
            logModel.setModelNumber(model.getString("shownumber"));
            logModel.setOperateUser(dyobj.getString("userid.name"));
            logModel.setAdjustOperationStatus(dyobj.getInt("status"));
            logModel.setOperationType(dyobj.getInt("operationtype"));
            // The third argument selects the member tree in getMemberDTO: 1 for scenario, 2 for
            // year, 3 for period; a member that cannot be found comes back as null.
            logModel.setScenario(getMemberDTO(dyobj.getLong("scenario"), model.getString("number"), 1));
            logModel.setYear(getMemberDTO(dyobj.getLong("year"), model.getString("number"), 2));
            logModel.setPeriod(getMemberDTO(dyobj.getLong("period"), model.getString("number"), 3));

            logModel.setStartTime(dyobj.getDate("begintime"));
            logModel.setEndTime(dyobj.getDate("endtime"));
            logModel.setErrorLog(handErrorlog(dyobj.getString("failedlog")));
            logModel.setCount(dyobj.getInt("count"));
            logModel.setSuccessCount(dyobj.getInt("successcount"));
            logModel.setErrorCount(dyobj.getInt("errorcount"));
            result.add(logModel);
        }
        return result;
    }

    /**
     * 将动态对象dto
     *
     * @param obj
     * @return
     */
    private DimMember dyObjToMemberDto(DynamicObject obj) {
        // A null reference gives null, so a record with no scenario, year or period yields a log
        // model with that field empty.
        if (null == obj) return null;
        DimMember dimMember = new DimMember();
        dimMember.setNumber(obj.getString("number"));
        dimMember.setName(obj.getString("name"));
        dimMember.setId(obj.getLong("id"));
        return dimMember;
    }

    /**
     * Resolves a member id through MemberReader in the tree chosen by type (1 scenario, 2 fiscal
     * year, 3 period); any other type, or an id not found, returns null. The id is copied from the
     * argument, not from the node.
     */
    private DimMember getMemberDTO(long id, String modelNumber, int type) {
        IDNumberTreeNode member = null;
        if (type == 1) {
            member = MemberReader.findScenaMemberById(modelNumber, id);
        } else if (type == 2) {
            member = MemberReader.findFyMemberById(modelNumber, id);
        } else if (type == 3) {
            member = MemberReader.findPeriodMemberById(modelNumber, id);
        }
        if (null == member) return null;
        DimMember dimMember = new DimMember();
        dimMember.setNumber(member.getNumber());
        dimMember.setName(member.getName());
        dimMember.setId(id);
        return dimMember;
    }

    /**
     * 将动态对象dto
     *
     * @param obj
     * @return
     */
    private DimMember dyObjToMemberDto(DynamicObject obj, Long dimensionId) {
        // Same mapping as the one-argument overload, plus the dimension id; dimensionId is null
        // when the dimension number was not in the map it came from.
        if (null == obj) return null;
        DimMember dimMember = new DimMember();
        dimMember.setNumber(obj.getString("number"));
        dimMember.setName(obj.getString("name"));
        dimMember.setId(obj.getLong("id"));
        dimMember.setDimensionId(dimensionId);
        return dimMember;
    }

    private String handErrorlog(String curLogStr) {
        String warning = String.format("<%s>", ErrorLevel.Warning.name());
        // The warning prefix is removed only when the text starts with it; the same text later in
        // the string is left alone.
        if (StringUtils.isNotEmpty(curLogStr) && curLogStr.startsWith(warning)) {
            curLogStr = curLogStr.substring(warning.length());
        }
        if (StringUtils.isNotEmpty(curLogStr)) {
            // replaceAll takes a regex, so the dots are escaped to match the literal class name at
            // any position.
            curLogStr = curLogStr.replaceAll("kd\\.bos\\.exception\\.KDException", "");
        }
        if (StringUtils.isNotEmpty(curLogStr) && curLogStr.contains("/**ERROR**/")) {
            curLogStr = curLogStr.replace("/**ERROR**/", "");
        }
        return curLogStr;
    }

    /**
     * Loads full header objects for pkIds, so their commembentry and spreadmembentry collections
     * are available, then loads every entry row of those headers and of their linkage sources in
     * one query ordered by showseq, and builds one detailed model per header.
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetDetails() {
        List<Long> pkIds = (List<Long>) param.get("pkIds");
        boolean isLinkage = (boolean) param.get("isLinkage");

        DynamicObject[] dySource =
                BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<QFilter> qFilters = new ArrayList<>(5);
        // Headers without a linkage source hold 0 here; dropping those keeps the filter from
        // matching entry rows with adjust id 0.
        List<Long> linkIds =
                Arrays.stream(dySource).map(x -> x.getLong("linkagelinksource")).filter(x -> x != 0).collect(Collectors.toList());
        // One query covers both the headers' own rows and their linkage-source rows; the
        // per-header filter below splits them again.
        qFilters.add(new QFilter("adjust", "in", pkIds).or(new QFilter("adjust", "in", linkIds)));

        String selectFields = "adjust,id,dseq,showseq,groupnum,description,entrysource,merge,entity,account,year,period,scenario,process,"
                + "currency,audittrail,changetype,internalcompany,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,isdefaultcurrency,mycompany";

        DynamicObject[] dataEntrySource =
                BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields, qFilters.toArray(new QFilter[0]), "showseq");

        // Maps each custom dimension number to the entry field that holds its member;
        // getRptAdjustDtoByDynamicObj reads the row field by the value and the dimension id by the
        // key.
        Map<String, String> customDimMap = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), false);
        Map<String, Long> dimNumberToIdMap = getDimensionNumberIdMap();
        // A local Integer list, because the filter below compares it with getInt results, which
        // would never equal the strings in the static list.
        List<Integer> normalSourceType = new ArrayList<>(16);
        normalSourceType.add(1);
        normalSourceType.add(3);
        normalSourceType.add(5);
        normalSourceType.add(7);
        normalSourceType.add(8);
        List<AdjustOffsetModel> offsets = new ArrayList<>(16);
        for (DynamicObject obj : dySource) {
            // Scans all loaded rows for each header, so the cost grows with headers times rows.
            List<DynamicObject> adjustDatas = Arrays.stream(dataEntrySource).filter(x -> {
                // Linkage requests, and headers whose own entrysource is a source or share
                // linkage, keep the header's rows and its linkage source's rows whatever their
                // entry source; otherwise only the header's own rows with an entry source in the
                // list are kept.
                if (isLinkage || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(obj.getString("entrysource"))
                        || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(obj.getString("entrysource"))) {
                    return x.getLong("adjust.id") == obj.getLong("id")
                            || x.getLong("adjust.id") == obj.getLong("linkagelinksource");
                } else {
                    return x.getLong("adjust.id") == obj.getLong("id") && normalSourceType.contains(x.getInt("entrysource"));
                }
            }).collect(Collectors.toList());
            // Rows are sorted before mapping, so the entry order in the model follows showseq and
            // then dseq.
            List<DynamicObject> adjustDatasSorted = sortAdjustDatas(adjustDatas);
            offsets.add(getRptAdjustDtoByDynamicObj(obj, adjustDatasSorted, customDimMap, dimNumberToIdMap));
        }
        return offsets;
    }

    /**
     * Gives each LINK row the showseq of its anchor row, then sorts all rows by showseq and then
     * dseq. Example: in group G1, a LINK row with dseq "01-2" takes showseq 4 from the row with
     * dseq "01"; both sort at 4, and "01" comes first because it is shorter.
     */
    private List<DynamicObject> sortAdjustDatas(List<DynamicObject> adjustDatas) {
        adjustDatas.forEach(x -> {
            if (ElimRptAdjSourceTypeEnum.LINK.getValue() == x.getInt("entrysource")) {
                // The anchor is the first '-' segment of the LINK row's dseq, looked up in the
                // same group; without a match showseq is left as loaded.
                Optional<String> op = Arrays.stream(StringUtils.split(x.getString("dseq"), false, '-')).findFirst();
                if (op.isPresent()) {
                    Optional<DynamicObject> opData =
                            adjustDatas.stream().filter(k -> k.getString("groupnum").equals(x.getString("groupnum")) && k.getString("dseq").equals(op.get())).findFirst();
                    if (opData.isPresent()) {
                        // Changes showseq on the passed objects in memory only; nothing here
                        // writes it back to storage.
                        x.set("showseq", opData.get().getInt("showseq"));
                    }
                }
            }
        });

        Comparator<DynamicObject> showSeqComp = Comparator.comparing(x -> x.getInt("showseq"));
        // Ties on showseq are broken by dseq, with null last. Same length and same segment count:
        // compare the last segments as integers, so "01-3" follows "01-1", and those segments must
        // parse as integers. Same length, different counts: fewer segments first, so "0012"
        // precedes "01-2". Otherwise shorter first, so "02" precedes "01-1".
        Comparator<DynamicObject> seqComp = showSeqComp.thenComparing((x, y) -> {
            // 分录序列相同的情况下，按分录序列排序序列
            String xdesq = x.getString("dseq");
            String ydesq = y.getString("dseq");
            if (null == xdesq && null == ydesq) return 0;
            //把null 排后
            if (null == xdesq) return 1;
            if (null == ydesq) return -1;

            if (xdesq.length() == ydesq.length()) {
                String[] xdesqArr = xdesq.split("-");
                String[] ydesqArr = ydesq.split("-");
                if (xdesqArr.length == ydesqArr.length && xdesqArr.length != 0) {
                    return Integer.parseInt(xdesqArr[xdesqArr.length - 1]) - Integer.parseInt(ydesqArr[ydesqArr.length - 1]);
                } else {
                    return xdesqArr.length - ydesqArr.length;
                }
            }
            return xdesq.length() - ydesq.length();
        });
        // Returns a new sorted list; the list that was passed in keeps its order.
        return adjustDatas.stream().sorted(seqComp).collect(Collectors.toList());
    }

    /**
     * Builds the full model from a header object loaded as a complete entity, which must carry its
     * commembentry and spreadmembentry collections, and from rows already filtered and sorted by
     * the caller.
     */
    private AdjustOffsetModel getRptAdjustDtoByDynamicObj(DynamicObject obj, List<DynamicObject> adjustDatas,
                                                          Map<String, String> customDimMap, Map<String, Long> dimNumberToIdMap) {
        AdjustOffsetModel adjust = new AdjustOffsetModel();
        adjust.setId(obj.getLong("id"));
        adjust.setName(obj.getString("name"));
        adjust.setCode(obj.getString("number"));
        adjust.setStatus(obj.getInt("status"));
        adjust.setBussnessType(obj.getString("bussnesstype"));
        adjust.setBalanceCtrl(obj.getInt("balancetype"));
        adjust.setJournalType(obj.getInt("journaltype"));
        adjust.setLinkCreateType(obj.getInt("linkcreatetype"));
        adjust.setEntrySource(obj.getInt("entrysource"));
        adjust.setSourceType(obj.getInt("sourcetype"));
        adjust.setSourceCode(obj.getString("extendfrom"));
        // When belongorg is empty, the belong-org name and id are left unset on the model.
        if (null != obj.getDynamicObject("belongorg")) {
            adjust.setBelongOrg(obj.getDynamicObject("belongorg").getString("name"));
            adjust.setBelongOrgId(obj.getDynamicObject("belongorg").getLong("id"));
        }
        adjust.setClassificationName(obj.getString("templatecatalog.name"));
        adjust.setClassificationId(obj.getLong("templatecatalog.id"));
        adjust.setDescription(obj.getString("description"));
        //公共维度
        DynamicObjectCollection comDimDys = obj.getDynamicObjectCollection("commembentry");
        // Rows marked bcm_mergenode are skipped, so the merge row that save adds for merge-level
        // types never shows up as a common dimension. Other rows are keyed by dimension number and
        // resolved through MemberReader using the dimension's memberform as the tree number.
        Map<String, DimMember> comDims = comDimDys.stream().filter(x -> !x.getString("comentitysign").equals("bcm_mergenode"))
                .collect(Collectors.toMap(x -> x.getDynamicObject("comdimension").getString("number"), x -> {
                    Long memberId = x.getLong("commembid");
                    DynamicObject comDimension = x.getDynamicObject("comdimension");
                    if (null == comDimension) {
                        return null;
                    }
                    String entryTreeNumber = comDimension.getString("memberform");
                    IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), entryTreeNumber, memberId);
                    DimMember member = new DimMember();
                    member.setId(memberId);
                    member.setNumber(memberNode.getNumber());
                    member.setName(memberNode.getName());
                    member.setDimensionId(memberNode.getDimId());
                    return member;
                }));
        adjust.setCommonDims(comDims);
        //分录维度:
        DynamicObjectCollection speradDimDys = obj.getDynamicObjectCollection("spreadmembentry");
        // Spread dimensions are returned as dimension numbers only, in the order of the header's
        // collection.
        List<String> speradDims =
                speradDimDys.stream().map(x -> x.getDynamicObject("spreaddimension").getString("number")).collect(Collectors.toList());
        adjust.setSpreadDims(speradDims);

        List<AdjustDataModel> datas = new ArrayList<>(16);
        for (DynamicObject data : adjustDatas) {
            // Only rows flagged as default currency become entries; rows in other currencies are
            // left out of the model.
            if (!data.getBoolean("isdefaultcurrency")) continue;
            AdjustDataModel dataModel = new AdjustDataModel();
            dataModel.setId(data.getLong("id"));
            dataModel.setAdjustId(data.getLong("adjust.id"));
            dataModel.setSeq(data.getString("dseq"));
            dataModel.setGroup(data.getString("groupnum"));
            dataModel.setDescription(data.getString("description"));
            dataModel.setEntrySource(data.getInt("entrysource"));
            if (null != data.getDynamicObject("merge")) {
                // Merge and entity members both get the entity dimension's id, since both hold
                // entity members.
                dataModel.setMergeEntity(dyObjToMemberDto(data.getDynamicObject("merge"), dimNumberToIdMap.get(DimTypesEnum.ENTITY.getNumber())));
            }
            if (null != data.getDynamicObject("entity")) {
                DimMember curEntity = dyObjToMemberDto(data.getDynamicObject("entity"), dimNumberToIdMap.get(DimTypesEnum.ENTITY.getNumber()));
                // The entity member also carries its parent id and consolidation scheme id, read
                // from the entity reference of the row.
                curEntity.setParentId(data.getDynamicObject("entity").getDynamicObject("parent").getLong("id"));
                curEntity.setSchemeId(data.getDynamicObject("entity").getLong("cslscheme_id"));
                dataModel.setEntity(curEntity);
            }
            dataModel.setAccount(dyObjToMemberDto(data.getDynamicObject("account"), dimNumberToIdMap.get(DimTypesEnum.ACCOUNT.getNumber())));
            dataModel.setYear(dyObjToMemberDto(data.getDynamicObject("year"), dimNumberToIdMap.get(DimTypesEnum.YEAR.getNumber())));
            dataModel.setPeriod(dyObjToMemberDto(data.getDynamicObject("period"), dimNumberToIdMap.get(DimTypesEnum.PERIOD.getNumber())));
            dataModel.setScenario(dyObjToMemberDto(data.getDynamicObject("scenario"), dimNumberToIdMap.get(DimTypesEnum.SCENARIO.getNumber())));
            dataModel.setProcess(dyObjToMemberDto(data.getDynamicObject("process"), dimNumberToIdMap.get(DimTypesEnum.PROCESS.getNumber())));
            dataModel.setCurrency(dyObjToMemberDto(data.getDynamicObject("currency"), dimNumberToIdMap.get(DimTypesEnum.CURRENCY.getNumber())));
            dataModel.setAudittrail(dyObjToMemberDto(data.getDynamicObject("audittrail"), dimNumberToIdMap.get(DimTypesEnum.AUDITTRIAL.getNumber())));
            dataModel.setMycompany(dyObjToMemberDto(data.getDynamicObject("mycompany"), dimNumberToIdMap.get(DimTypesEnum.MYCOMPANY.getNumber())));
            dataModel.setChangetype(dyObjToMemberDto(data.getDynamicObject("changetype"), dimNumberToIdMap.get(DimTypesEnum.CHANGETYPE.getNumber())));
            dataModel.setInternalcompany(
                    dyObjToMemberDto(data.getDynamicObject("internalcompany"), dimNumberToIdMap.get(DimTypesEnum.INTERCOMPANY.getNumber())));
            dataModel.setMultigaap(dyObjToMemberDto(data.getDynamicObject("multigaap"), dimNumberToIdMap.get(DimTypesEnum.MULTIGAAP.getNumber())));
            dataModel.setDatasort(dyObjToMemberDto(data.getDynamicObject("datasort"), dimNumberToIdMap.get(DimTypesEnum.DATASORT.getNumber())));

            // Every custom dimension of the model gets a key, with a null value when the row has
            // no member in that field.
            Map<String, DimMember> customDim = new HashMap<>(16);
            for (Map.Entry<String, String> kv : customDimMap.entrySet()) {
                customDim.put(kv.getKey(), dyObjToMemberDto(data.getDynamicObject(kv.getValue()), dimNumberToIdMap.get(kv.getKey())));
            }
            dataModel.setCustomDims(customDim);

            dataModel.setDebit(data.getBigDecimal("debit"));
            dataModel.setCredit(data.getBigDecimal("credit"));
            datas.add(dataModel);
        }

        adjust.setEntrys(datas);
        return adjust;
    }

    /**
     * 创建调整数据
     *
     * @return
     */
    public List<ExcelApiOutput> upsertRptAdjustOffset() {
        // Accepts new and changed adjustments from the client; the result list holds one output
        // per adjustment, taken from the values of save's hash map, so it is in hash-map order.
        Long modelId = getModelId();
        boolean isLinkage = (boolean) param.get("isLinkage");

        // Converting the raw map value to JSON and back yields typed objects; a missing
        // dataSaveParam becomes the text "null", parses to null, and is replaced by a default
        // instance.
        AdjustDataSaveParam dataSaveParam = JSON.parseObject(JSON.toJSONString(param.get("dataSaveParam")), new TypeReference<AdjustDataSaveParam>() {
        });
        if (null == dataSaveParam) {
            dataSaveParam = new AdjustDataSaveParam();
        }

        List<AdjustOffsetModel> adjusts =
                JSON.parseObject(JSON.toJSONString(param.get("adjustOffsets")), new TypeReference<List<AdjustOffsetModel>>() {
                });

        return save(modelId, isLinkage, dataSaveParam, adjusts).values().stream().collect(Collectors.toList());
    }

    /**
     * Formula-driven save: existing adjustments with the same codes are cleared first and the
     * submitted ones are then saved as new, with linkage off and a default save parameter. modelId
     * is cast from the request to long, so it must arrive as a long value.
     */
    public Map<String, ExcelApiOutput> upsertRptAdjustOffsetFormula() {
        long modelId = (long) param.get("modelId");
        List<AdjustOffsetModel> adjusts =
                JSON.parseObject(JSON.toJSONString(param.get("adjustOffsets")), new TypeReference<List<AdjustOffsetModel>>() {
                });
        Map<String, ExcelApiOutput> result = new HashMap<>(adjusts.size());

        // 公式场景下，清空已有同编码的调整数据；状态为3、4、5的调整不清空，按传入的调整返回错误
        List<String> numbers = adjusts.stream().map(x -> x.getCode()).collect(Collectors.toList());
        QFilter qf = new QFilter("number", "in", numbers).and(new QFilter("model", "=", modelId));
        DynamicObjectCollection adjustsExist = QueryServiceHelper.query("bcm_rptadjust", "id,status,number,scenario_id,year_id,period_id", new QFilter[]{qf});
        Map<Long, String> idToNumberMap = adjustsExist.stream().collect(Collectors.toMap(x -> x.getLong("id"), k -> k.getString("number")));

        Map<String, List<Long>> deleteAdjusts = new HashMap<>(16);
        for (DynamicObject obj : adjustsExist) {

            if ("3".equals(obj.getString("status")) || "4".equals(obj.getString("status")) || "5".equals(obj.getString("status"))) {
                // Every submitted adjustment with the blocked code gets a failure output under its
                // query key and is removed from adjusts, so save never sees it; removing while
                // looping over the separate filtered list is allowed.
                List<AdjustOffsetModel> findAdjust = adjusts.stream().filter(x -> obj.getString("number").equals(x.getCode())).collect(Collectors.toList());
                for (AdjustOffsetModel model : findAdjust) {
                    ExcelApiOutput entryResult = new ExcelApiOutput();
                    entryResult.setSuccess(false);
                    entryResult.setMessage(ResManager.loadKDString("非暂存或保存状态", "ExcelSerivce_13", "fi-bcm-formplugin", new Object[0]));
                    result.put(model.getQueryKey(), entryResult);
                    adjusts.remove(model);
                }
                continue;
            }

            // Deletions are grouped by scenario, year and period ids, joined by "|", for example
            // "11|22|33", because each AdjustClearOperation works on one such combination.
            String key = obj.getString("scenario_id") + "|" + obj.getString("year_id") + "|" + obj.getString("period_id");
            if (deleteAdjusts.containsKey(key)) {
                deleteAdjusts.get(key).add(obj.getLong("id"));
            } else {
                List<Long> delIds = new ArrayList<>(16);
                delIds.add(obj.getLong("id"));
                deleteAdjusts.put(key, delIds);
            }
        }

        for (Map.Entry<String, List<Long>> entry : deleteAdjusts.entrySet()) {
            String[] dimIds = entry.getKey().split("\\|");
            long scenarioId = LongUtil.toLong(dimIds[0]);
            long yearId = LongUtil.toLong(dimIds[1]);
            long periodId = LongUtil.toLong(dimIds[2]);

            // Unlike deleteRptAdjustOffsets, which calls asynexcute, this calls excute, and it
            // does so before save, whose number-exists check would otherwise find the old
            // documents that carry the same codes.
            AdjustClearOperation clearOper = new AdjustClearOperation(getModelId(), scenarioId, yearId, periodId, entry.getValue());
            clearOper.excute();
        }

        // Failures recorded above stay in result; putAll adds the save outputs, keyed by query
        // key, next to them.
        Map<String, ExcelApiOutput> resultSave = save(modelId, false, new AdjustDataSaveParam(), adjusts);
        result.putAll(resultSave);
        return result;

    }

    /**
     * Checks, builds and stores each adjustment on its own and returns its output under its query
     * key. One adjustment failing never stops the others, because each runs in its own try block.
     */
    @NotNull
    private Map<String, ExcelApiOutput> save(Long modelId, boolean isLinkage, AdjustDataSaveParam dataSaveParam,
                                             List<AdjustOffsetModel> adjust) {
        // The request context supplies the user id written as creator or modifier.
        RequestContext ctx = RequestContext.get();

        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> customDimMap = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId, false);
        Map<String, Long> dimNumberToIdMap = getDimensionNumberIdMap();
        Map<String, ExcelApiOutput> result = new HashMap<>(adjust.size());

        // An id that is null or 0 marks a new adjustment; only non-zero ids are loaded, and
        // sourceMap decides below between updating and creating.
        List<Long> pkIds = adjust.stream().filter(x -> x.getId() != null && x.getId() != 0).map(x -> x.getId()).collect(Collectors.toList());
        DynamicObject[] dySource =
                BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        Map<Long, DynamicObject> sourceMap = Arrays.stream(dySource).collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        // All field names of the entry entity are joined into one select list for reloading the
        // stored rows at the end.
        String dataFieldSelect = String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());

        // 所有的维度信息
        Map<String, Map<String, Object>> allDim = getAllDimInfo();

        // Each iteration fills a fresh output and error list; each continue below has already put
        // that output into result.
        for (AdjustOffsetModel adjustOffset : adjust) {

            // The query key identifies this adjustment in the result map; a blank one is replaced
            // by a random UUID so every output still gets a key.
            if (StringUtils.isEmpty(adjustOffset.getQueryKey())) {
                adjustOffset.setQueryKey(UUID.randomUUID().toString());
            }
            List<String> errors = new ArrayList<>(16);
            ExcelApiOutput output = new ExcelApiOutput();
            try {


                //数据校验： 分录不能为空
                if (adjustOffset.getEntrys().size() == 0) {
                    // The first three checks each end processing with a single message; the checks
                    // after them collect their messages into errors and report them together.
                    String error = ResManager.loadKDString("分录不能为空", "ExcelSerivce_5", "fi-bcm-formplugin", new Object[0]);
                    output.setSuccess(false);
                    output.setMessage(error);
                    result.put(adjustOffset.getQueryKey(), output);
                    continue;
                }

                // 数据校验：至少填报一家组织

                Optional<AdjustDataModel> containEntityOpt = adjustOffset.getEntrys().stream().filter(x -> null != x.getEntity()).findAny();
                // At least one entry must name an entity, otherwise the adjustment is rejected.
                if (!containEntityOpt.isPresent()) {
                    String error =
                            ResManager.loadKDString("请至少输入一家组织。", "AdjustCheckCommonSpreadValidator_1", "fi-bcm-formplugin", new Object[0]);
                    output.setSuccess(false);
                    output.setMessage(error);
                    result.put(adjustOffset.getQueryKey(), output);
                    continue;
                }

                // Only temp-save or save may be requested; the status number is turned into a
                // string to compare it with the enum's status text.
                if (!RptAdjustStatusEnum.TEMPSAVE.status().equals(String.valueOf(adjustOffset.getStatus())) && !RptAdjustStatusEnum.SAVE.status().equals(String.valueOf(adjustOffset.getStatus()))) {
                    String error = ResManager.loadKDString("非暂存或保存状态", "ExcelSerivce_13", "fi-bcm-formplugin", new Object[0]);
                    output.setSuccess(false);
                    output.setMessage(error);
                    result.put(adjustOffset.getQueryKey(), output);
                    continue;
                }

                // 数据校验：名称不能为空

                if (StringUtils.isEmpty(adjustOffset.getName())) {
                    errors.add(ResManager.loadKDString("名称不能为空。", "AdjustCheckCommonSpreadValidator_7", "fi-bcm-formplugin", new Object[0]));
                }
                // 数据校验：公共维度必录
                for (Map.Entry<String, DimMember> entry : adjustOffset.getCommonDims().entrySet()) {
                    // A common dimension whose member is null or has id 0 counts as missing; the
                    // message names the dimension number.
                    if (null == entry.getValue() || entry.getValue().getId() == 0) {
                        errors.add(String.format(ResManager.loadKDString("公共维度”%s“的值缺失。", "ExcelSerivce_14", "fi-bcm-formplugin", new Object[0]), entry.getKey()));
                    }
                }
                // 数据校验： 编码不能为空
                String updateNumber = adjustOffset.getCode();
                // A blank code on a new adjustment (id 0) is generated from the code rule; when no
                // rule is configured an error is recorded, and generation is still attempted.
                if (StringUtils.isEmpty(updateNumber) && 0 == adjustOffset.getId()) {
                    CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_rptadjust");
                    if (null == codeRuleInfo) {
                        errors.add(ResManager.loadKDString("编码不能为空。", "AdjustCheckCommonSpreadValidator_8", "fi-bcm-formplugin", new Object[0]));
                    }

                    // 新增单据，编码为空时按号码规则生成
                    updateNumber = CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust", "createtime");
                    // The generated code is written back to the model, so the header number and
                    // later duplicate counts in this batch see it.
                    adjustOffset.setCode(updateNumber);
                } else {
                    // 数据校验：编码不允许重复
                    long codeCount = adjust.stream().filter(x -> adjustOffset.getCode().equals(x.getCode())).count();
                    // The count includes the adjustment itself, so 2 or more means another
                    // adjustment in the same batch uses the code; the database and format checks
                    // are then skipped.
                    if (codeCount >= 2) {
                        errors.add(ResManager.loadKDString("编码重复", "ExcelSerivce_19", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        Long id = adjustOffset.getId();
                        // The existence check is scoped to model, year, scenario and period and is
                        // given the adjustment's own id; year, scenario and period are read from
                        // the common dimensions.
                        long yearId = adjustOffset.getCommonDims().get(DimTypesEnum.YEAR.getNumber()).getId();
                        long scenarioId = adjustOffset.getCommonDims().get(DimTypesEnum.SCENARIO.getNumber()).getId();
                        long periodId = adjustOffset.getCommonDims().get(DimTypesEnum.PERIOD.getNumber()).getId();
                        if (AdjustmentServiceHelper.adjustNumberIsExist(id, getModelId(), yearId, scenarioId, periodId, updateNumber)) {
                            errors.add(ResManager.loadKDString("编码已存在。", "AdjustCheckCommonSpreadValidator_9", "fi-bcm-formplugin", new Object[0]));
                        }
                        // BCMNumberRule.checkNumber applies the character rules that the error
                        // message describes.
                        if (!BCMNumberRule.checkNumber(updateNumber)) {
                            errors.add(ResManager.loadKDString(
                                    "模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                                    "AdjustQueryBaseInfoPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
                // 数据校验：业务流程必录
                if (!adjustOffset.getCommonDims().containsKey(DimTypesEnum.PROCESS.getNumber())) {
                    // The process must be a common dimension; the header's process number and the
                    // row fill-ins below read it from there.
                    String error = ResManager.loadKDString("无效的过程", "ExcelSerivce_15", "fi-bcm-formplugin", new Object[0]);
                    errors.add(error);
                }

                // 数据校验：业务类型
                Optional<BusinessTypeEnum> busType =
                        Arrays.stream(BusinessTypeEnum.values()).filter(x -> x.getName().equals(adjustOffset.getBussnessType())).findFirst();
                // The business type text must equal an enum name exactly; the enum's display text
                // does not match.
                if (!busType.isPresent()) {
                    String error = ResManager.loadKDString("业务类型无效。", "ExcelSerivce_16", "fi-bcm-formplugin", new Object[0]);
                    errors.add(error);
                }

                // All collected messages are returned together, joined by "|", and nothing is
                // stored for this adjustment.
                if (errors.size() > 0) {
                    output.setSuccess(false);
                    output.setMessage(String.join("|", errors));
                    result.put(adjustOffset.getQueryKey(), output);
                    continue;
                }

                //数据装载：
                Map<String, Long> comNumberToIdMap =
                        adjustOffset.getCommonDims().entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().getId()));
                // A new empty header is created first and replaced by the loaded one when the id
                // exists in sourceMap.
                DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                // An existing header keeps its common and spread dimension rows; only their member
                // ids are refreshed below, so the split between common and spread dimensions is
                // not rebuilt on update.
                if (sourceMap.containsKey(adjustOffset.getId())) {
                    // 更新
                    adjustObj = sourceMap.get(adjustOffset.getId());
                    adjustObj.set("modifytime", new Date());
                    adjustObj.set("modifier", ctx.getUserId());
                    // 已存在，清空分摊方案和文件
                    adjustObj.set("spreadjson", null);
                    adjustObj.set("data", null);

                } else {
                    // 新增信息
                    adjustObj.set("id", GlobalIdUtil.genGlobalLongId());
                    adjustObj.set("model", modelId);
                    adjustObj.set("creator", ctx.getUserId());
                    adjustObj.set("createtime", new Date());
                    adjustObj.set("entrysource", "0");
                    adjustObj.set("sourcetype", "0");
                    adjustObj.set("multiplecurrency", "0");
                    // 自定义模板分类
                    QFilter modelFilter = new QFilter("model", "=", modelId);
                    // A missing classification number falls back to the catalog numbered "root";
                    // when no catalog matches, templatecatalog stays null.
                    QFilter numFilter = new QFilter("number", "=",
                            StringUtils.isNotEmpty(adjustOffset.getClassificationNumber()) ? adjustOffset.getClassificationNumber() : "root");
                    List<Object> temcalogs = QueryServiceHelper.queryPrimaryKeys("bcm_templatecatalog", new QFilter[]{modelFilter, numFilter}, null,
                            1);
                    adjustObj.set("templatecatalog", temcalogs.isEmpty() ? null : temcalogs.get(0));

                    // 装载维度信息
                    DynamicObjectCollection commonDims = adjustObj.getDynamicObjectCollection("commembentry");
                    DynamicObjectCollection spreadDims = adjustObj.getDynamicObjectCollection("spreadmembentry");
                    // 合并层级核心业务类型，必须要含有合并维度作为公共维度
                    if (MergeBizTypes.contains(busType.get())) {
                        // The merge row uses the entity dimension's id and the bcm_mergenode sign,
                        // so it is distinct from any normal entity common row; its member is set
                        // to the belong org below.
                        DynamicObject mergeRow = commonDims.addNew();
                        mergeRow.set("comdimension", allDim.get(DimTypesEnum.ENTITY.getNumber()).get("id"));
                        mergeRow.set("comdimension_id", allDim.get(DimTypesEnum.ENTITY.getNumber()).get("id"));
                        mergeRow.set("comentitysign", "bcm_mergenode");
                    }
                    // allDim is ordered by dimension dseq, so rows follow that order, and each
                    // dimension becomes either a common row (present in the submitted common dims)
                    // or a spread row, never both.
                    for (Map.Entry<String, Map<String, Object>> dim : allDim.entrySet()) {
                        String number = dim.getKey();
                        if (comNumberToIdMap.containsKey(number)) {
                            DynamicObject newRow = commonDims.addNew();
                            newRow.set("comdimension", dim.getValue().get("id"));
                            newRow.set("comdimension_id", dim.getValue().get("id"));
                            newRow.set("comentitysign", dim.getValue().get("entity"));
                        } else {
                            // 默认所有其他维度都作为分录时使用
                            DynamicObject newRow = spreadDims.addNew();
                            newRow.set("spreaddimension", dim.getValue().get("id"));
                            newRow.set("spreadentitysign", dim.getValue().get("entity"));
                        }
                    }
                }

                // The header is always stored as temp-save; a save request is carried out
                // afterwards by AdjustSaveOperation.
                adjustObj.set("number", updateNumber);
                adjustObj.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                if (busType.isPresent()) {
                    adjustObj.set("bussnesstype", busType.get().getName());
                }

                adjustObj.set("balancetype", adjustOffset.getBalanceCtrl());
                adjustObj.set("journaltype", adjustOffset.getJournalType());
                adjustObj.set("linkcreatetype", adjustOffset.getLinkCreateType());
                adjustObj.set("belongorg", adjustOffset.getBelongOrgId());
                // The belong-org id fills both belongorg and entity on the header.
                adjustObj.set("entity", adjustOffset.getBelongOrgId());
                adjustObj.set("name", adjustOffset.getName());

                // Reverse of allDim, from dimension id to dimension number, used to find the
                // submitted member for each stored common row.
                Map<Long, String> DimIdToNumberMap = allDim.entrySet().stream().collect(Collectors.toMap(x -> LongUtil.toLong(x.getValue().get("id")), x -> x.getKey()));

                //构造公共维度
                DynamicObjectCollection comdyobjs = adjustObj.getDynamicObjectCollection("commembentry");
                // The merge row gets the belong-org id; other rows take the submitted member id
                // for their dimension, and rows whose dimension was not submitted keep their
                // current member.
                for (DynamicObject obj : comdyobjs) {
                    if (obj.getString("comentitysign").equals("bcm_mergenode")) {
                        obj.set("commembid", adjustOffset.getBelongOrgId());
                        continue;
                    }
                    Long dimId = obj.getLong("comdimension_id");
                    String number = DimIdToNumberMap.get(dimId);
                    if (comNumberToIdMap.containsKey(number)) {
                        obj.set("commembid", comNumberToIdMap.get(number));
                    }
                }

                // 获取流程属性
                Long processId = adjustOffset.getCommonDims().get(DimTypesEnum.PROCESS.getNumber()).getId();
                // The process member is resolved by model number so its number can be stored on
                // the header and passed to the row fill-in below.
                IDNumberTreeNode process = MemberReader.findProcessMemberById(modelNumber, processId);
                // Scenario, year and period on the header come straight from the submitted common
                // dimension ids.
                adjustObj.set("scenario", comNumberToIdMap.get(DimTypesEnum.SCENARIO.getNumber()));
                adjustObj.set("year", comNumberToIdMap.get(DimTypesEnum.YEAR.getNumber()));
                adjustObj.set("period", comNumberToIdMap.get(DimTypesEnum.PERIOD.getNumber()));
                adjustObj.set("process", process.getNumber());

                // 创建分录以 新增分组
                int maxGroupIndex = getMaxGroupNum(adjustOffset.getEntrys());
                // All new rows in this save go into one new group named one above the highest
                // numeric group present. Example: groups G1, G3, Gx and none give a highest value
                // of 3, so new rows get "G4".
                String groupNumber = "G" + maxGroupIndex;

                // Only groupNumber is ever put in this map, so new rows are numbered 1, 2, 3 and
                // so on within that group.
                Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
                List<DynamicObject> adjustData = new ArrayList<>(16);
                int order = 0;
                for (AdjustDataModel model : adjustOffset.getEntrys()) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

                    // A null or 0 entry id marks a new row; it gets default flags, entry source 3,
                    // the header id and the new group.
                    if (null == model.getId() || model.getId() == 0) {
                        row.set("model_id", modelId);
                        row.set("differ", 0d);
                        row.set("entrysource", 3);
                        row.set("ischanged", 1);
                        row.set("isdefaultcurrency", 1);
                        row.set("adjust_id", adjustObj.getLong("id"));
                        row.set("adjust", adjustObj.getLong("id"));
                        row.set("groupnum", groupNumber);
                        int currentRowSeq = group2MaxSeq.computeIfAbsent(groupNumber, v -> new AtomicInteger(1)).getAndIncrement();
                        // The width of dseq is the number of digits in the total entry count, with
                        // a minimum of 2, while the counter counts only new rows. Example: 5
                        // entries give "01" to "05"; 120 entries give "001" and up.
                        int rowSeqLength = Integer.toString(adjustOffset.getEntrys().size()).length();
                        row.set("dseq", String.format("%0" + Math.max(2, rowSeqLength) + "d", currentRowSeq));
                    } else {
                        // 只能更新数据
                        DynamicObject currow = BusinessDataServiceHelper.loadSingle(model.getId(), "bcm_rptadjustdata");
                        row.set("id", currow.get("id"));
                        row.set("entrysource", currow.get("entrysource"));
                        row.set("model_id", currow.get("model_id"));
                        row.set("differ", currow.get("differ"));
                        row.set("ischanged", currow.get("ischanged"));
                        row.set("isdefaultcurrency", currow.get("isdefaultcurrency"));
                        row.set("adjust_id", currow.get("adjust_id"));
                        row.set("adjust", currow.get("adjust"));
                        row.set("groupnum", model.getGroup());
                        row.set("dseq",model.getSeq());
                    }

                    // showseq is renumbered from 0 in submission order for every row, new or
                    // existing, so the stored order matches the client's order.
                    row.set("showseq", order);
                    order++;

                    // merge defaults to the belong org; when the belong org is 0 the row's own
                    // entity is used instead.
                    row.set("merge_id", adjustOffset.getBelongOrgId());
                    row.set("description", model.getDescription());

                    if (null != model.getEntity()) {
                        row.set("entity_id", model.getEntity().getId());
                        if (0 == adjustOffset.getBelongOrgId()) {
                            row.set("merge_id", model.getEntity().getId());
                        }
                    }
                    // For each dimension a non-null common member takes precedence over the row's
                    // member; accountId keeps the chosen account for the direction lookup below
                    // and stays 0 when neither is set.
                    Long accountId = 0L;
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.ACCOUNT.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.ACCOUNT.getNumber())) {
                        accountId = adjustOffset.getCommonDims().get(DimTypesEnum.ACCOUNT.getNumber()).getId();
                        row.set("account_id", accountId);
                    } else if (null != model.getAccount()) {
                        accountId = model.getAccount().getId();
                        row.set("account_id", accountId);
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.YEAR.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.YEAR.getNumber())) {
                        row.set("year_id", adjustOffset.getCommonDims().get(DimTypesEnum.YEAR.getNumber()).getId());
                    } else if (null != model.getYear()) {
                        row.set("year_id", model.getYear().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.PERIOD.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.PERIOD.getNumber())) {
                        row.set("period_id", adjustOffset.getCommonDims().get(DimTypesEnum.PERIOD.getNumber()).getId());
                    } else if (null != model.getPeriod()) {
                        row.set("period_id", model.getPeriod().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.SCENARIO.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.SCENARIO.getNumber())) {
                        row.set("scenario_id", adjustOffset.getCommonDims().get(DimTypesEnum.SCENARIO.getNumber()).getId());
                    } else if (null != model.getScenario()) {
                        row.set("scenario_id", model.getScenario().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.PROCESS.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.PROCESS.getNumber())) {
                        row.set("process_id", adjustOffset.getCommonDims().get(DimTypesEnum.PROCESS.getNumber()).getId());
                    } else if (null != model.getProcess()) {
                        row.set("process_id", model.getProcess().getId());
                    }
                    // Currency is taken only from the row; it is never read from the common
                    // dimensions.
                    if (null != model.getCurrency()) {
                        row.set("currency_id", model.getCurrency().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.AUDITTRIAL.getNumber())) {
                        row.set("audittrail_id", adjustOffset.getCommonDims().get(DimTypesEnum.AUDITTRIAL.getNumber()).getId());
                    } else if (null != model.getAudittrail()) {
                        row.set("audittrail_id", model.getAudittrail().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.CHANGETYPE.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.CHANGETYPE.getNumber())) {
                        row.set("changetype_id", adjustOffset.getCommonDims().get(DimTypesEnum.CHANGETYPE.getNumber()).getId());
                    } else if (null != model.getChangetype()) {
                        row.set("changetype_id", model.getChangetype().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.INTERCOMPANY.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        row.set("internalcompany_id", adjustOffset.getCommonDims().get(DimTypesEnum.INTERCOMPANY.getNumber()).getId());
                    } else if (null != model.getInternalcompany()) {
                        row.set("internalcompany_id", model.getInternalcompany().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.MULTIGAAP.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.MULTIGAAP.getNumber())) {
                        row.set("multigaap_id", adjustOffset.getCommonDims().get(DimTypesEnum.MULTIGAAP.getNumber()).getId());
                    } else if (null != model.getMultigaap()) {
                        row.set("multigaap_id", model.getMultigaap().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.MYCOMPANY.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.MYCOMPANY.getNumber())) {
                        row.set("mycompany_id", adjustOffset.getCommonDims().get(DimTypesEnum.MYCOMPANY.getNumber()).getId());
                    } else if (null != model.getMycompany()) {
                        row.set("mycompany_id", model.getMycompany().getId());
                    }
                    if (adjustOffset.getCommonDims().containsKey(DimTypesEnum.DATASORT.getNumber())
                            && null != adjustOffset.getCommonDims().get(DimTypesEnum.DATASORT.getNumber())) {
                        row.set("datasort_id", adjustOffset.getCommonDims().get(DimTypesEnum.DATASORT.getNumber()).getId());
                    } else if (null != model.getDatasort()) {
                        row.set("datasort_id", model.getDatasort().getId());
                    }
                    // 自定义维度
                    if (null != model.getCustomDims()) {
                        for (Map.Entry<String, String> kv : customDimMap.entrySet()) {
                            String fieldName = kv.getValue();
                            if (adjustOffset.getCommonDims().containsKey(kv.getKey()) && null != adjustOffset.getCommonDims().get(kv.getKey())) {
                                row.set(fieldName + "_id", adjustOffset.getCommonDims().get(kv.getKey()).getId());
                            } else if (model.getCustomDims().containsKey(kv.getKey()) && null != model.getCustomDims().get(kv.getKey())) {
                                row.set(fieldName + "_id", model.getCustomDims().get(kv.getKey()).getId());
                            }
                        }
                    }

                    // olaporg defaults to the row entity's number. For a process that
                    // OrgRelaProcessMembPool treats as related and a non-zero belong org, it
                    // becomes the belong org joined to its direct child on the entity's path, for
                    // example "P_C1" for belong org "P" and long number "ROOT!P!C1!C2", or null
                    // when P is not on that path.
                    String olapOrg = model.getEntity().getNumber();
                    if (null != adjustOffset.getCommonDims().get("Process")
                            && 0 != adjustOffset.getBelongOrgId() && OrgRelaProcessMembPool.isRelaProcess(adjustOffset.getCommonDims().get("Process").getNumber())) {
                        IDNumberTreeNode orgMerge = MemberReader.findEntityMemberById(modelId, adjustOffset.getBelongOrgId());
                        olapOrg = getParentDirectChild(orgMerge.getNumber(), model.getEntity().getLongNumber());
                    }
                    row.set("olaporg", olapOrg);

                    row.set("debit", model.getDebit());
                    row.set("credit", model.getCredit());
                    // The account's drcrdirect property is read from the account member tree using
                    // the account id chosen above.
                    IDNumberTreeNode accoutNode = MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId);
                    String direct = (String) accoutNode.getProperty("drcrdirect");
                    // Sign of the net amount follows the account's debit/credit direction: when
                    // drcrdirect matches BORROW_MINUS_lOAN_PLUS's index the result is credit minus
                    // debit, otherwise debit minus credit. Example: debit 100, credit 30 gives -70
                    // in the first case and 70 in the second.
                    BigDecimal summoney = DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.getOIndex().equals(direct) ? model.getCredit().subtract(model.getDebit()) :
                            model.getDebit().subtract(model.getCredit());
                    row.set("summoney", summoney);
                    // The helper gets the finished row after olaporg, amounts and summoney have
                    // been set, together with the model and process numbers.
                    AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(getModelId()), process.getNumber(), row);
                    adjustData.add(row);
                }

                // The header is written before the entries, so it exists even if a later step
                // throws; the error then goes into this adjustment's output.
                BusinessDataWriter.save(adjustObj.getDynamicObjectType(), new Object[]{adjustObj});
                // For an existing adjustment every stored entry row is deleted and the rebuilt
                // list saved, so entries left out of the submission are removed.
                if (adjustOffset.getId() != 0) {
                    // 清空原分录
                    QFBuilder qf = new QFBuilder();
                    qf.add("model", "=", modelId);
                    qf.add("adjust", "=", adjustOffset.getId());
                    DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"), adjustData.toArray());

                // A save request runs AdjustSaveOperation on the stored header, with a context
                // built from the request's scenario, year and period rather than from the
                // adjustment's own common dimensions.
                if (RptAdjustStatusEnum.SAVE.status().equals(String.valueOf(adjustOffset.getStatus()))) {
                    List<Long> ids = new ArrayList<>(1);
                    ids.add(adjustObj.getLong("id"));
                    AdjustOperationContext actx = new AdjustOperationContext(modelId, getScenarioId(), getYearId(), getPeriodId());
                    AdjustSaveOperation saveOperation = new AdjustSaveOperation(actx, ids, dataSaveParam);
                    saveOperation.excute();
                    OperationResult saveResult = saveOperation.getOperationResult();
                    // On failure the output carries the operation's messages joined by "|", plus
                    // the model with the new id and the status held in adjustObj; the temp-saved
                    // header and entries stay stored.
                    if (!saveResult.isSuccess()) {
                        output.setSuccess(false);
                        List<String> saveErrors =
                                saveResult.getAllErrorOrValidateInfo().stream().map(x -> x.getMessage()).collect(Collectors.toList());
                        output.setMessage(String.join("|", saveErrors));

                        adjustOffset.setId(adjustObj.getLong("id"));
                        adjustOffset.setStatus(adjustObj.getInt("status"));
                        output.setData(adjustOffset);

                        result.put(adjustOffset.getQueryKey(), output);
                        continue;
                    }
                }

                // 查询数据库中最新数据
                DynamicObject dySourceSaved =
                        BusinessDataServiceHelper.loadSingle(adjustObj.getLong("id"), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
                // With linkage and a linkage source, rows of both documents are reloaded; without
                // linkage only rows whose entry source is in normalSourceType are kept.
                List<QFilter> qFilters = new ArrayList<>(5);
                if (isLinkage && 0 != dySourceSaved.getLong("linkagelinksource")) {
                    qFilters.add(new QFilter("adjust", "=", dySourceSaved.get("id")).or(new QFilter("adjust", "=",
                            dySourceSaved.getLong("linkagelinksource"))));
                } else {
                    qFilters.add(new QFilter("adjust", "=", dySourceSaved.get("id")));
                }
                if (!isLinkage) {
                    qFilters.add(new QFilter("entrysource", "in", normalSourceType));
                }

                DynamicObject[] dataEntrySource =
                        BusinessDataServiceHelper.load("bcm_rptadjustdata", dataFieldSelect, qFilters.toArray(new QFilter[0]), "dseq");
                // Rows reloaded by dseq are resorted the same way as in getRptAdjustOffsetDetails,
                // so both paths return entries in the same order.
                List<DynamicObject> sortedDatas = sortAdjustDatas(Arrays.stream(dataEntrySource).collect(Collectors.toList()));

                // The output is built from stored data, so generated codes, ids and dseq values
                // reach the caller.
                AdjustOffsetModel savedModel = getRptAdjustDtoByDynamicObj(dySourceSaved, sortedDatas, customDimMap, dimNumberToIdMap);
                output.setData(savedModel);
                output.setSuccess(true);
                result.put(adjustOffset.getQueryKey(), output);
            } catch (Exception e) {
                // Messages gathered before the exception stay ahead of the exception's own message
                // in the output.
                errors.add(e.getMessage());
                output.setSuccess(false);
                output.setMessage(String.join("|", errors));
                result.put(adjustOffset.getQueryKey(), output);
            }
        }
        return result;
    }

    /**
     * Returns the model's dimensions keyed by number in dseq order. Each value holds id, name,
     * member entity, sign, seq, number and short number; sign is the member entity, the seq and
     * "s" joined, for example entity "X" with seq "3" gives "X3s".
     */
    private LinkedHashMap<String, Map<String, Object>> getAllDimInfo() {
        LinkedHashMap<String, Map<String, Object>> allPoint = new LinkedHashMap<>(10);
        DynamicObjectCollection dimensions = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        List<DynamicObject> dimensionSorted = dimensions.stream().sorted(Comparator.comparing(x -> x.getInt("dseq"))).collect(Collectors.toList());
        for (DynamicObject dim : dimensionSorted) {
            // The intercompany dimension is left out when checkIcEnt is false for the model, so
            // save then neither makes it a common row nor a spread row.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number")) && !QueryDimensionServiceHelper.checkIcEnt(getModelId())) {
                continue;
            }
            String number = dim.getString("number");
            String entity = dim.getString("membermodel");
            String seq = dim.getString("dseq");
            Map<String, Object> dimMap = new HashMap<>(16);
            dimMap.put("id", dim.getLong("id"));
            dimMap.put("name", dim.getString("name"));
            dimMap.put("entity", entity);
            dimMap.put("sign", entity + seq + "s");
            dimMap.put("seq", seq);
            dimMap.put("number", number);
            dimMap.put("shortnumber", dim.getString("shortnumber"));
            allPoint.put(number, dimMap);
        }

        return allPoint;
    }

    /**
     * 查询业务类型
     *
     * @return
     */
    public List<AdjustBussinessTypeModel> getBussinessTypeModels() {
        // Wraps getBussinessType into client models; each pair's name must resolve through
        // BusinessTypeEnum.searchByName, which supplies the process number and type name.
        List<AdjustBussinessTypeModel> result = new ArrayList<>(16);
        List<Pair<LocaleString, String>> items = getBussinessType(getModelId());
        for (Pair<LocaleString, String> pair : items) {
            AdjustBussinessTypeModel model = new AdjustBussinessTypeModel();
            String name = pair.p2;
            BusinessTypeEnum type = BusinessTypeEnum.searchByName(name);
            model.setDescribe(pair.p1.getLocaleValue());
            model.setProcNumber(type.getProcessNumber());
            model.setType(type.getName());
            result.add(model);
        }

        return result;
    }

    /**
     * Only groups written as "G" followed by digits count; any other value counts as 0, so the
     * result is always at least 1, one above the highest group.
     */
    private int getMaxGroupNum(List<AdjustDataModel> dataModels) {
        int maxGroupNum = 0;
        for (int i = 0; i < dataModels.size(); i++) {
            String groupNumStr = dataModels.get(i).getGroup();
            int groupNum = 0;
            if (null != groupNumStr && groupNumStr.startsWith("G")) {
                String temp = groupNumStr.substring(1);
                groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
            }
            if (groupNum > maxGroupNum) {
                maxGroupNum = groupNum;
            }
        }
        return maxGroupNum + 1;
    }

    /**
     * Maps every dimension number to its id, including intercompany, which getAllDimInfo may leave
     * out.
     */
    private Map<String, Long> getDimensionNumberIdMap() {
        Map<String, Long> result = new HashMap<>(10);
        DynamicObjectCollection dimensions = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for (DynamicObject dim : dimensions) {
            result.put(dim.getString("number"), dim.getLong("id"));
        }
        return result;
    }

    /**
     * 单据状态变更
     */
    public ExcelApiOutput updateAdjustStatus() {
        List<Long> pkIds = (List<Long>) param.get("pkIds");
        // operType arrives as an int and is mapped to AdjustOperTypeEnum; the same value later
        // filters the progress records.
        int status = (int) param.get("operType");

        // 提交、撤回和审核、反审核-异步执行，结果中返回最新的操作日志id
        AdjustOperTypeEnum operTypeEnum = AdjustOperTypeEnum.getEnumByValue(status);
        boolean isCancelOpertaion = false;
        if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
            isCancelOpertaion = true;
        }

        AdjustOperationContext ctx = new AdjustOperationContext(getModelId(), getScenarioId(), getYearId(), getPeriodId());
        // 保存
        if (operTypeEnum == AdjustOperTypeEnum.SAVEOPERATION) {
            AdjustDataSaveParam dataSaveParam =
                    JSON.parseObject(JSON.toJSONString(param.get("dataSaveParam")), new TypeReference<AdjustDataSaveParam>() {
                    });

            AdjustSaveOperation saveOperation = new AdjustSaveOperation(ctx, pkIds, dataSaveParam);
            // Both branches start the work with asynexcute, so the returned trace id is for
            // polling, not a final outcome.
            saveOperation.asynexcute();
        } else {
            AdjustFlowOperation adSubOp;
            // 回退操作使用取消流程
            adSubOp = isCancelOpertaion ? new AdjustFlowCancelOperation(ctx, pkIds, operTypeEnum)
                    : new AdjustFlowOperation(ctx, pkIds, operTypeEnum);
            adSubOp.asynexcute();
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("userid", "=", RequestContext.get().getCurrUserId()));
        qfBuilder.add(new QFilter("operationtype", "=", String.valueOf(operTypeEnum.getValue())));
        // The newest progress record of the current user with this operation type in the model
        // gives the trace id; 0 when none exists.
        DynamicObjectCollection dyobjs = QueryServiceHelper.query("bcm_adjustprogressentity", "id", qfBuilder.toArray(), "begintime desc");
        Long traceId = 0L;
        if (dyobjs.size() > 0) {
            traceId = dyobjs.get(0).getLong("id");
        }
        ExcelApiOutput result = new ExcelApiOutput(true);
        result.setData(traceId);
        return result;
    }

    /**
     * 获取业务流程，修饰名称
     * 若已维护，查询是否开启，若已开启则直接使用，未开启不显示
     * <p>
     * 若未维护，则判断是否已经存在，若存在不显示，不存在直接使用默认值
     *
     * @param modelId
     * @return
     */
    public static List<Pair<LocaleString, String>> getBussinessType(long modelId) {
        // Builds the business-type choices: first the configured entries marked to show, with
        // their configured names, then every enum value that is neither configured nor excluded,
        // with the enum text.
        List<Pair<LocaleString, String>> items = new ArrayList<>(10);

        Set<String> existBussType = new HashSet<>(16);
        // 判断是否维护了业务类型
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", "CM005");
        // 获取业务类型维护表
        DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingle("bcm_adjustbiztypeconfig",
                "entryentity.businesstypevalue,entryentity.showname,entryentity.isshow", qf.toArray());
        if (bizTypeConfig != null) {
            bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(entry -> {
                // Every configured value is recorded, shown or not, so a hidden configured type is
                // not added back by the enum loop below.
                existBussType.add(entry.getString("businesstypevalue"));
                if (entry.getBoolean("isshow")) {
                    // 可用的业务类型
                    Pair<LocaleString, String> pair = Pair.onePair(
                            new LocaleString(entry.getLocaleString("showname").getLocaleValue()), entry.getString("businesstypevalue"));
                    items.add(pair);
                }
            });
        }

        // 设置过滤的流程,
        Set<String> noContainsPr = new HashSet<>(16);
        // 不在此处展示的业务类型
        noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.PADJ.getName());
        // EJE为叶子节点时不展示OFFSETE*业务类型，否则不展示ADJUSTOFFSETLEVEL
        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        // EJE is looked up in the model's process tree by number; whether it is a leaf decides
        // which group of types is excluded.
        if (eje.isLeaf()) {
            noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
        } else {
            noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        }
        // Enum values keep their declaration order and come after the configured entries in the
        // list.
        Arrays.stream(BusinessTypeEnum.values()).forEach(p -> {
            boolean isShow = !existBussType.contains(p.getName()) && !noContainsPr.contains(p.getName());
            if (isShow) {
                // 可用的业务类型
                Pair<LocaleString, String> pair = Pair.onePair(new LocaleString(p.getText()), p.getName());
                items.add(pair);
            }
        });

        return items;
    }

    /**
     * 获取父级节点pNumber的直接子节点，且childLongNumber是pNumber的子孙节点
     *
     * @param pNumber
     * @param childLongNumber
     * @return
     */
    public static String getParentDirectChild(String pNumber, String childLongNumber) {
        // Splits the long number on "!" and returns the first match of pNumber that has a
        // following segment, joined to that segment with "_". Example: "P" and "ROOT!P!C1" give
        // "P_C1"; "C1" as pNumber is the last segment, so the result is null, as it is for empty
        // input.
        if (StringUtils.isEmpty(pNumber) || StringUtils.isEmpty(childLongNumber)) return null;
        String[] spr = childLongNumber.split("!");
        for (int i = 0; i < spr.length; i++) {
            if (spr[i].equals(pNumber) && i != spr.length - 1) {
                return pNumber + "_" + spr[i + 1];
            }
        }
        return null;
    }
}
