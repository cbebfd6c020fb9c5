/*
 * Serves an Excel add-in's formula data-collection requests for one model, scenario, year and
 * period, reading every input from the request map held by the base action. getDataCollectTemplate
 * narrows the distributed templates by version, permission, member ranges, usage and catalog,
 * pairs them with permitted base organizations, and then fills page dimensions, execute status and
 * report flow status into DataCollectTemplate nodes. batchExcuteDataCollect runs the period, flow
 * and currency checks and collects every failure before stopping. It then drops org/template pairs
 * whose report is in status C or D, hands the rest to DataCollectService and logs each pair.
 * getTemplateExcuteStatus reads stored collect records for org/template pairs, and
 * savePageDimension stores page-dimension choices for one org and template.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Each public entry point reads its own keys from the inherited param map, so a caller must supply
 * the keys that method casts or calls toString on; a missing key fails with NullPointerException
 * or ClassCastException instead of a friendly message.
 */
public class ExcelFormulaDataCollectAction extends AbstractExcelAction {

    /**
     * Set in the constructor from the runtime class, so subclasses log under their own name.
     */
    protected WatchLogger log;
    private final static String only_weave = "1";
    private final static String ID = "id";
    /**
     * Member number that fillPageDimension treats as a failed lookup, so such a node is never
     * turned into a default member.
     */
    private final static String not_found = "not found";
    /**
     * Entity, year, period and scenario are fixed by the request itself, so fillPageDimension
     * strips these from a template's page dimensions before it assigns default members to the
     * rest.
     */
    private Set<String> excludeDims = Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM);

    public ExcelFormulaDataCollectAction(Map<String, Object> param) {
        super(param);
        log = BcmLogFactory.getWatchLogInstance(this.getClass());
    }

    /**
     * Returns one node per permitted base organization, each listing the templates the user may
     * collect for it in the requested year, period and scenario; a node can have an empty template
     * list.
     */
    public List<DataCollectTemplate> getDataCollectTemplate() {
        Long yearId = LongUtil.toLong(this.param.get("yearId"));
        Long periodId = LongUtil.toLong(this.param.get("periodId"));
        Long modelId = LongUtil.toLong(this.param.get("modelId"));
        Long scenarioId = LongUtil.toLong(this.param.get("scenarioId"));
        // yearNumber must be present, and so must templateIds, whose size is read further down
        // even when no template filter is wanted.
        String yearNumber = this.param.get("yearNumber").toString();
        List<String> entityNumbers = (List<String>) this.param.get("entityNumbers");
        List<Long> filterTemps = (List<Long>) this.param.get("templateIds");
        List<Long> filterTempClassifications = (List<Long>) this.param.get("filterTempClassifications");
        // 取得有分配的模板
        Set<Long> templateIds = TemplateDistributionOrgUtil.getDispenseTemplateIds(modelId);
        // The values of this map are the template ids valid for the given year and period; a
        // distributed id survives the loop below only if it appears among them, and templateIds
        // keeps its own iteration order.
        Collection<Long> rigntids = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, new HashSet<>(templateIds)).values();
        List<Long> newTemplateIds = new ArrayList<>(10);
        for (Long templateId : templateIds) {
            if (rigntids.contains(templateId)) {
                newTemplateIds.add(templateId);
            }
        }
        // Root-permission users skip both the template-permission and the catalog-permission
        // exclusions below.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        // 获取无权限
        Set<Long> perm = getPerm(modelId);
        if (!perm.isEmpty() && !adminUserBol) {
            newTemplateIds.removeAll(perm);
        }
        //过滤模板根据前端传过来的TemplateId进行过滤
        if (filterTemps.size() > 0) {
            newTemplateIds = newTemplateIds.stream().filter(x -> filterTemps.contains(x)).collect(Collectors.toList());
        }
        //对模板目录的权限过滤
        List<Long> noPermsCatalog = new ArrayList<>(1);
        // For admins noPermsCatalog stays an empty list, so the catalog check in the loop below
        // passes every template.
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
            noPermsCatalog = permissionMap.get(DataTypeEnum.NO.getIndex());
        }
        List<TemplateModel> TemplateModels = ModelDataProvider.batchGetTemplateModel(newTemplateIds, modelId);
        List<TemplateModel> templateModelsByFilter = new ArrayList<>(10);
        TemplateModel templateModel = null;
        for (TemplateModel templateModelItem : TemplateModels) {

            // A template is kept only when year, scenario and period all fall inside its
            // configured member ranges and its catalog is not denied to the user.
            if (TemplateRangeService.isInnerRange("bcm_fymembertree", templateModelItem, yearId, true) &&
                    TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModelItem, scenarioId, true) &&
                    TemplateRangeService.isInnerRange("bcm_periodmembertree", templateModelItem, periodId, true) &&
                    !noPermsCatalog.contains(templateModelItem.getTemplateCatalog().getId())) {
                templateModelsByFilter.add(templateModelItem);
            }
        }
        templateModelsByFilter = templateModelsByFilter.stream().filter(template -> {
            // Only templates with usage "1" and isonlyread exactly Boolean.FALSE remain; a
            // template whose isonlyread is null is dropped as well.
            return "1".equals(template.get("usage")) && Boolean.FALSE.equals(template.get("isonlyread"));
        }).collect(Collectors.toList());
        //获取有权限组织
        DynamicObjectCollection orgs = TemplateRangeService.getHavePermOrgSetWithShare(modelId);
        // orgsCopy is taken before the three org helpers below receive orgs, and their results are
        // not assigned, so any narrowing they do affects orgs only; baseOrgs is later picked from
        // this unmodified copy.
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        orgsCopy.addAll(orgs);

        // This local param shadows the inherited request map for the rest of the method; no later
        // line here reads the request map.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId);

        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        OrgServiceHelper.getMergeOrgListByParentDisable(orgs, modelId.toString(), scenarioId, yearNumber, periodId.toString(), null);
        OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, scenarioId, yearId, periodId);
        DynamicObjectCollection orgsList = new DynamicObjectCollection();
        // The result follows the order of entityNumbers, and a number listed twice adds the
        // matching org twice; with no numbers given, or no orgs left, every remaining org is used.
        if (CollectionUtils.isNotEmpty(entityNumbers) && CollectionUtils.isNotEmpty(orgs)) {
            for (String s : entityNumbers) {
                for (DynamicObject org : orgs) {
                    if (s.equals(org.getString("number"))) {
                        orgsList.add(org);
                    }
                }
            }
        } else {
            orgsList.addAll(orgs);
        }

        List<TemplateModel> tempList2 = new ArrayList<>(16);
        //计算可进行数据采集的模板
        if (CollectionUtils.isNotEmpty(filterTempClassifications) && CollectionUtils.isNotEmpty(templateModelsByFilter)) {
            int templateClassNameListSize = filterTempClassifications.size();
            int templatesSize = templateModelsByFilter.size();
            for (int i = 0; i < templateClassNameListSize; ++i) {
                for (int j = 0; j < templatesSize; ++j) {
                    if (filterTempClassifications.get(i).equals(((DynaEntityObject) templateModelsByFilter.get(j).get("templatecatalog")).getId())) {
                        tempList2.add(templateModelsByFilter.get(j));
                    }
                }
            }
        }
        // With no classification filter at all, every template that passed the earlier filters is
        // used.
        if (null == filterTempClassifications || filterTempClassifications.size() == 0) {
            tempList2.addAll(templateModelsByFilter);
        }
        // 基础组织
        Set<Long> orgIdSet = getBaseId(orgsList);
        // Base orgs come from the snapshot and are sorted by number, so an org kept only through
        // copyfrom still appears when its source is in the permitted set.
        List<DynamicObject> baseOrgs = orgsCopy.stream()
                .filter(e -> orgIdSet.contains(e.getLong("id")))
                .sorted(Comparator.comparing(e -> e.getString("number")))
                .collect(Collectors.toList());
        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);
        // Every fill step below changes the nodes built here in place.
        List<DataCollectTemplate> temps = buildCollectDataNodes(baseOrgDys, tempList2);

        // Page selections are looked up for all distributed template ids and not only the filtered
        // ones; fillPageDimension then reads just the entries for templates present in the nodes.
        fillPageDimension(temps, new ArrayList<>(templateIds), orgIdSet);
        fillExecuteStatus(temps, orgIdSet);
        fillFlowStatus(temps);
        return temps;
    }

    /**
     * Runs data collection for the org/template pairs in dataCollectTemps, after validation, and
     * writes one operation-log line per pair.
     */
    public ExcelApiOutput batchExcuteDataCollect() {
        Long yearId = LongUtil.toLong(this.param.get("yearId"));
        Long periodId = LongUtil.toLong(this.param.get("periodId"));
        Long scenarioId = LongUtil.toLong(this.param.get("scenarioId"));
        Long modelId = LongUtil.toLong(this.param.get("modelId"));
        String yearNumber = this.param.get("yearNumber").toString();
        String periodNumber = this.param.get("periodNumber").toString();
        String scenarioNumber = this.param.get("scenarioNumber").toString();
        String modelNumber = this.param.get("modelNumber").toString();
        // Both flags are unboxed from the map, so isSort and isRecalculate must be present as
        // Boolean values.
        boolean isSort = (Boolean) param.get("isSort");
        boolean isReCet = (Boolean) param.get("isRecalculate");
        List<String> errorMessages = new ArrayList<>();
        //校验期间执行状态
        checkPeriodStatus(errorMessages);
        //校验组织流程状态
        checkMcStatus(errorMessages);
        //校验折算币及是否执行公式
        checkCurrency(errorMessages);
        if (errorMessages.size() > 0) {
            // Any validation message aborts the whole batch before anything is collected; messages
            // are joined with newlines.
            return new ExcelApiOutput(false, errorMessages.stream().collect(Collectors.joining("\n")));
        }
        // checkByReportStatus removes pairs whose reports are already submitted, changing the
        // request list itself; if nothing is left, success is returned without running collection.
        List<HashMap<String, Object>> dataCollectTemps = checkByReportStatus();
        if (dataCollectTemps.size() == 0) {
            return new ExcelApiOutput(true);
        }
        Multimap<Long, DataCollectRowModel> dataCollectRowsByOrg = HashMultimap.create();
        // A HashMultimap, so a template listed twice for the same org is passed to the collection
        // context only once.
        Multimap<Long, Long> organdtmp = HashMultimap.create();
        List<String> opDescriptions = new ArrayList<>();
        for (HashMap<String, Object> dataCollectTemplate : dataCollectTemps) {

            List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollectTemplate.get("Templates");
            for (HashMap<String, Object> template : templates) {
                Long templateId = LongUtil.toLong(template.get("Id"));
                Long orgId = LongUtil.toLong(dataCollectTemplate.get("EntityId"));
                String orgNum = dataCollectTemplate.get("EntityNumber").toString();
                DataCollectRowModel dataCollectModel = new DataCollectRowModel(orgId, templateId, orgNum);
                dataCollectRowsByOrg.put(orgId, dataCollectModel);
                organdtmp.put(orgId, templateId);
                // One description per listed pair, duplicates included, each used later as one log
                // line.
                opDescriptions.add(orgNum + " " + dataCollectTemplate.get("EntityName") + " " + template.get("Number") + " " + template.get("Name"));
            }

        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("model", "=", modelId);
        // The context carries the model, scenario, year and period as id/number items, plus the
        // org-to-template multimap that decides what is collected.
        DCContext _ctx = new DCContext(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(scenarioId, scenarioNumber),
                SimpleItem.newOne(yearId, yearNumber),
                SimpleItem.newOne(periodId, periodNumber),
                organdtmp);
        _ctx.setSort(isSort);
        _ctx.setReCollect(isReCet);
        DataCollectService dlc = new DataCollectService(_ctx);
        // The log is written only after excute returns, so an exception thrown here leaves no
        // success entries.
        dlc.excute();
        if (opDescriptions.size() > 0) {
            opDescriptions = opDescriptions.stream().map(desc -> {
                // The localized pattern takes the org and template description as its only
                // argument, for example "1001 Head office R01 Balance sheet".
                String des = ResManager.loadKDString("%1$s 数据采集执行成功", "DataCollectedNewPlugin_2", "fi-bcm-formplugin", new Object[0]);
                return String.format(des, desc);
            }).collect(Collectors.toList());
            OperationLogUtil.batchWriteOperationLog(ResManager.loadKDString("执行数据采集", "DataCollectedNewPlugin_3", "fi-bcm-formplugin", new Object[0]), opDescriptions, getModelId(), "bcm_datacollection");
        }
        return new ExcelApiOutput(true);
    }

    /**
     * Returns the stored collect status for each requested org/template pair, keyed as
     * "orgId|templateId"; for example, org 100 with template 5 and no record gives "100|5" -> 1.
     */
    public Map<String, Integer> getTemplateExcuteStatus() {
        Long modelId = getModelId();
        Long fyId = LongUtil.toLong(this.param.get("yearId"));
        Long periodId = LongUtil.toLong(this.param.get("periodId"));
        Long scenarioId = LongUtil.toLong(this.param.get("scenarioId"));
        // Keys are org ids as strings, and each is looked up as-is in the status table, so they
        // must match the string form of the stored org id.
        Map<String, List<Long>> OrgAndTemp = (Map<String, List<Long>>) this.param.get("orgTempMap");
        QFBuilder filter = new QFBuilder();
        filter.add("model", "=", modelId);
        filter.and("fy", "=", fyId);
        filter.and("period", "=", periodId);
        filter.and("scenario", "=", scenarioId);
        List<Long> orgs = OrgAndTemp.keySet().stream().map(x -> LongUtil.toLong(x)).collect(Collectors.toList());
        filter.and("org", "in", orgs);
        DynamicObjectCollection allstatus = QueryServiceHelper.query("bcm_datacollect", "org.id,template.id,collectstatus,modifydate,modifier.name",
                filter.toArray());

        Table<String, String, DynamicObject> statustable = HashBasedTable.create();
        for (DynamicObject obj : allstatus) {
            // When several records exist for one org/template pair, the later row overwrites the
            // earlier one in the table.
            statustable.put(obj.getString("org.id"), obj.getString("template.id"), obj);
        }
        Map<String, Integer> resultMap = new HashMap<>();
        for (Map.Entry<String, List<Long>> entry : OrgAndTemp.entrySet()) {
            for (Long tempId : entry.getValue()) {
                DynamicObject s = statustable.get(String.valueOf(entry.getKey()), String.valueOf(tempId));
                // 无采集记录视为未执行
                resultMap.put(entry.getKey() + "|" + tempId.toString(), s == null ? 1 : s.getInt("collectstatus"));
            }
        }
        return resultMap;
    }

    /**
     * Stores the page-dimension members chosen for one template and one org, updating the row for
     * a dimension when one exists and creating it otherwise.
     */
    public ExcelApiOutput savePageDimension() {
        Long entityId = LongUtil.toLong(this.param.get("entityId"));
        Long templateId = LongUtil.toLong(this.param.get("templateId"));
        List<Map<String, Object>> pageDims = (List<Map<String, Object>>) this.param.get("pageDimensions");
        List<DynamicObject> list = new ArrayList<>(10);
        Map<String, DynamicObject> map = new HashMap<>(16);
        QFilter filter = new QFilter("template", "=", templateId);
        QFilter orgfilter = new QFilter("org", "=", entityId);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_pageselect", "id,dimension.number,member", new QFilter[]{filter, orgfilter});
        // Existing rows are indexed by dimension number, so each dimension is assumed to have at
        // most one row per template and org; a later row replaces an earlier one in the map.
        if (dys != null && dys.size() > 0) {
            for (DynamicObject dyObj : dys) {
                map.put(dyObj.getString("dimension.number"), dyObj);
            }
        }
        if (pageDims != null && pageDims.size() > 0) {
            for (Map<String, Object> pagedim : pageDims) {
                Long memberId = LongUtil.toLong(pagedim.get("memberId"));
                String dimNumber = pagedim.get("dimNumber").toString();
                // This branch runs when the template and org already have selections; the
                // dimension is resolved from the member id, and its number is used to find the
                // existing row.
                if (dys != null && dys.size() > 0) {
                    DynamicObject dyDim = DataCollectUtil.getDim(memberId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber));
                    DynamicObject dyObj = map.get(dyDim.getString("dimension.number"));
                    // A dimension not saved before gets a new row bound to this template and org.
                    if (dyObj == null) {
                        dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
                        dyObj.set("template", templateId);
                        dyObj.set("org", entityId);
                    }
                    dyObj.set("dimension", dyDim.getDynamicObject("dimension"));
                    dyObj.set("member", memberId);
                    list.add(dyObj);
                } else {
                    // With no stored rows at all, every incoming dimension becomes a new row.
                    DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
                    dyObj.set("dimension", DataCollectUtil.getDim(memberId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber)).getDynamicObject("dimension"));
                    dyObj.set("member", memberId);
                    dyObj.set("template", templateId);
                    dyObj.set("org", entityId);
                    list.add(dyObj);
                }
            }
            // Every pageDimensions entry adds exactly one object, so the list is non-empty here;
            // all rows are saved in one call using the entity type of the first.
            BusinessDataServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
        }
        return new ExcelApiOutput(true);
    }

    /**
     * Builds one node per org with the templates distributed to that org that pass user and group
     * template authority; an org with no qualifying templates still gets a node with an empty
     * list.
     */
    private List<DataCollectTemplate> buildCollectDataNodes(DynamicObjectCollection orgs, Collection<TemplateModel> templates) {

        List<String> tempNums = templates.stream().map(t -> t.getNumber()).collect(Collectors.toList());
        QFilter qf = new QFilter("template.number", "in", tempNums);
        QFilter groupQf = new QFilter("template.number", "in", tempNums);
        Set<String> hasAuthTmpNums = new HashSet<>(16);
        Set<String> notHasAuthTmpNums = new HashSet<>(16);
        // User authority fills the has-authority and no-authority number sets for the listed
        // templates; the group call below does the same from group authority.
        TemplateUtil.setUserAuth(getModelId(), Long.valueOf(RequestContext.get().getUserId()), hasAuthTmpNums, notHasAuthTmpNums, qf);
        Set<String> groupHasAuthTempNums = new HashSet<>(16);
        Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
        TemplateUtil.setGroupAuth(getModelId(), Long.valueOf(RequestContext.get().getUserId()), groupHasAuthTempNums, groupNotHasAuthTempNums, groupQf);
        // allTempNums is the union of all four sets and is passed to isFilter along with the two
        // deny sets.
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);

        Set<Long> groups = templates.stream().map(TemplateModel::getGroup).collect(Collectors.toSet());
        // Maps template number to the default-authority flag of its group's latest version; only
        // templates present here are subject to the authority filter.
        Map<String, Boolean> maxVersionDefault = TemplateUtil.getMaxVersionDefault(groups);
        List<DataCollectTemplate> temInfoSet = new ArrayList<>(16);
        HashMultimap<Long, DynamicObject> dispenseMap = HashMultimap.create();
        List<Long> ids = templates.stream().map(x -> x.getId()).collect(Collectors.toList());
        if (ids != null) {
            QFBuilder qfb = new QFBuilder();
            qfb.add("model", "=", getModelId());
            qfb.add("template", "in", ids);
            // Distribution rows are grouped by template id so each org/template check can scan
            // only that template's rows.
            DynamicObjectCollection coll = QueryServiceHelper.query("bcm_distributionentity",
                    "template.id,entity.id,entity.number,entity.longnumber,definedpropertyvalue.number,definedpropertyvalue.id,definedpropertyvalue.longnumber,memrangdecombo", qfb.toArray());
            coll.forEach(e -> dispenseMap.put(e.getLong("template.id"), e));
        }
        // With no templates, no nodes are built, so the caller receives an empty list even when
        // orgs exist.
        if (orgs != null && !templates.isEmpty()) {
            orgs.forEach(e -> {
                DataCollectTemplate pNode = new DataCollectTemplate();
                pNode.setEntityNumber(e.getString("number"));
                pNode.setEntityName(e.getString("name"));
                pNode.setEntityId(e.getLong("id"));
                templates.forEach(t -> {
                    if (isInnerTemplateDispenseRange(t, e.getLong("id"), dispenseMap)) {
                        if (maxVersionDefault.get(t.getNumber()) != null) {
                            boolean isDefaultHasAuth = maxVersionDefault.get(t.getNumber()).booleanValue();
                            // isFilter combines the template's default authority with the user and
                            // group deny sets; a true result hides the template for this org.
                            boolean isFilter = TemplateUtil.isFilter(t.getNumber(), isDefaultHasAuth, notHasAuthTmpNums, groupNotHasAuthTempNums, allTempNums);
                            if (isFilter) {
                                // Returning from the lambda skips only this template; the org node
                                // is still added.
                                return;
                            }
                        }
                        pNode.getTemplates().add(getReportTemplate(t));
                    }
                });
                temInfoSet.add(pNode);

            });
        }
        return temInfoSet;
    }

    /**
     * Sets the page-dimension members shown for each template of each node, using saved selections
     * when they exist and model defaults otherwise.
     */
    private void fillPageDimension(List<DataCollectTemplate> billNodes, List<Long> templateIds, Set<Long> orgIdList) {
        //按模板和组织取已选的页面维度成员
        Map<String, Object> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdList);

        for (DataCollectTemplate dataCollectTemplate : billNodes) {
            for (ReportTemplate template : dataCollectTemplate.getTemplates()) {
                if (!template.isSaveByDim()) {
                    // Templates not saved by dimension show no page dimensions at all.
                    template.getPagedimension().clear();
                } else {
                    Object obj = temOrgNameMap.get(template.getId() + "_" + dataCollectTemplate.getEntityId());
                    // An org-specific selection wins; for template 5 and org 100, "5_100" is tried
                    // first and "5_0" only if that is absent.
                    if (Objects.isNull(obj))
                        obj = temOrgNameMap.get(template.getId() + "_" + 0L);

                    // A saved selection replaces the template's dimensions entirely with one
                    // dimension per saved member, each holding that single member.
                    if (obj instanceof List) {
                        List<IDNumberTreeNode> pageMembers = (List<IDNumberTreeNode>) obj;
                        template.getPagedimension().clear();
                        List<Dimension> dimensions = pageMembers.stream().map(x -> {
                            Dimension dimension = new Dimension();
                            dimension.setId(x.getDimId());
                            dimension.setNumber(x.getDimNumber());
                            DimMember member = new DimMember();
                            member.setLongNumber(x.getLongNumber());
                            member.setName(x.getName());
                            member.setId(x.getId());
                            member.setDimensionId(x.getDimId());
                            member.setNumber(x.getNumber());
                            List<AbstractDimMember> members = new ArrayList<>();
                            members.add(member);
                            dimension.setMembers(members);
                            return dimension;
                        }).collect(Collectors.toList());
                        template.setPagedimension(dimensions);
                    } else {
                        // Without a usable saved selection, the template's own page dimensions are
                        // kept except entity, year, period and scenario, and each gets a default
                        // member.
                        template.getPagedimension().removeIf(x -> excludeDims.contains(x.getNumber()));
                        for (Dimension dimension : template.getPagedimension()) {
                            dimension.setMembers(null);
                            IDNumberTreeNode memberNode = null;
                            switch (dimension.getNumber()) {
                                case "AuditTrail":
                                case "Currency":
                                case "Process":
                                    // These three dimensions take their defaults from the business
                                    // DataCollectUtil.
                                    memberNode = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(getModelNumber(), dimension.getNumber(), 0L);
                                    break;
                                case "Account":
                                    // Account gets no default and keeps a null member list.
                                    break;
                                case "InternalCompany":
                                    memberNode = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone");
                                    break;
                                case "ChangeType":
                                    memberNode = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
                                    if (null == memberNode) {
                                        // ChangeType falls back to YTD when the model has no
                                        // EndingBalance member.
                                        memberNode = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.CHANGETYPE.getNumber(), "YTD");
                                    }
                                    break;
                                case "MultiGAAP":
                                    memberNode = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.MULTIGAAP.getNumber(), "PRCGAAP");
                                    break;
                                case "DataSort":
                                    memberNode = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.DATASORT.getNumber(), "Actual");
                                    break;
                                default:
                                    // Other dimensions default to the member named by their short
                                    // number plus "None"; a dimension with short number "C1" looks
                                    // up "C1None".
                                    memberNode = MemberReader.findMemberByNumber(getModelNumber(), dimension.getNumber(), dimension.getShortNumber() + "None");
                                    break;
                            }
                            // A null or not-found lookup leaves the dimension with a null member
                            // list, as set at the top of the loop.
                            if (null != memberNode && !memberNode.getNumber().equals(not_found)) {
                                List<AbstractDimMember> members = new ArrayList<>();
                                DimMember member = new DimMember();
                                member.setLongNumber(memberNode.getLongNumber());
                                member.setName(memberNode.getName());
                                member.setId(memberNode.getId());
                                member.setDimensionId(dimension.getId());
                                member.setNumber(memberNode.getNumber());
                                members.add(member);
                                dimension.setMembers(members);
                            }
                        }
                    }
                }
            }
        }
    }

    private Map<String, Object> getAllselectPagesByCondition(List<Long> templateIds, Set<Long> orgidList) {
        // Resolves the model number from the model id instead of using the request's modelNumber.
        return DefaultPageDimSettingUtil.getAllselectPagesByCondition(MemberReader.findModelNumberById(getModelId()), templateIds, orgidList, true);
    }

    /**
     * Sets each template's collect status, time and modifier from bcm_datacollect, then rolls them
     * up into one status for the org node.
     */
    private void fillExecuteStatus(List<DataCollectTemplate> billNodes, Set<Long> orgIdSet) {
        Long modelId = getModelId();
        Long fyId = LongUtil.toLong(this.param.get("yearId"));
        Long periodId = LongUtil.toLong(this.param.get("periodId"));
        QFBuilder filter = new QFBuilder();
        filter.add("model", "=", modelId);
        filter.and("fy", "=", fyId);
        filter.and("period", "=", periodId);
        filter.and("scenario", "=", LongUtil.toLong(this.param.get("scenarioId")));
        filter.and("org", "in", orgIdSet);
        DynamicObjectCollection allstatus = QueryServiceHelper.query("bcm_datacollect", "org.id,template.id,collectstatus,modifydate,modifier.name",
                filter.toArray());
        // Keys are string ids so node and template ids can be matched after String.valueOf.
        Table<String, String, DynamicObject> statustable = HashBasedTable.create();
        for (DynamicObject obj : allstatus) {
            statustable.put(obj.getString("org.id"), obj.getString("template.id"), obj);
        }
        billNodes.forEach(n -> {
            // Starting at the epoch lets the first non-null collect time win the comparison below.
            Date maxCollectTime = new Date(0);
            String collectModifier = null;
            AtomicInteger allUnExecuting = new AtomicInteger(0);
            AtomicInteger allExecuted = new AtomicInteger(0);
            AtomicInteger allExecuting = new AtomicInteger(0);
            for (ReportTemplate c : n.getTemplates()) {
                DynamicObject s = statustable.get(String.valueOf(n.getEntityId()), String.valueOf(c.getId()));
                if (s != null) {
                    c.setExecuteStatus(s.getInt("collectstatus"));
                    // Statuses 2 and 4 both count as executing; any other value is counted in none
                    // of the three totals.
                    switch (s.getInt("collectstatus")) {
                        case 1:
                            allUnExecuting.incrementAndGet();
                            break;
                        case 2:
                            allExecuting.incrementAndGet();
                            break;
                        case 3:
                            allExecuted.incrementAndGet();
                            break;
                        case 4:
                            allExecuting.incrementAndGet();
                            break;
                    }
                    // Status "1" means not executed, so its record's time and modifier are not
                    // shown; any other status needs a modifier name, since toString is called on
                    // it.
                    if (s.getString("collectstatus").equals("1")) {
                        c.setCollectTime(null);
                        c.setCollectModifier(null);
                    } else {
                        c.setCollectTime(s.getDate("modifydate"));
                        c.setCollectModifier(s.get("modifier.name").toString());
                    }
                    //取采集时间最晚的一条
                    if (null != c.getCollectTime()) {
                        if (c.getCollectTime().compareTo(maxCollectTime) > 0) {
                            maxCollectTime = c.getCollectTime();
                            collectModifier = c.getCollectModifier();
                        }
                    }
                } else {
                    // A template without a record counts as not executed.
                    c.setExecuteStatus(1);
                    allUnExecuting.incrementAndGet();
                }
            }
            // Every template executed gives EXECUTED with the latest time; an org with no
            // templates also lands here, since 0 equals 0, and then gets the epoch time and a null
            // modifier.
            if (allExecuted.get() == n.getTemplates().size()) {
                n.setExecuteStatus(DataCollectRecordEnum.EXECUTED.getValue());
                n.setCollectTime(maxCollectTime);
                n.setCollectModifier(collectModifier);
            } else {
                // With statuses [3, 1], allExecuted is 1, which is neither the size 2 nor 0, so
                // the node becomes EXCUTING; with [1, 1] it is TOEXCUTE.
                if (allExecuted.get() == 0 && allExecuting.get() == 0) {
                    n.setExecuteStatus(DataCollectRecordEnum.TOEXCUTE.getValue());
                } else {
                    n.setExecuteStatus(DataCollectRecordEnum.EXCUTING.getValue());
                    n.setCollectTime(maxCollectTime);
                    n.setCollectModifier(collectModifier);
                }
            }
        });
    }

    /**
     * Sets each template's flow status from the report rows matching its org, template and
     * reporting currency; templates with no report row get the unwoven status.
     */
    private void fillFlowStatus(List<DataCollectTemplate> billNodes) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModelId()));
        builder.add(new QFilter("scene", "=", getScenarioId()));
        builder.add(new QFilter("fyear", "=", getYearId()));
        builder.add(new QFilter("period", "=", getPeriodId()));
        // Per org number and template id, the saved page selections are read to find the currency
        // member.
        Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = getComMemMapsByNode(billNodes);
        QFBuilder orgbuilder = new QFBuilder();
        for (DataCollectTemplate dataCollectTemplate : billNodes) {
            for (ReportTemplate template : dataCollectTemplate.getTemplates()) {
                QFilter temp = new QFilter("template", "=", template.getId());
                temp.and(new QFilter("entity", "=", dataCollectTemplate.getEntityId()));
                // The lookup expects an entry for every template of the entity; a missing entity
                // or template entry throws NullPointerException on the next line.
                Map<String, String> orgTempMap = comMemMapsMaps.get(dataCollectTemplate.getEntityNumber()).get(template.getId());
                // Without a saved currency selection, EC is used as the currency member.
                String curNum = "EC";
                if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
                }
                // Translates the org and currency into the currency number stored on report rows,
                // which is taken from the pair's second value.
                Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(),
                        dataCollectTemplate.getEntityId(),
                        "EIRpt",
                        curNum, 0L, 0L);
                temp.and(new QFilter("currency.number", "=", msg.p2));
                // Each pair adds one template-and-entity-and-currency condition, ORed together and
                // then ANDed with the model, scenario, year and period filter.
                orgbuilder.or_null(temp);
            }
        }
        builder.and(orgbuilder);

        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "entity,template,reportstatus", builder.toArray());
        for (DataCollectTemplate dataCollectTemplate : billNodes) {
            for (ReportTemplate template : dataCollectTemplate.getTemplates()) {
                // Matches on template and entity only, because the query already restricted the
                // currency per pair; the first row found wins.
                Optional<DynamicObject> target = col.stream().filter(x ->
                        x.getLong("template") == template.getId() && x.getLong("entity") == dataCollectTemplate.getEntityId()).findFirst();
                if (!target.isPresent()) {
                    template.setFlowStatus(ReportStatusEnum.UNWEAVE.status());
                } else {
                    template.setFlowStatus(target.get().getString("reportstatus"));
                }
            }
        }
    }

    /**
     * Tells whether an org lies within any distribution range of the template; a template with no
     * distribution rows is in range for no org.
     */
    private boolean isInnerTemplateDispenseRange(TemplateModel t, Long orgId, HashMultimap<Long, DynamicObject> dispenseMap) {
        Set<DynamicObject> dispensese = dispenseMap.containsKey(t.getId()) ? dispenseMap.get(t.getId()) : new HashSet<>(0);
        boolean isInner = dispensese.stream().anyMatch(d -> {
            // A row with no entity but a defined property value is a custom-property distribution,
            // and that member's id, long number and number are used instead of the entity's.
            boolean isCustom = d.getLong("entity.id") == 0L && d.getLong("definedpropertyvalue.id") != 0L;
            Long mId = isCustom ? d.getLong("definedpropertyvalue.id") : d.getLong("entity.id");
            String mLongNumber = isCustom ? d.getString("definedpropertyvalue.longnumber") : d.getString("entity.longnumber");
            String mnumber = isCustom ? d.getString("definedpropertyvalue.number") : d.getString("entity.number");
            RangeEnum range = RangeEnum.getRangeByVal(d.getInt("memrangdecombo"));
            MembBaseItem item = new MembBaseItem("bcm_entitymembertree", mId, mLongNumber, mnumber, range, isCustom, t.getModelId());
            // The range type chosen from memrangdecombo selects the strategy that decides whether
            // orgId falls inside the member and its range.
            return PermControlStrategy.getStrategy(range).isMatchPermission(item, orgId);
        });
        return isInner;
    }

    /**
     * Removes from the request's own dataCollectTemps every template whose report for the org is
     * in status C or D, and drops an org once all its templates are removed; the same list is
     * returned.
     */
    private List<HashMap<String, Object>> checkByReportStatus() {
        List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) this.param.get("dataCollectTemps");
        // An empty list is returned unchanged without querying.
        if (dataCollectTemps.isEmpty() || dataCollectTemps.size() == 0) {
            return dataCollectTemps;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModelId()));
        builder.add(new QFilter("scene", "=", getScenarioId()));
        builder.add(new QFilter("fyear", "=", getYearId()));
        builder.add(new QFilter("period", "=", getPeriodId()));
        QFBuilder orgbuilder = new QFBuilder();
        Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = getComMemMaps(dataCollectTemps);
        for (HashMap<String, Object> dataCollctTemplate : dataCollectTemps) {
            List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollctTemplate.get("Templates");
            Long entityId = LongUtil.toLong(dataCollctTemplate.get("EntityId"));
            String entityNumber = dataCollctTemplate.get("EntityNumber").toString();
            for (HashMap<String, Object> template : templates) {
                Long templateId = LongUtil.toLong(template.get("Id"));
                QFilter temp = new QFilter("template", "=", templateId);
                temp.and(new QFilter("entity", "=", entityId));
                // As in fillFlowStatus, the saved Currency selection chooses the currency, with EC
                // as default, before translation.
                Map<String, String> orgTempMap = comMemMapsMaps.get(entityNumber).get(templateId);
                String curNum = "EC";
                if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
                }
                Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(),
                        entityId,
                        "EIRpt",
                        curNum, 0L, 0L);
                temp.and(new QFilter("currency.number", "=", msg.p2));
                orgbuilder.or_null(temp);
            }
        }
        builder.and(orgbuilder);

        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "entity,template,reportstatus", builder.toArray());
        for (DynamicObject dot : col) {
            // 判断是否已上报，已上报删除公式取数的模板
            if (dot.get("reportstatus").equals("C") || dot.get("reportstatus").equals("D")) {
                // Only the first entry for that entity id is searched, so if the same org appears
                // in two entries, a template in the second one is not removed.
                Optional<HashMap<String, Object>> dataCollctTemplate = dataCollectTemps.stream().filter(x -> LongUtil.toLong(x.get("EntityId")) == dot.getLong("entity")).findFirst();
                if (!dataCollctTemplate.isPresent()) {
                    continue;
                }
                List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollctTemplate.get().get("Templates");
                Optional<HashMap<String, Object>> target = templates.stream().filter(x -> LongUtil.toLong(x.get("Id")) == dot.getLong("template")).findFirst();
                if (!target.isPresent()) {
                    continue;
                }

                // Removal happens in the request's own lists, which the caller iterates next to
                // build the collection context.
                templates.remove(target.get());
                if (templates.isEmpty()) {
                    // An org left with no templates is removed entirely, so it produces no context
                    // entry and no log line.
                    dataCollectTemps.remove(dataCollctTemplate.get());
                }
            }
        }
        return dataCollectTemps;
    }

    /**
     * Groups the request's template ids by entity number and loads each entity's saved page
     * selections once; callers read the innermost map by dimension number.
     */
    private Map<String, Map<Long, Map<String, String>>> getComMemMaps(List<HashMap<String, Object>> dataCollctTemplates) {
        Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMap();
        for (HashMap<String, Object> dataCollctTemplate : dataCollctTemplates) {
            List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollctTemplate.get("Templates");
            for (HashMap<String, Object> template : templates) {
                // The same entity number in two request entries shares one id list, so both
                // entries' templates are loaded together.
                List<Long> tempIDList = orgNumTempIdMap.get(dataCollctTemplate.get("EntityNumber").toString());
                if (CollectionUtils.isEmpty(tempIDList)) {
                    tempIDList = Lists.newArrayList(LongUtil.toLong(template.get("Id")));
                } else {
                    tempIDList.add(LongUtil.toLong(template.get("Id")));
                }
                orgNumTempIdMap.put(dataCollctTemplate.get("EntityNumber").toString(), tempIDList);
            }
        }
        Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
            Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(getModelNumber(), entry.getKey(), entry.getValue());
            result.put(entry.getKey(), comMemMaps);
        }
        return result;
    }

    /**
     * Same grouping as getComMemMaps, but over built nodes instead of request maps.
     */
    private Map<String, Map<Long, Map<String, String>>> getComMemMapsByNode(List<DataCollectTemplate> billNodes) {
        Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMap();
        for (DataCollectTemplate dataCollctTemplate : billNodes) {
            for (ReportTemplate template : dataCollctTemplate.getTemplates()) {
                List<Long> tempIDList = orgNumTempIdMap.get(dataCollctTemplate.getEntityNumber());
                if (CollectionUtils.isEmpty(tempIDList)) {
                    tempIDList = Lists.newArrayList(LongUtil.toLong(template.getId()));
                } else {
                    tempIDList.add(LongUtil.toLong(template.getId()));
                }
                orgNumTempIdMap.put(dataCollctTemplate.getEntityNumber(), tempIDList);
            }
        }
        Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
            Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(getModelNumber(), entry.getKey(), entry.getValue());
            result.put(entry.getKey(), comMemMaps);
        }
        return result;
    }

    /**
     * Adds an error naming each requested org whose returned rate flag is set, since formula
     * collection is refused for the translation currency.
     */
    private void checkCurrency(List<String> errorMessages) {
        List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) this.param.get("dataCollectTemps");
        Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
        Map<Long, String> templateIdAndName = new HashMap<>(16);
        for (HashMap<String, Object> dataCollectTemp : dataCollectTemps) {
            List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollectTemp.get("Templates");
            for (HashMap<String, Object> template : templates) {
                Long templateId = LongUtil.toLong(template.get("Id"));
                // A template or org id repeated in the request keeps the last name seen.
                templateIdAndName.put(templateId, template.get("Name").toString());
                String orgName = dataCollectTemp.get("EntityName").toString();
                Long orgId = LongUtil.toLong(dataCollectTemp.get("EntityId"));
                orgIdAndNameMap.put(orgId, orgName);
            }
        }
        // Only orgs returned as keys here are checked against the rate query below.
        Map<Long, Set<Long>> orgAndTemplates = DefaultPageDimSettingUtil.getOrgIdAndNotEc(getModelNumber(), orgIdAndNameMap.keySet(), templateIdAndName.keySet());
        List<String> orgNameList = new ArrayList<>(16);
        Long modelId = getModelId();

        HashSet<SimpleVo> orgs = new HashSet<>(orgAndTemplates.size());
        for (Long orgId : orgAndTemplates.keySet()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            orgs.add(SimpleVo.newOne(orgNode));
        }
        Map<Long, Pair<Boolean, Long>> dataMap = ExchangeQueryHelper.queryOrgRate(modelId, getScenarioId(), getYearId(), getPeriodId(), orgs);
        dataMap.forEach((k, v) -> {
            // The first value of each pair decides whether the org is reported; the org names are
            // joined with commas into one message.
            if (v.p1) {
                orgNameList.add(orgIdAndNameMap.get(k));
            }
        });
        if (orgNameList.size() > 0) {
            errorMessages.add(String.format(ResManager.loadKDString("%s组织,折算币不能执行公式取数！", "DataCollectedNewPlugin_23", "fi-bcm-formplugin", new Object[]{}), orgNameList.stream().collect(Collectors.joining(","))));
        }
    }

    /**
     * Checks the data period only when model parameter CM012 is enabled; otherwise no period
     * message is added.
     */
    private void checkPeriodStatus(List<String> errorMessages) {
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (isEnable) {
            List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) this.param.get("dataCollectTemps");
            Map<String, String> orgNumberMap = new HashMap<>(16);
            for (HashMap<String, Object> dataCollectTemp : dataCollectTemps) {
                String orgNumber = dataCollectTemp.get("EntityNumber").toString();
                String orgName = dataCollectTemp.get("EntityName").toString();
                orgNumberMap.put(orgNumber, orgName);
            }
            // keySet is a view, so removeAll below also removes those entries from orgNumberMap;
            // the remaining numbers still map to their names.
            Set<String> orgNumbers = orgNumberMap.keySet();
            // Orgs returned here have an open data period and pass; the rest are named in the
            // error.
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgNumbers, getScenarioId(), getYearId(), getPeriodId(), "datastatus");
            orgNumbers.removeAll(periodOpenOrgSet);
            if (orgNumbers.size() > 0) {
                // Names go through distinct, so two numbers sharing one name are reported once.
                List<String> orgName = orgNumbers.stream().map(x -> orgNumberMap.get(x)).distinct().collect(Collectors.toList());
                errorMessages.add(String.format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。", "DataCollectedNewPlugin_7", "fi-bcm-formplugin", new Object[]{}), String.join(",", orgName)));
            }
        }
    }

    /**
     * Adds an error naming each requested org whose flow status counts as submitted.
     */
    private void checkMcStatus(List<String> errorMessages) {
        Set<Long> orgIds = new HashSet<>(16);
        Map<Long, String> orgMap = new HashMap<>(16);
        List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) this.param.get("dataCollectTemps");
        for (HashMap<String, Object> dataCollectTemp : dataCollectTemps) {
            Long orgId = LongUtil.toLong(dataCollectTemp.get("EntityId"));
            String orgName = dataCollectTemp.get("EntityName").toString();
            orgIds.add(orgId);
            orgMap.put(orgId, orgName);
        }
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), orgIds, getScenarioId(), getYearId(), getPeriodId());
        List<String> orgNameList = new ArrayList<>(16);
        for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
            // Orgs with no entry in the status map are not checked.
            if (entry.getValue().getFlow().isSubmit()) {
                orgNameList.add(orgMap.get(entry.getKey()));
            }
        }
        if (orgNameList.size() > 0) {
            errorMessages.add(String.format(ResManager.loadKDString("%s组织已经提交或者归档，不允许进行公式取数。", "DataCollectedNewPlugin_8", "fi-bcm-formplugin", new Object[]{}), String.join(",", orgNameList)));
        }
    }


    /**
     * Maps each org to its base id: for example, an org with id 20 and copyfrom 10 yields 10,
     * while one with copyfrom 0 yields its own id 20.
     */
    private Set<Long> getBaseId(DynamicObjectCollection orgs) {
        Set<Long> orgIdSet = new HashSet<>(16);
        for (DynamicObject org : orgs) {
            if (org.getLong("copyfrom") == 0L) {
                orgIdSet.add(org.getLong("id"));
            } else {
                orgIdSet.add(org.getLong("copyfrom"));
            }
        }
        return orgIdSet;
    }

    /**
     * Returns the template ids the current user is denied; model managers get an empty set, so
     * nothing is removed for them.
     */
    private Set<Long> getPerm(Long modelId) {
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId),
                String.valueOf(RequestContext.get().getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            // Only entries under the NO permission index are collected; other permission types are
            // ignored.
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

    /**
     * Reads the model number from the request each time, so modelNumber must be present for every
     * caller.
     */
    private String getModelNumber() {
        return this.param.get("modelNumber").toString();
    }

}
