/*
 * Builds, for the action's model, a tree of template catalogs holding the report templates the
 * current user may see, and separately returns a check status per template. getTemplateWithCatalog
 * reads catalogs and templates and swaps each template for the version that applies in the
 * requested year and period. It drops catalogs and templates listed under a no-permission entry
 * unless the user holds root rights on the model, then narrows by distribution to the requested
 * organisations and, when loading a report, by the page members in filterView. BuildCatalogTree
 * then hangs the remaining templates under their catalogs by recursion. getReportGjStatus maps
 * each requested template to its group's first version before asking ChkCheckStatusHelper for the
 * status.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;

/**
 * 描述：Excel助手模板处理类 <br>
 */
public class ExcelTemplateAction extends AbstractExcelAction {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());


    public ExcelTemplateAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * Only the catalog tree is produced through execute; getReportGjStatus is not reached from
     * here.
     */
    @Override
    public Object execute() {

        return getTemplateWithCatalog();
    }

    /**
     * 获取当前模型下有权限的模板
     */
    public List<TemplateCatalog> getTemplateWithCatalog() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", this.getModelId()));
        // Keeps catalogs of type '0' plus every root catalog with parent id 0; the roots are
        // needed because the tree is only built downward from them.
        qfBuilder.add(new QFilter("catalogtype", "=", '0').or("parent.id", "=", 0));
        // Root permission on the model bypasses both the catalog and the template no-permission
        // filters below.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        //表单目录
        DynamicObjectCollection catalogori = QueryServiceHelper.query("bcm_templatecatalog",
                "id,name,number,parent.id parent_id,longnumber,sequence", qfBuilder.toArray(), "sequence ASC");
        DynamicObjectCollection catalogs = new DynamicObjectCollection();
        if (!adminUserBol) {
            // 模板目录权限，排除无权限的目录
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
                    String.valueOf(this.getModelId()), RequestContext.get().getUserId());
            // Only NO entries exclude a catalog; the children of an excluded catalog also vanish
            // from the result, since the tree is walked downward from kept nodes only.
            List<Long> noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            for (DynamicObject obj : catalogori) {
                if (!noPerms.contains(obj.getLong("id"))) {
                    catalogs.add(obj);
                }
            }
        } else {
            catalogs.addAll(catalogori);
        }

        boolean isloadReport = false;
        if (this.param.containsKey("isLoadReport")) {
            // The cast requires a Boolean value; a missing key leaves the plain listing mode.
            isloadReport = (Boolean) this.param.get("isLoadReport");
        }

        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model_id", "=", this.getModelId()));

        int usageType = 0;
        if (this.param.containsKey("usageType")) {
            // A missing key or 0 lists templates of every usage; any other value is compared as a
            // string with the usage field, e.g. 2 becomes "2".
            usageType = (int) this.param.get("usageType");
        }
        if (usageType != 0) {
            QFilter usageFilter = new QFilter("usage", "=", Integer.toString(usageType));
            qFilters.add(usageFilter);
        }
        DynamicObjectCollection tempData = QueryServiceHelper.query("bcm_templateentity",
                "id,name,number,isonlyread,versionnumber,templatecatalog,status,usage,modifytime," +
                        "effectivedate,expiringdate", qFilters.toArray(new QFilter[0]), "id asc");
        //版本适配
        Set<Long> tempIds = tempData.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Maps each queried id to the id of the version valid in the given year and period; only
        // the values are used afterwards, so several ids that resolve to the same version yield it
        // once in the cache query.
        Map<Long, Long> templateIds2 = TemplateUtil.getRightTplIdByVersioned(this.getModelId(), (Long) param.get("yearid"),
                (Long) param.get("periodid"), tempIds);

        List<Long> tempIdsByVersion = templateIds2.values().stream().collect(Collectors.toList());
        //获取当前用户有查看权限的表单
        Set<Long> noPermTempIds = getNoPerm(this.getModelId());
        // Admins skip this filter; getNoPerm itself also returns an empty set for model managers.
        List<Long> rightTempIds = tempIdsByVersion
                .stream().filter(x -> adminUserBol || !noPermTempIds.contains(x)).collect(Collectors.toList());

        Map<Long, Set<Long>> distributeMap = new HashMap<>(16);
        // Without orgNodeIds the map stays empty, so no template has a distribution entry; that
        // only matters in load-report mode, where such templates are dropped.
        if (this.param.containsKey("orgNodeIds")) {
            Set<Long> orgBaseIds = ((List<Long>) this.param.get("orgNodeIds")).stream().collect(Collectors.toSet());
            // 已分发模板与组织关系数据集合
            distributeMap = getDistributeMapFromCacheNew(this.getModelId(), new HashSet<>(templateIds2.values()), orgBaseIds);
            // Narrows each template's organisations to the requested ones, so a template
            // distributed only elsewhere ends with an empty set and is skipped in the loop.
            distributeMap = delNoOrgMember(distributeMap, orgBaseIds);
        }

        // Only templates that passed the permission filter reach the cache; the order it returns
        // is kept within each catalog.
        List<TemplateModel> models = ReportRedisCache.queryTemplateModelFromCache(
                rightTempIds.stream().collect(Collectors.toSet()), this.getModelId(), false);
        List<ReportTemplate> templates = new ArrayList<>(models.size());

        //模型中是否存在CurrentYear成员
        boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear",
                "bcm_fymembertree", String.valueOf(this.getModelId()));

        for (TemplateModel model : models) {
            // 筛选出与组织有分发关系的模板
            Set<Long> entityIdSet = distributeMap.get(model.getId());
            //查看表单时校验页面维度范围
            if (isloadReport) {
                // In load-report mode a template is dropped when any page member in filterView
                // lies outside its range, where the CurrentYear/LastYear and
                // CurrentPeriod/LastPeriod fallbacks apply only if isNewModel is set, or when it
                // has no distributed organisation in range.
                boolean flag = handleTemplateViewPageDim(model, (Map) this.param.get("filterView"), isNewModel);
                if (flag) {
                    continue;
                }
                if (null == entityIdSet || entityIdSet.isEmpty()) {
                    continue;
                }
            } else if (null == entityIdSet || entityIdSet.isEmpty()) {
                // In listing mode a missing distribution drops the template only when a non-empty
                // organisation list was given; orgNodeIds=[] keeps every template.
                if (this.param.containsKey("orgNodeIds") && ((List) this.param.get("orgNodeIds")).size() > 0) {
                    continue;
                }
            }
            ReportTemplate tempViewModel = getReportTemplate(model);
            // 补充只读、版本号和用途
            Optional<DynamicObject> op = tempData.stream().filter(x -> x.getLong("id") == model.getId()).findFirst();
            if (op.isPresent()) {
                tempViewModel.setReadonly(op.get().getBoolean("isonlyread"));
                tempViewModel.setVersionNumber(op.get().getLong("versionnumber"));
                tempViewModel.setUsage(op.get().getInt("usage"));
            }
            templates.add(tempViewModel);
        }
        // 构建树形目录网
        List<DynamicObject> catalogRootNodes = catalogs.stream().filter(
                x -> x.getLong("parent_id") == 0L).collect(Collectors.toList());
        // Only catalogs with parent id 0 start the tree; templates whose catalog is not reachable
        // from a kept root appear nowhere in the result.
        List<TemplateCatalog> result = new ArrayList<>(catalogRootNodes.size());
        for (DynamicObject catalog : catalogRootNodes
        ) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent_id"));
            currentCatalog.setTemplates(templates.stream()
                    .filter(k -> k.getTemplateCatalogId() == catalog.getLong("id"))
                    .collect(Collectors.toList()));
            //递归
            this.BuildCatalogTree(currentCatalog, catalogs, templates);
            result.add(currentCatalog);
        }
        return result;
    }

    /**
     * Returns, for each id in templateIds, the first value of the status pair for the single
     * organisation entityId in the given scenario, year, period, currency and consolidation
     * scheme; keys are the requested ids even when the lookup uses another version's id.
     */
    public Map<Long, Integer> getReportGjStatus() {
        Long orgId = LongUtil.toLong(this.param.get("entityId"));
        Long yearId = LongUtil.toLong(this.param.get("yearId"));
        Long scenarioId = LongUtil.toLong(this.param.get("scenarioId"));
        Long periodId = LongUtil.toLong(this.param.get("periodId"));
        Long currencyId = LongUtil.toLong(this.param.get("currencyId"));
        Long cslschemeId = LongUtil.toLong(this.param.get("cslschemeId"));
        List<Long> templateIds = (List<Long>) this.param.get("templateIds");
        Boolean isEcCurrency = false;
        Set<Long> orgs = new HashSet<>(16);
        orgs.add(orgId);
        IDNumberTreeNode memberCur = MemberReader.findMemberById(this.getModelId(), "bcm_currencymembertree", currencyId);
        if (null != memberCur) {
            // Choosing EC or DC means the organisation's own currency is meant; a currency member
            // that is not found leaves this false.
            isEcCurrency = CurrencyEnum.EC.number.equals(memberCur.getNumber()) || CurrencyEnum.DC.number.equals(memberCur.getNumber());
        }
        //组织本位币集合
        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(this.getModelId(), orgs, yearId, periodId);
        Map<Long, Long> orgId2CurId = new HashMap<>();
        org_curr.forEach((k, v) -> {
            orgId2CurId.put(k, v.getLong("id"));
        });
        Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(this.getModelId(), orgs, yearId, scenarioId,
                periodId, orgId2CurId, cslschemeId);
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                "id, number, versionnumber, group", new QFBuilder("id", "in", templateIds).toArray());
        // Maps group to requested id; Collectors.toMap throws IllegalStateException when two
        // requested templates share a group, so the ids must come from distinct groups.
        Map<Long, Long> group2Id = templates.stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));
        // Reads the version-1 template of each group and turns it into requested id to
        // first-version id, e.g. requested 301 in group 9, whose version 1 is 120, gives 301 to
        // 120.
        DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity", "id,number,group",
                new QFilter[]{new QFilter("group", "in", group2Id.keySet()), new QFilter("versionnumber", "=", BigDecimal.ONE)});
        HashMap<Long, Long> tmpId2FirVerTmpIdMap = new HashMap<>(firstVersionTmps.size());
        firstVersionTmps.forEach(t -> {
            tmpId2FirVerTmpIdMap.put(group2Id.get(t.getLong("group")), t.getLong("id"));
        });
        Map<Long, Integer> result = new HashMap<>(16);
        for (Long l : templateIds) {
            long temId = l;
            long searchId = temId;
            // The status lookup uses the group's first version id; a template without one is
            // looked up under its own id.
            if (tmpId2FirVerTmpIdMap.containsKey(temId)) {
                searchId = tmpId2FirVerTmpIdMap.get(temId);
            }
            if (isEcCurrency && org_curr.get(orgId) != null) {
                // When EC/DC was chosen but the organisation has no currency record for that year
                // and period, the given currency is kept.
                currencyId = org_curr.get(orgId).getLong("id");
            }
            boolean isEC = isEcCurrency;
            if (org_curr.get(orgId) != null) {
                // isEC holds when EC or DC was chosen or the given currency equals the
                // organisation's currency; because currencyId was replaced above in the EC/DC
                // case, both conditions agree then.
                isEC = isEcCurrency || currencyId == org_curr.get(orgId).getLong("id");
            }
            Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(cslschemeId.toString(), orgId.toString(), searchId,
                    currencyId.toString(), statusMap, isEC);
            // Only p1 of the returned pair is kept.
            result.put(temId, checkresult.p1);
        }
        return result;
    }

    /**
     * Depth-first: gives currentCatalog as children every catalog whose parent_id equals its id,
     * each with the templates of that catalog, then recurses into each child; a catalog without
     * children gets an empty list, and every level scans all catalogs and templates again.
     */
    private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs, List<ReportTemplate> templates) {

        List<TemplateCatalog> childCatalog = catalogs.stream().filter(x -> x.getLong("parent_id") == (currentCatalog.getId())
        ).map(x -> {
            TemplateCatalog catalog1 = new TemplateCatalog();
            catalog1.setId(x.getLong("id"));
            catalog1.setName(x.getString("name"));
            catalog1.setNumber(x.getString("number"));
            catalog1.setLongNumber(x.getString("longnumber"));
            catalog1.setDesq(x.getInt("sequence"));
            catalog1.setParentId(x.getLong("parent_id"));
            catalog1.setTemplates(templates.stream()
                    .filter(k -> k.getTemplateCatalogId() == x.getLong("id"))
                    .collect(Collectors.toList()));
            return catalog1;
        }).collect(Collectors.toList());
        currentCatalog.setChilderns(childCatalog);
        for (TemplateCatalog catalog : childCatalog
        ) {
            this.BuildCatalogTree(catalog, catalogs, templates);
        }
    }

    /**
     * 获取组织范围内的组织与模板分发关系
     *
     * @param distributeMap         分发模板与组织集合
     * @param orgRangeBaseMember 组织范围内组织基础Id
     */
    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        // retainAll changes the caller's sets in place; entries with a null or empty set are left
        // out, while a set emptied by retainAll is still put in.
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && v.size() != 0) {
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // modelId arrives as Object and is turned into a Long through its string form, so its
        // toString must be a decimal number.
        Map<Long, Set<Long>> dispenseMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(
                Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);

        return dispenseMap;
    }

    /**
     * 检查模板是否超出页面维度范围，超出时返回true
     */
    private boolean handleTemplateViewPageDim(TemplateModel templateModel, Map<String, Long> filterView, boolean isNewModel) {
        // No filterView means no page restriction, so the template is kept.
        if (null == filterView || filterView.isEmpty()) {
            return false;
        }
        // Only scenario, year, period and currency are checked; a dimension absent from filterView
        // is skipped.
        List<String> dims = Lists.newArrayList(
                PresetConstant.SCENE_DIM,
                PresetConstant.FY_DIM,
                PresetConstant.PERIOD_DIM,
                PresetConstant.CURRENCY_DIM
        );

        for (String dim : dims) {
            boolean isInnerRange = true;
            Long memberid = filterView.get(dim);
            if (memberid == null) {
                continue;
            }
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
            isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, memberid);
            // In a model with a CurrentYear member, a year outside the range still passes when the
            // range covers CurrentYear or LastYear; periods likewise pass with CurrentPeriod or
            // LastPeriod.
            if (!isInnerRange && isNewModel && PresetConstant.FY_DIM.equals(dim)) {
                isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "CurrentYear", templateModel.getModelId()))
                        || TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "LastYear", templateModel.getModelId()));
            } else if (!isInnerRange && isNewModel && PresetConstant.PERIOD_DIM.equals(dim)) {
                isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "CurrentPeriod", templateModel.getModelId()))
                        || TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "LastPeriod", templateModel.getModelId()));
            } else if (!isInnerRange && PresetConstant.CURRENCY_DIM.equals(dim)) {
                //不匹配情况下 判断币别是否是本位币
                IDNumberTreeNode currencyMem = MemberReader.findMemberById(this.getModelId(), entity, memberid);
                if (null != currencyMem) {
                    // For DC or EC the check is repeated against the first requested
                    // organisation's currency; with several orgNodeIds the HashSet's iteration
                    // order decides which one, and without a currency record the mismatch stands.
                    if ("DC".equals(currencyMem.getNumber()) || "EC".equals(currencyMem.getNumber())) {
                        // orgNodeIds is read without a containsKey check, so it must be in param
                        // whenever a DC or EC currency misses the range.
                        Set<Long> orgIds = ((List<Long>) this.param.get("orgNodeIds")).stream().collect(Collectors.toSet());
                        if (orgIds.size() > 0) {
                            Long orgId = orgIds.iterator().next();
                            Map<Long, DynamicObject> cur_orgdys = DimensionUtil.getCurrencyDynasByModelId(
                                    this.getModelId(), orgIds, filterView.get(PresetConstant.FY_DIM), filterView.get(PresetConstant.PERIOD_DIM));
                            DynamicObject cyDy = cur_orgdys.get(orgId);
                            if (null != cyDy) {
                                isInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY(entity, templateModel, memberid, cur_orgdys.get(orgId).getLong("id"));
                            }
                        }

                    }
                }
            }

            // The first dimension out of range ends the check with true.
            if (!isInnerRange) {
                return true;
            }

        }


        return false;
    }

    /**
     * Caches the id per thread under entity and number only; the model id is not part of the key,
     * so the first lookup in a thread fixes the result for that pair.
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {

        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
            return at.getLong("id");
        });

    }

    /**
     * 获取所有没有权限的表单
     *
     * @param modelId 模型ID
     * @return 表单ID
     */
    private Set<Long> getNoPerm(Long modelId) {
        // Model managers get an empty set, so nothing is filtered for them; everyone else gets
        // every id listed under the NO permission key.
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map
                = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId),
                String.valueOf(RequestContext.get().getUserId()));
        Collection<java.util.Map.Entry<String, Long>> entries = map.entries();
        for (java.util.Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

}
