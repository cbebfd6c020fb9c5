/*
 * Backs a list page that queries report adjustment data rows, saves its query conditions as
 * reusable plans and starts upgrade background jobs. Filter building starts from the form's
 * condition fields and from a map of dimension scopes that is deserialized from the page cache.
 * Process and entity conditions are handled together, then every other dimension is handled in
 * turn, and each step can short-circuit to an always-false condition. setFilter merges the built
 * filter with the list's own filters, and actionRefresh sends the same filter to the difference
 * page. Both read it through a thread-level cache so the conditions are built once per thread.
 * Hyperlink clicks open the adjustment entry form with a fully prepared adjustment model, and the
 * plan dialog's callback saves the conditions to a plan record inside a transaction.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.query.AdjustQueryService;
import kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustOlapOrgUpGradleTask;
import kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustSummoryUpGradleTask;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections.map.HashedMap;

/**
 * 调整表数据查询插件
 *
 */
public class AbstractRptAdjustQueryPlugin extends AbstractAdjustBaseListPlugin implements MainPage {

    /**
     * Page cache key whose value is a Base64-serialized map from F7 key (see getF7Key) to
     * DimensionScope; getF7ModelCache reads it.
     */
    protected final static String f7MapCACHEKEY = "f7MapCacheKey";
    /**
     * Entry collection on the plan entity; actionSave writes one row per dimension member
     * condition into it.
     */
    protected final static String comDImEntry = "commembentry";
    /**
     * Callback id used by btn_save; closedCallBack routes it to actionSave with isSave false,
     * which creates a new plan with the current user as creator.
     */
    private static final String action_save = "action_save";
    /**
     * Callback id used by btn_base; it routes to actionSave with isSave true, and showBasePage
     * pre-fills the dialog with the current plan's number, name, description and id.
     */
    private static final String action_base = "action_base";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractRptAdjustQueryPlugin.class);

    
    /**
     * Null until getF7ModelCache first deserializes it; after that, later page-cache writes are
     * not seen unless setF7DimModels replaces it.
     */
    private Map<String, DimensionScope> f7DimModels;

    /**
     * Created on first use by getAdjustQueryService for the current model id, then reused for this
     * plugin instance.
     */
    private AdjustQueryService adjustQueryService;

    @Override
    public void afterCreateNewData(EventObject e) {
        // After the parent has set up the new data, the list's package-data listener is attached
        // and the model id from the form parameters is copied into both the "model" field and the
        // page cache.
        super.afterCreateNewData(e);
        BillList billList = (BillList) getControl("billlistap");
        billList.addPackageDataListener(this::packData);
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        getModel().setValue("model", modelId);
        // billListHyperLinkClick reads this cached value back when it passes KEY_MODEL_ID to the
        // entry form.
        getPageCache().put("KEY_MODEL_ID", modelId);
    }

    /**
     * 控制列显隐
     * @return
     */
    private Map<String, Pair<String, Boolean>> controlForCreateListColumns() {
        // 如果过滤条件的状态选择只有1个时，下钻打开的表折叠界面就只呈现1个表，不呈现表多选控件；否则，弹出实体表多选框
        Map<String, Pair<String, Boolean>> map = new HashedMap(16);
        // Builds a map from list field key to (caption, single-valued flag);
        // beforeCreateListColumns applies it. The caption is null for the two condition fields, so
        // those columns keep their own caption.
        boolean isOne = false;
        for (String key : Lists.newArrayList("status", "journaltype")) {
            String status = (String) getModel().getValue(key);
            // A value counts as one selection only after blank pieces are dropped. For example,
            // "A, ," gives a count of 1 and "A,B" gives 2.
            if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim())) {
                // 查询条件里没有清除，但是过滤掉，有一些换行，空格
                long count = Arrays.stream(status.split(",")).filter(e -> !StringUtils.isEmpty(e.trim())).count();
                if (count == 1L) {
                    isOne = Boolean.TRUE;
                }
            }
            map.put("adjust." + key, Pair.onePair(null, isOne));
            // Reset so each key's flag depends only on its own field value.
            isOne = false;
        }
        // One entry per dimension scope, so every F7 dimension column gets the dimension name as
        // caption and is flagged when its scope resolves to exactly one member id.
        for (DimensionScope dimScope : getF7ModelCache().values()) {
            String colkey;
            // Columns of the user-defined member tree are keyed by their mapped field; all other
            // dimensions are keyed by their number, lower-cased with the English locale to match
            // list field keys.
            if ("bcm_userdefinedmembertree".equals(dimScope.getDimension().getMembermodel())) {
                colkey = dimScope.getDimension().getFieldmapped().toLowerCase(Locale.ENGLISH) + ".number";
            } else {
                colkey = dimScope.getDimension().getNumber().toLowerCase(Locale.ENGLISH) + ".number";
            }
            map.put(colkey, Pair.onePair(dimScope.getDimension().getName(), dimScope.getResolveScopeIds().size() == 1));
        }
        return map;
    }


    /**
     * 从基础设置的 pagecache 中取 名称因子对应的维度全成员id集合
     *
     * @return
     */
    protected Map<String, DimensionScope> getF7ModelCache() {
        // Deserializes only on the first call. If setF7DimModels has already supplied a map, the
        // page cache is not read at all.
        if (f7DimModels == null) {
            f7DimModels = SerializationUtils.deSerializeFromBase64(getPageCache().get(f7MapCACHEKEY));
        }
        return f7DimModels;
    }

    /**
     * Replaces the in-memory scope map; the page cache entry is left unchanged.
     */
    protected void setF7DimModels(Map<String, DimensionScope> f7DimModels) {
        this.f7DimModels = f7DimModels;
    }

    /**
     * 根据条件构造queryadjust的过滤器；
     */
    private QFBuilder queryRptAdjustDataFilterCache() {
        // Stores the built QFBuilder in ThreadCache under a fixed key. A later call on the same
        // thread gets the stored builder back instead of re-reading the form, so setFilter and
        // actionRefresh see the same conditions.
        return ThreadCache.get("queryRptAdjustDataFilterCache", () -> queryRptAdjustDataFilter());
    }

    /**
     * Adds conditions on the adjustment header. Status is a comma-separated multi-value that
     * becomes an "in" condition. Journal type is matched exactly. The journal number is matched as
     * a trimmed substring with "like".
     */
    private void getCommonFilter(QFBuilder qf) {
        String status = (String) getModel().getValue("status");
        // A value of ",," is treated as no selection, so no status condition is added.
        if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim()) && !",,".equals(status.trim())) {
            qf.and(new QFilter("adjust.status", "in", status.split(",")));
        }
        Lists.newArrayList("journaltype").forEach(k -> {
            String value = (String) getModel().getValue(k);
            if (StringUtils.isNotEmpty(value)) {
                qf.and(new QFilter("adjust." + k, "=", value));
            }
        });
        // 调整单号
        String journalnumber = (String) getModel().getValue("journalnumber");
        if (!StringUtils.isEmpty(journalnumber) && StringUtils.isNotEmpty(journalnumber.trim())) {
            qf.and(new QFilter("adjust.number", "like", "%" + journalnumber.trim() + "%"));
        }
        // 创建人，创建时间；修改人，修改时间；复核人，复核时间
        addNameAndTimeFilter("creator", "createtime", qf);
        addNameAndTimeFilter("modifier", "modifytime", qf);
        addNameAndTimeFilter("reviewer", "reviewtime", qf);
    }

    /**
     * Adds the process and entity conditions and returns false when they can match no rows; the
     * caller then adds 1 = 0. The process numbers are first expanded and then split into merge
     * processes (key true, members of the org-related pool) and other processes (key false).
     */
    private boolean dealAdjustQuerySpecialFilter(QFBuilder qfBuilder) {
        DimensionScope processScope = getF7ModelCache().get(getF7Key("bcm_processmembertree", DimTypesEnum.PROCESS.getNumber()));
        Set<String> processScopeNumbers = processScope.getResolveScopes();
        // Expands aggregate process numbers in place, so the later checks see the component
        // members as well.
        dealProcessMember(processScopeNumbers);
        String bussnesstype = (String) getModel().getValue("bussnesstype");
        if (StringUtils.isNotEmpty(bussnesstype)) {
            // A chosen business type narrows the processes to its single process number. For
            // example, scope {"EJE"} with a business type whose process number is not "EJE"
            // returns false immediately.
            String processNumber = BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber();
            if (!processScopeNumbers.isEmpty() && !processScopeNumbers.contains(processNumber)) {
                // 过程和业务类型无交集，直接返回false
                return false;
            }
            processScopeNumbers.clear();
            processScopeNumbers.add(processNumber);
        }
        Map<Boolean, Set<String>> process = new HashMap<>();
        DynamicObject mergeOrg = (DynamicObject) getModel().getValue("entity");
        // With a merge organization chosen, only merge processes are kept, and an empty process
        // scope falls back to the whole pool; all of them go under key true.
        if (mergeOrg != null) {
            Long dimId = getAdjustQueryService().getCxt().getDimensionByNumber("Entity").getId();
            // The permission service is asked about the chosen organization against the Entity
            // dimension id; when hasNoPerm returns true, no rows can match.
            if (PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dimId, mergeOrg.getLong("id"))) {
                // 无权限情况下，直接返回false
                return false;
            }
            if (!processScopeNumbers.isEmpty()) {
                processScopeNumbers.removeIf(e -> !OrgRelaProcessMembPool.isRelaProcess(e));
                if (processScopeNumbers.isEmpty()) {
                    return false;
                }
            } else {
                processScopeNumbers = OrgRelaProcessMembPool.getRelaProcessMembPool();
            }
            process.put(true, processScopeNumbers);
        }
        // Without a merge organization, an empty scope means every business type's process number,
        // and the numbers are split by pool membership into the true and false groups.
        if (process.isEmpty()) {
            processScopeNumbers = processScopeNumbers.isEmpty()
                    ? Arrays.stream(BusinessTypeEnum.values()).map(BusinessTypeEnum::getProcessNumber).collect(Collectors.toSet()) : processScopeNumbers;
            processScopeNumbers.forEach(
                    e -> process.computeIfAbsent(OrgRelaProcessMembPool.isRelaProcess(e), k -> new HashSet<>()).add(e)
            );
        }

        DimensionScope entityScope = getF7ModelCache().get(getF7Key("bcm_entitymembertree", DimTypesEnum.ENTITY.getNumber()));
        Set<Long> olapOrgIds = entityScope.getResolveScopeIds();
        boolean isSelectOrg = true;
        if (!CollectionUtils.isEmpty(olapOrgIds)) {
            // The type tells getOlapOrgs which numbers to collect: 2 when both groups exist, 1 for
            // merge processes only, 3 for the others only. For example, a chosen merge
            // organization leaves only key true, which gives 1.
            int type = process.size() == 2 ? 2 : (process.containsKey(true) ? 1 : 3);
            // The value 0 tells getOlapOrgs not to restrict by merge organization.
            Collection<String> olapOrgs = getOlapOrgs(olapOrgIds, mergeOrg != null ? mergeOrg.getLong("id") : 0L, type);
            if (olapOrgs.isEmpty()) {
                return false;
            }
            qfBuilder.and("olaporg", "in", olapOrgs);
        } else {
            // Member conditions that resolved to no ids mean the entity selection matches nothing.
            if (!CollectionUtils.isEmpty(entityScope.getDimensionMembers())) {
                // 合并主体成员排除条件不为空，且olap成员id集合为空，直接返回
                return false;
            }
            if (mergeOrg != null) {
                qfBuilder.and("adjust.entity.number", "=", mergeOrg.getString("number"));
            } else {
                // With neither entity ids nor a merge organization, the entity restriction comes
                // from the permission filters built per group below.
                isSelectOrg = false;
            }
        }
        // Process numbers are turned into ids per group, and ids without permission are removed;
        // an empty map here means no process group existed at all.
        Map<Boolean, List<Long>> processIdsMap = getProcessIds(process, processScope.getDimension());
        if (processIdsMap.isEmpty()) {
            return false;
        }
        if (isSelectOrg) {
            // An entity condition is already in place, so the ids of both groups are simply
            // combined into one "in" condition.
            List<Long> prs = new ArrayList<>(processIdsMap.size());
            processIdsMap.forEach((isMerge, processIds) -> prs.addAll(processIds));
            qfBuilder.and("process", "in", prs);
        } else {
            // 按合并过程与非合并过程分别构造带权限的过滤条件，再取并集
            List<QFilter> list = new ArrayList<>(2);
            processIdsMap.forEach((isMerge, processIds) -> {
                // Merge-process rows are checked for permission on the adjustment header's entity,
                // and other rows on the row's own entity; the two filters are ORed so a row passes
                // if it fits either group.
                QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId())
                        .getHasPermFilterIncludeIds(entityScope.getDimension().getId(), isMerge ? "adjust.entity" : "entity", Collections.singleton(0L));
                list.add(new QFilter("process", "in", processIds).and(readOrWritePermFilter));
            });
            QFilter qf = list.size() == 2 ? list.get(1).or(list.get(0)) : list.get(0);
            qfBuilder.add(qf);
        }
        return true;
    }

    /**
     * Returns the same keys as proMap with process ids instead of numbers. Ids found without
     * permission are removed from every group, and a group can end up as an empty list while its
     * key stays.
     */
    private Map<Boolean, List<Long>> getProcessIds(Map<Boolean, Set<String>> proMap, Dimension dimension) {
        Map<Boolean, List<Long>> p = new HashMap<>(16);
        Set<Long> sets = new HashSet<>(16);
        proMap.forEach((k, v) -> {
            List<Long> processIds = AdjustCheckServiceHelper.transfNum2Ids(getAdjustQueryService().getCxt().getModelNumber(),
                    "Process", v);
            p.put(k, processIds);
            sets.addAll(processIds);
        });
        // The permission check runs once over the union of all groups rather than once per group.
        Set<Long> noPerms = PermissionServiceImpl.getInstance(getModelId())
                .matchNoPermMembers(dimension.getId(), dimension.getMembermodel(), sets);
        if (!noPerms.isEmpty()) {
            Iterator<Boolean> iterator = p.keySet().iterator();
            while (iterator.hasNext()) {
                p.get(iterator.next()).removeAll(noPerms);
            }
        }
        return p;
    }

    /**
     * 生成获取调整表数据的过滤条件
     *
     * @return
     */
    public QFBuilder queryRptAdjustDataFilter() {
        // Always starts with the model condition. Any step that finds no possible match returns
        // the builder with 1 = 0 added, so the list shows nothing rather than unfiltered data.
        Long modelId = getModelId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        getCommonFilter(qfBuilder);
        // 过程，与合并主体逻辑较为复杂，单独补充规则
        if (!dealAdjustQuerySpecialFilter(qfBuilder)) {
            // Conditions added before this point stay on the builder; the extra 1 = 0 alone makes
            // the result empty.
            return qfBuilder.add("1", "=", 0);
        }
        for (DimensionScope dimScope : getF7ModelCache().values()) {
            Dimension dim = dimScope.getDimension();
            String dimNumber = dim.getNumber();
            String entitySign = dim.getMembermodel();
            // System dimensions are stored in a column named by the dimension number; other
            // dimensions use their mapped field.
            String colkey = dim.isIssys() ? dim.getNumber().toLowerCase(Locale.ENGLISH) : dim.getFieldmapped().toLowerCase(Locale.ENGLISH);
            if (DimTypesEnum.PROCESS.getNumber().equals(dimNumber) || DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                // 过程与组织已经做了 取交集 + 权限过滤，跳过
                continue;
            }
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber)) {
                // 只取录入调整
                qfBuilder.add(colkey + ".datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex());
            }
            Set<Long> memberIds = dimScope.getResolveScopeIds();
            // Adds base and shared-member ids, so a condition on one occurrence of a shared member
            // also matches its other occurrences.
            dealAllShareMemberId(modelId, entitySign, memberIds);
            if (CollectionUtils.isEmpty(memberIds)) {
                // Year, period and scenario must resolve to ids. A scope that had member
                // conditions yet resolved to none also means no match.
                if (Sets.newHashSet(DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber()).contains(dimNumber)
                        || !CollectionUtils.isEmpty(dimScope.getDimensionMembers())) {
                    // 年，期间，情景 维度不能缺失，有成员条件却解析不出成员时也无数据；直接返回0
                    return qfBuilder.add("1", "=", 0);
                }
                // With no member condition at all, the dimension is still limited to the members
                // the user has permission on.
                QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId())
                        .getHasPermFilterIncludeIds(dim.getId(), colkey, Collections.singleton(0L));
                qfBuilder.add(readOrWritePermFilter);
            } else {
                // 有权限过滤，不可缺失；否则，直接返回0
                Set<Long> needrms = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(dim.getId(), dim.getMembermodel(), memberIds);
                memberIds.removeAll(needrms);
                if (CollectionUtils.isEmpty(memberIds)) {
                    return qfBuilder.add("1", "=", 0);
                }
                qfBuilder.add(new QFilter(colkey, "in", memberIds));
            }
        }
        // Non-admin users also lose every adjustment listed under the NOPERM class for this model
        // and user.
        if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
            // 调整单权限校验，排除无权限的调整单id集合
            Map<String, Collection<Long>> permissionMap = PermClassEntityHelper.getPermissionMapBatch("bcm_rptadjust",
                    getModelId() + "", RequestContext.getOrCreate().getUserId()).asMap();
            Collection<Long> noPermList = permissionMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
            if (!CollectionUtil.isEmpty(noPermList)) {
                qfBuilder.add("adjust", "not in", noPermList);
            }
        }
        //添加不为空的过滤
        qfBuilder.add("adjust.number", "is not null", null);
        qfBuilder.add("currency.number", "is not null", null);
        return qfBuilder;
    }

    /**
     * The start and end bounds are inclusive and independent, so either one alone gives an
     * open-ended range; beforeRefreshCheck makes sure that start is not after end.
     */
    private void addNameAndTimeFilter(String operatorSign, String timeSign, QFBuilder filter) {
        String oper = (String) getModel().getValue(operatorSign + "name");
        if (StringUtils.isNotEmpty(oper) && StringUtils.isNotEmpty(oper.trim())) {
            filter.add("adjust." + operatorSign + ".name", "like", "%" + oper.trim() + "%");
        }
        Date startTime = (Date) getModel().getValue(timeSign + "start");
        if (startTime != null) {
            filter.add("adjust." + timeSign, ">=", startTime);
        }
        Date endTime = (Date) getModel().getValue(timeSign + "end");
        if (endTime != null) {
            filter.add("adjust." + timeSign, "<=", endTime);
        }
    }

    /**
     * Mutates the given set by adding component members of aggregate process numbers. For example,
     * {"SEJE"} becomes {"SEJE","EICA","EIT","EOE","ECF","EOther","EJE"}. "RAdj" or "ERAdj" each
     * add both of these numbers.
     */
    private void dealProcessMember(Set<String> memberNumbers) {
        if (!CollectionUtils.isEmpty(memberNumbers)) {
            Set<String> pNumbers = memberNumbers.stream().filter(e -> "EJET".equals(e) || "SEJE".equals(e) || "RAdj".equals(e) || "ERAdj".equals(e))
                    .collect(Collectors.toSet())
                    .stream().map(e -> {
                        if ("EJET".equals(e)) {
                            return Arrays.asList("DEJE", "EICA", "EIT", "EOE", "ECF", "EOther", "EJE");
                        } else if ("SEJE".equals(e)) {
                            return Arrays.asList("EICA", "EIT", "EOE", "ECF", "EOther", "EJE");
                        }
                        return Arrays.asList("RAdj", "ERAdj");
                    }).flatMap(e -> e.stream()).collect(Collectors.toSet());
            memberNumbers.addAll(pNumbers);
        }
    }

    /**
     * 按类型获取对应olap坐标维度成员编码集合；
     *
     * @param memberIds 合并组织id集合
     * @param mergeOrg  合并组织id
     * @param type      过程类型；1：合并，3：录入，2：包含两者
     * @return olap组织编码集合
     */
    public Collection<String> getOlapOrgs(Set<Long> memberIds, Long mergeOrg, int type) {
        // Collects OLAP organization numbers for the given entity member ids, keyed by the
        // organization id they belong to. Groups whose key has no permission are dropped, and the
        // remaining numbers are flattened into one set.
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptySet();
        }
        Map<Long, Set<String>> olapMaps = new HashMap<>(16);
        for (Long memberId : memberIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getAdjustQueryService().getCxt().getModelNumber(), memberId);
            // Members that are not found or have no parent are skipped.
            if (node == IDNumberTreeNode.NotFoundTreeNode || node.getParent() == null || node.getParent() == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // When the parent's long number equals its own number, the node's own number is used,
            // and a given merge organization must be the node itself.
            if (node.getParent().getLongNumber().equals(node.getParent().getNumber())) {
                if (mergeOrg != 0 && !mergeOrg.equals(node.getId())) {
                    continue;
                }
                olapMaps.computeIfAbsent(node.getId(), k -> new HashSet<>(16)).add(node.getNumber());
            } else {
                // Otherwise the parent is the merge organization to match. Type 1 or 2 adds the
                // parent-son number under the parent id, and type 2 or 3 adds the node's own
                // number under the node id, so type 2 adds both.
                if (mergeOrg != 0 && !mergeOrg.equals(node.getParent().getId())) {
                    continue;
                }
                if (type <= 2) {
                    olapMaps.computeIfAbsent(node.getParent().getId(), k -> new HashSet<>(16)).add(node.getParent_SonNumber());
                }
                if (type >= 2) {
                    olapMaps.computeIfAbsent(node.getId(), k -> new HashSet<>(16)).add(node.getNumber());
                }
            }
        }
        // The permission check runs on the map keys, which are organization ids, so each removal
        // drops all numbers gathered under that id.
        Set<Long> noPermIds = PermissionServiceImpl.getInstance(getModelId())
                .matchNoPermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree", olapMaps.keySet());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(noPermIds)) {
            noPermIds.forEach(e -> olapMaps.remove(e));
        }
        return olapMaps.values().stream().flatMap(e -> e.stream()).collect(Collectors.toSet());
    }

    /**
     * Iterates over a copy because ids are added to the same set inside the loop. Each found
     * member contributes its base node id and the ids of all share nodes of that base.
     */
    private void dealAllShareMemberId(Long modelId, String entity, Set<Long> memberIds) {
        if (!CollectionUtils.isEmpty(memberIds)) {
            for (Long memberId : new HashSet<>(memberIds)) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, memberId);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    memberIds.add(node.getBaseTreeNode().getId());
                    node.getBaseTreeNode().getShareNodes().forEach(e -> memberIds.add(e.getId()));
                }
            }
        }
    }


    /**
     * Later calls reuse the first instance; the model id is read only once.
     */
    protected AdjustQueryService getAdjustQueryService() {
        if (adjustQueryService == null) {
            adjustQueryService = new AdjustQueryService(getModelId());
        }
        return adjustQueryService;
    }

    /**
     * 列表数据打包，交由查询服务处理；
     *
     * @param e
     */
    private void packData(PackageDataEvent e) {
        // Row packaging for the list is handed entirely to the query service.
        getAdjustQueryService().packData(e);
    }

    /**
     * Reused across setFilter calls; it holds the rewritten list filters followed by the built
     * adjustment conditions.
     */
    List<QFilter> qfList = new ArrayList<>();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the event already carries this same list, clearing it would also erase the input
        // being rewritten, so the call returns here.
        if(qfList == e.getQFilters()) {
            return;
        }
        qfList.clear();
        // Each incoming filter is split into its atomic parts by recombine, and each part is
        // rewritten separately.
        e.getQFilters().forEach(qFilter -> Arrays.stream(qFilter.recombine()).forEach(qf -> {
            // A "merge" not-exists filter is turned into a condition that keeps only rows whose
            // process is outside the merge-process pool.
            if(qf.getProperty().equals("merge") && "not exists".equalsIgnoreCase(qf.getCP())) {
                qfList.add(new QFilter("process.number", "not in", OrgRelaProcessMembPool.getRelaProcessMembPool()));
            } else if(qf.getProperty().contains(".number")) {
                // 处理编码字段的过滤问题，添加name相关的过滤条件；
                if(qf.getProperty().equals("merge.number")) {
                    // "merge.number" is mapped onto the adjustment header's entity number and only
                    // means something for merge processes, so each case also constrains the
                    // process number.
                    Set<String> mergeProcess = OrgRelaProcessMembPool.getRelaProcessMembPool();
                    qf = new QFilter("adjust.entity.number", qf.getCP(), qf.getValue());
                    // Is-not-null keeps only merge-process rows, and is-null or equal-to-empty
                    // keeps only the others; in both cases the rewritten entity filter itself is
                    // not added.
                    if("is not null".equalsIgnoreCase(qf.getCP())) {
                        //有值时过滤的过程成员
                        qfList.add(new QFilter("process.number", "in", mergeProcess));
                    } else if("is null".equalsIgnoreCase(qf.getCP()) || ("=".equals(qf.getCP()) && qf.getValue() == QEmptyValue.value)) {
                        //为空时
                        qfList.add(new QFilter("process.number", "not in", mergeProcess));
                    } else if("not like".equalsIgnoreCase(qf.getCP()) ||
                            "!=".equalsIgnoreCase(qf.getCP()) ||
                            "<>".equalsIgnoreCase(qf.getCP())) {
                        // Negative comparisons keep all non-merge rows plus merge rows where both
                        // the entity number and the entity name fail the comparison.
                        qfList.add(new QFilter("process.number", "not in", mergeProcess).or(
                                new QFilter("process.number", "in", mergeProcess).and(qf.and(qf.copy().getProperty().replace(".number", ".name"), qf.getCP(), qf.getValue()))
                                )
                        );
                    } else {
                        // Positive comparisons keep merge rows whose entity number or name
                        // matches.
                        qfList.add(new QFilter("process.number", "in", mergeProcess).and((qf.or(qf.copy().getProperty().replace(".number", ".name"), qf.getCP(), qf.getValue()))));
                    }
                } else if("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP()) ||
                        "<>".equalsIgnoreCase(qf.getCP())) {
                    // For other number fields a negative comparison must hold on both number and
                    // name; for example, "account.number != X" becomes number != X AND name != X.
                    qfList.add(qf.and(qf.copy().getProperty().replace(".number", ".name"), qf.getCP(), qf.getValue()));
                } else {
                    // A positive comparison may match either; for example, "account.number like
                    // %100%" also matches rows whose account.name contains 100.
                    qfList.add(qf.or(qf.copy().getProperty().replace(".number", ".name"), qf.getCP(), qf.getValue()));
                }
            } else {
                qfList.add(qf);
            }
        }));
        // Appends the conditions built from the query fields and dimension scopes, as stored in
        // the thread cache.
        qfList.addAll(queryRptAdjustDataFilterCache().toList());
        e.setQFilters(qfList);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query":
                // The list refreshes only when year, scenario and period are resolved and the time
                // ranges are ordered.
                if (beforeRefreshCheck()) {
                    actionRefresh();
                }
                break;
            case "btn_save":
                showBasePage(action_save);
                break;
            case "btn_base":
                showBasePage(action_base);
                break;
            case "btn_baselist":
                // Opens the plan list in a new main tab, passing the model id so the list can show
                // this model's plans.
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("bcm_rptadjustquery_list");
                formShowParameter.setBillFormId("bcm_rptadjustqueryplan");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("model", getModelId());
                getView().showForm(formShowParameter);
                break;
            case "btn_upgradle_olaporg":
                upgradleOlapOrgForAdjust();
                break;
            case "btn_upgradle_summory":
                upgradleSummoryForAdjust();
                break;
        }
    }

    /**
     * 升级金额式
     */
    private void upgradleSummoryForAdjust() {
        // Sends the resolved year, period and scenario member ids, picked out by member model,
        // plus the model id to the summary upgrade job; a missing scope leaves its key out of the
        // parameters.
        if (!beforeRefreshCheck()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        for (DimensionScope dimScope : getF7ModelCache().values()) {
            if (dimScope.getDimension().getMembermodel().equals("bcm_fymembertree")) {
                // 财年成员id
                params.put("yearIds", dimScope.getResolveScopeIds());
            } else if (dimScope.getDimension().getMembermodel().equals("bcm_periodmembertree")) {
                // 期间成员id
                params.put("periodIds", dimScope.getResolveScopeIds());
            } else if (dimScope.getDimension().getMembermodel().equals("bcm_scenemembertree")) {
                // 情景成员id
                params.put("scenarioIds", dimScope.getResolveScopeIds());
            }
        }
        params.put("modelId", getModelId());
        createTask(ResManager.loadKDString("升级金额式", "AbstractRptAdjustQueryPlugin_16", "fi-bcm-formplugin", new Object[0]), AdjustSummoryUpGradleTask.class.getName(), params);
    }

    /**
     * 升级入库组织
     */
    private void upgradleOlapOrgForAdjust() {
        // Same parameters as the summary upgrade, but the job is the OLAP organization upgrade
        // task; both jobs report back through the "taskcloseback" callback.
        if (!beforeRefreshCheck()) {
            return;
        }

        Map<String, Object> params = new HashMap<>(16);
        for (DimensionScope dimScope : getF7ModelCache().values()) {
            if (dimScope.getDimension().getMembermodel().equals("bcm_fymembertree")) {
                // 财年成员id
                params.put("yearIds", dimScope.getResolveScopeIds());
            } else if (dimScope.getDimension().getMembermodel().equals("bcm_periodmembertree")) {
                // 期间成员id
                params.put("periodIds", dimScope.getResolveScopeIds());
            } else if (dimScope.getDimension().getMembermodel().equals("bcm_scenemembertree")) {
                // 情景成员id
                params.put("scenarioIds", dimScope.getResolveScopeIds());
            }
        }
        params.put("modelId", getModelId());
        createTask(ResManager.loadKDString("升级入库组织", "AbstractRptAdjustQueryPlugin_15", "fi-bcm-formplugin", new Object[0]), AdjustOlapOrgUpGradleTask.class.getName(), params);
    }



    private void createTask(String taskName, String taskPath, Map<String, Object> params) {

        // A realtime job with a fresh random id that runs under the current user and language; the
        // task class name selects the job that is executed.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskPath);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // closedCallBack reads the task result under this action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * Wraps the job in a job form that can move to the background, has a timeout of 3600 and names
     * this page as its parent.
     */
    private void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * 该方法的目的是检查其他监控bar是否含有新增权限
     * 若果没有则不允许打开新增弹窗
     */
    private void checkControlPermFromOtherBar() {
        // Looks up the portal permission item of btn_addnew on the list form. The value must have
        // the form "a@b"; when it has fewer than two parts, the check is skipped.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        // 门户页控制权限，目前只有新增操作控制
        Map<String, String> entityMap = permitem.get("bcm_rptadjustquery_list");
        if (entityMap != null && entityMap.containsKey("btn_addnew")) {
            String[] perm = entityMap.get("btn_addnew").split("@");
            if (perm.length < 2) {
                return;
            }
            doCheckPermission(perm[0], perm[1]);
        }
    }


    protected boolean beforeRefreshCheck() {
        // Only the year, scenario and period scopes must resolve to at least one id; every other
        // dimension passes.
        boolean flag = getF7ModelCache().values().stream().allMatch(e -> {
            if (!DimTypesEnum.YEAR.getNumber().equals(e.getDimension().getNumber()) &&
                    !DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber()) &&
                    !DimTypesEnum.PERIOD.getNumber().equals(e.getDimension().getNumber())) {
                return true;
            }
            return !CollectionUtils.isEmpty(e.getResolveScopeIds());
        });
        if (!flag) {
            getView().showTipNotification(ResManager.loadKDString("请选择完整：情景，财年，期间维度成员。", "AbstractRptAdjustQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 过滤条件 创建时间，修改时间，复核时间
        for (String e : Arrays.asList("createtime", "modifytime", "reviewtime")) {
            Date start = (Date) getModel().getValue(e + "start");
            Date end = (Date) getModel().getValue(e + "end");
            if (start != null && end != null) {
                int compareTo = start.compareTo(end);
                if (compareTo > 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s不能大于%2$s", "AbstractRptAdjustQueryPlugin_13", "fi-bcm-formplugin", new Object[0]), getModel().getProperty(e + "start").getDisplayName().getLocaleValue(), getModel().getProperty(e + "end").getDisplayName().getLocaleValue()));
                    return false;
                }
            }
        }
        return true;
    }

    private void showBasePage(String action) {
        // Runs the portal add-new permission check before the plan dialog opens.
        checkControlPermFromOtherBar();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_adjustquerybase");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案基本信息", "AbstractRptAdjustQueryPlugin_1", "fi-bcm-formplugin", new Object[0]));
        IDataModel model = getModel();
        // Only the base action passes the existing number, name, description and plan id, so the
        // dialog opens on the current plan; the save action passes only the apply scope and the
        // model.
        if (action_base.equals(action)) {
            formShowParameter.setCustomParam("number", model.getValue("number"));
            formShowParameter.setCustomParam("name", model.getValue("name"));
            formShowParameter.setCustomParam("description", model.getValue("description"));
            formShowParameter.setCustomParam("id", getPageCache().get("pkId"));
        }
        formShowParameter.setCustomParam("applyscope", model.getValue("applyscope"));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (action_save.equals(actionId)) {
            handelBaseBack(closedCallBackEvent, false);
        } else if (action_base.equals(actionId)) {
            handelBaseBack(closedCallBackEvent, true);
        } else if ("taskcloseback".equals(actionId)) {
            // The job form returns its TaskInfo as JSON under "taskinfo". A message appears only
            // when the task has ended and its data is not blank, and the "success" flag chooses
            // between the success note and the returned error message.
            Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr =  (String)result.get("taskinfo");
                if(StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            if (dataObj.getBoolean("success")) {
                                getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "AbstractRptAdjustQueryPlugin_17", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                getView().showErrorNotification(dataObj.getString("message"));
                            }
                        }
                    }
                }
            }

        }
    }

    private void handelBaseBack(ClosedCallBackEvent closedCallBackEvent, boolean isSave) {
        // 处理 保存逻辑
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Nothing is saved when the dialog returns no data.
        if (returnData != null) {
            actionSave(returnData, isSave);
        }
    }

    private void actionSave(Map<String, Object> returnData, boolean isSave) {
        // Values from the dialog are copied into the form for the base action, or for the save
        // action when no plan has been saved yet. A repeated save action keeps the form values and
        // reads the header from returnData.
        if (isSave || (!isSave && getPageCache().get("pkId") == null)) {
            // 方案保存||方案另存为，pageCache 的 pkid 为空 插入数据;
            returnData.forEach((k, v) -> {
                getModel().setValue(k, v);
            });
        }
        // validate returns true when it has shown a message, and that stops the save.
        if (validate()) {
            return;
        }
        // Delete and insert run in one transaction, so a failed save does not leave the plan
        // deleted.
        try (TXHandle tx = TX.required("bcm_actionSave")) {
            try {
                DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustqueryplan");
                DynamicObject dyob = getModel().getDataEntity();
                // formshowparameter 为编辑态，或 pagecache pkId不为空时
                if (isSave && (OperationStatus.EDIT == getView().getFormShowParameter().getStatus()
                        || getPageCache().get("pkId") != null)) {
                    QFilter filter = new QFilter("id", "=", Long.valueOf(getPageCache().get("pkId")));
                    // 删除基本信息单据
                    DeleteServiceHelper.delete("bcm_rptadjustqueryplan", new QFilter[]{filter});
                }
                if (isSave) {
                    // The base action keeps the form's header fields, including the original
                    // creator and create time; the save action takes them from the dialog and sets
                    // the current user and time.
                    newPlan.set("name", dyob.getLocaleString("name"));
                    newPlan.set("number", dyob.getString("number"));
                    newPlan.set("applyscope", dyob.getString("applyscope"));
                    newPlan.set("description", dyob.getLocaleString("description"));
                    newPlan.set("creator", dyob.get("creator"));
                    newPlan.set("createtime", dyob.get("createtime"));
                } else {
                    newPlan.set("name", returnData.get("name"));
                    newPlan.set("number", returnData.get("number"));
                    newPlan.set("applyscope", returnData.get("applyscope"));
                    newPlan.set("description", returnData.get("description"));
                    newPlan.set("creator", RequestContext.get().getUserId());
                    newPlan.set("createtime", TimeServiceHelper.now());
                }

                // 公共字段
                newPlan.set("model", dyob.getDynamicObject("model"));
                newPlan.set("status", dyob.getString("status"));
                newPlan.set("journaltype", dyob.get("journaltype"));
                newPlan.set("modifier", RequestContext.get().getUserId());
                newPlan.set("modifytime", TimeServiceHelper.now());
                newPlan.set("entity", dyob.get("entity"));
                newPlan.set("bussnesstype", dyob.get("bussnesstype"));
                DynamicObjectCollection coll = newPlan.getDynamicObjectCollection(comDImEntry);
                Map<String, DimensionScope> f7keys = getF7ModelCache();
                // Entry rows are numbered from 1 across all dimensions in the map's iteration
                // order.
                int dseq = 1;
                for (DimensionScope dimScope : f7keys.values()) {
                    StringJoiner sjcommonfield = new StringJoiner(";");
                    for (AbstractDimensionMember dimMember : dimScope.getDimensionMembers()) {
                        // Preference-property members are not saved one by one; their common
                        // fields are joined with ";" into a single extra row per dimension.
                        if (dimMember instanceof PrefPropertyDimensionMember) {
                            sjcommonfield.add(((PrefPropertyDimensionMember) dimMember).getCommonField());
                            continue;
                        }
                        DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimScope.getDimension().getId());
                        entry.set("seq", dseq++);
                        entry.set("range", dimMember.getScope());
                        // A system-property member stores its id in pid with commembid 0; any
                        // other member stores it in commembid with pid 0.
                        if (dimMember instanceof SysPropertyDimensionMember) {
                            entry.set("commembid", 0L);
                            entry.set("pid", dimMember.getId());
                        } else {
                            entry.set("commembid", dimMember.getId());
                            entry.set("pid", 0L);
                        }
                        coll.add(entry);
                    }
                    // For example, two plain members and preference members with common fields A
                    // and B give three rows, and the last one has range VALUE_10 and commonfield
                    // "A;B".
                    if (sjcommonfield.length() > 0) {
                        DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimScope.getDimension().getId());
                        entry.set("seq", dseq++);
                        entry.set("range", RangeEnum.VALUE_10.getValue());
                        entry.set("commembid", 0L);
                        entry.set("pid", 0L);
                        entry.set("commonfield", sjcommonfield.toString());
                        coll.add(entry);
                    }
                }
                Object[] result = SaveServiceHelper.save(new DynamicObject[]{newPlan});
                // The cached id moves to the new record under the same condition that copied the
                // dialog values, and the number field is then locked.
                if (isSave || (!isSave && getPageCache().get("pkId") == null)) {
                    getPageCache().put("pkId", ((DynamicObject) result[0]).getString("id"));
                    getView().setEnable(Boolean.FALSE, "number");
                }

                String opName = isSave ? ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_3", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("另存为成功。", "AbstractRptAdjustQueryPlugin_2", "fi-bcm-formplugin", new Object[0]);
                getView().showSuccessNotification(opName);
                // 记录当前用户操作日志
                if (returnData != null) {
                    writeLog(ResManager.loadKDString("新增保存", "AbstractRptAdjustQueryPlugin_4", "fi-bcm-formplugin", new Object[0]), String.format("%1$s %2$s,%3$s", returnData.get("number"), returnData.get("name"), ResManager.loadKDString("新增保存成功", "AbstractRptAdjustQueryPlugin_5", "fi-bcm-formplugin", new Object[0])));
                }
            } catch (Throwable e) {
                // Marks the transaction for rollback and rethrows the exception, so the caller
                // still sees the failure.
                tx.markRollback();
                throw e;
            }
        }
    }

    private boolean validate() {
        // The cached plan id is copied into the form parameter, which is where the edit-mode check
        // below reads it.
        String cachePkId = getPageCache().get("pkId");
        if (cachePkId != null) {
            getView().getFormShowParameter().setCustomParam("pkId", Long.valueOf(cachePkId));
        }
        DynamicObject dyObj = getModel().getDataEntity();
        String number = dyObj.getString("number");
        String name = dyObj.getString("name");
        DynamicObject model = dyObj.getDynamicObject("model");
        StringBuilder msg = new StringBuilder();
        // Blank or whitespace-only number and name are both reported in one message.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(number.trim())) {
            msg.append(ResManager.loadKDString("请填写编码。", "AbstractRptAdjustQueryPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
            msg.append(ResManager.loadKDString("请填写名称。", "AbstractRptAdjustQueryPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        if (msg.length() > 0) {
            // 必填校验
            getView().showTipNotification(msg.toString());
            return true;
        }
        // The same completeness and time-range checks as a query also gate a save.
        if (!beforeRefreshCheck()) {
            return true;
        }
        QFilter filter1 = new QFilter("number", "=", number.trim());
        QFilter filter2 = new QFilter("name", "=", name.trim());
        QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
        // A non-zero id means edit mode. There, only the name must be unique within the model,
        // excluding this plan, while a new plan must have both a unique number and a unique name.
        long id = getFormCustomParam("pkId") == null ? 0L : (Long) getFormCustomParam("pkId");
        boolean isEdit = id != 0;
        if (isEdit) {
            QFilter filter4 = new QFilter("id", "!=", id);
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2, filter3, filter4})) {
                msg.append(ResManager.loadKDString("名称重复。", "AbstractRptAdjustQueryPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter1, filter3})) {
                msg.append(ResManager.loadKDString("编码重复。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2, filter3})) {
                msg.append(ResManager.loadKDString("名称重复。", "AbstractRptAdjustQueryPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
        }
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
            return true;
        }
        return false;
    }

    public void actionRefresh() {
        BillList billList = (BillList) getControl("billlistap");
        // Refreshing the list triggers setFilter, which appends the cached conditions; the same
        // conditions are then sent to the difference page as a "query" command.
        billList.refresh();
        CommandParam com = new CommandParam(getView().getEntityId(), "bcm_adjustdatadiff", "query", queryRptAdjustDataFilterCache());
        sendMsg(getView(), com);
    }

    @Override
    public void registerListener(EventObject e) {
        BillList billList = (BillList) getControl("billlistap");
        // 注入列表界面,SetFilterListener事件
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packData);
    }

    /**
     * 过滤器中 差异分析 跳转 差异界面
     *
     * @param qfBuilder
     */
    protected void showDiffView(QFBuilder qfBuilder) {
        // Opens the difference form inside the tabpageap1 container. The page id comes from
        // getPageIdAndCache and this page is set as its parent.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bcm_adjustdatadiff");
        lsp.setCustomParam("KEY_MODEL_ID", getModelId());
        lsp.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjustdatadiff", true));
        lsp.getOpenStyle().setTargetKey("tabpageap1");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setParentFormId(getView().getPageId());
        getView().showForm(lsp);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        // Columns named here always get 11, whatever the conditions are.
        List<String> showList = Lists.newArrayList("merge.number", "groupnum", "adjust.number", "adjust.name", "description",
                "adjust.entity.name", "olaporg", "entity.number",
                "account.number", "debit", "credit", "differ",
                "adjust.modifier.name", "adjust.modifytime", "adjust.submitter.name", "adjust.description", "adjust.submittime",
                "adjust.cancelsubmitter.name", "adjust.cancelsubmittime", "adjust.ratifier.name", "adjust.ratifytime",
                "adjust.reviewer.name", "adjust.reviewtime", "adjust.callbacker.name", "adjust.callbacktime",
                "adjust.creator.name", "adjust.createtime", "adjust.templatecatalog.name", "adjust.bussnesstype",
                "adjust.status", "adjust.journaltype", "adjust.balancetype", "listaccount",
                "listchangetype", "listinternalcompany", "adjust.multiplecurrency",
                "adjust.sourcetype", "adjust.entrysource", "adjust.extendfrom");
        // Columns found in this map take the dimension name as caption when one is given, and get
        // 0 when their condition has exactly one value, or 11 otherwise.
        Map<String, Pair<String, Boolean>> nameShowMap = controlForCreateListColumns();
        for (IListColumn column : columns) {
            String colname = column.getListFieldKey();
            if (showList.contains(colname)) {
                column.setVisible(11);
                continue;
            }
            Pair<String, Boolean> nameIsShow = nameShowMap.get(colname);
            if (nameIsShow != null) {
                if (nameIsShow.p1 != null) {
                    column.setCaption(new LocaleString(nameIsShow.p1));
                }
                column.setVisible(nameIsShow.p2 ? 0 : 11);
                continue;
            }
            // Every column not covered above gets 0.
            column.setVisible(0);
        }
    }

    /**
     * 使用自定义DataProvider
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in the custom data provider for the list.
        ListDataProviderExt4AdjustDate listDataProviderExt4AdjustDate = new ListDataProviderExt4AdjustDate();
        args.setListDataProvider(listDataProviderExt4AdjustDate);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // 按焦点行重新加载调整表数据
        String selectFields = "entity.cslscheme.id,id,adjust.id,adjust.multiplecurrency,process.number,adjust.process,entity.id,entrysource";
        // Reloads the focused row by its primary key with the fields needed to open the entry
        // form. Finding no row means the focus is on a total row, and the click is cancelled with
        // a message.
        DynamicObject[] rptAdjustDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields,
                new QFilter[]{new QFilter("id", "=", list.getFocusRowPkId())});
        AdjustModel am = null;
        if (rptAdjustDatas.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("合计行不支持超链接展示。", "AbstractRptAdjustQueryPlugin_10", "fi-bcm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Rows whose entry source equals the LINK source value open as a linkage page, which also
        // passes the year number and period id below.
        boolean isLinkagePage = rptAdjustDatas[0].getInt("entrysource") == ElimRptAdjSourceTypeEnum.LINK.getValue();
        String sProcess = rptAdjustDatas[0].getString("process.number");
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", getModelId());
        param.setCustomParam("selectedNodeId", rptAdjustDatas[0].getString("entity.id"));
        param.setCustomParam("cslscheme", rptAdjustDatas[0].getString("entity.cslscheme.id"));
        param.setCustomParam("process", sProcess);
        param.setCustomParam("multiplecurrency", rptAdjustDatas[0].getLong("adjust.multiplecurrency"));
        param.setCustomParam("adjustdata.id", rptAdjustDatas[0].getLong("id"));
        // The adjustment header is loaded by id. Without a header a default model is built, and a
        // header with a check record gets that record's information attached.
        am = getAdjustModel(rptAdjustDatas[0].getLong("adjust.id"));
        // 调整单不存在时，构造默认的调整模型
        if (am == null) {
            am = buildDefaultAdjustModel();
        } else {
            //设置复核单信息
            if (am.getCheckrecordId() != 0L) {
                setCheckrecordInfo(am);
            }
        }
        //设置是否联动上报
        am.put("isIncludeLinkage", isLinkagePage);
        if (isLinkagePage) {
            param.setCustomParam("yearNum", MemberReader.findFyMemberById(Long.valueOf(getModelId()), am.getYearId()).getNumber());
            param.setCustomParam("periodId", am.getPeriodId());
        }
        //获取用户选择的所有行分录ID（调整分录） 设置到自定义参数
        BillList billList = (BillList) getView().getControl("billlistap");
        // The selected list rows are reduced to distinct primary keys, and a parameterized query
        // then finds the adjustment headers they belong to.
        String[] selectEntryIds = billList.getSelectedRows().getBillListSelectedRowCollection()
                .stream().map(p -> p.getPrimaryKeyValue().toString()).distinct().toArray(String[]::new);
        //查询数据
        List<Long> selectPkIdList = Lists.newArrayList();
        String placeholders = String.join(",", Collections.nCopies(selectEntryIds.length, "?"));
        Object[] selectEntryParams = Arrays.stream(selectEntryIds).map(Long::valueOf).toArray();
        try (DataSet ds = DB.queryDataSet("", BCMConstant.DBROUTE,
                String.format("select distinct fadjustid from T_BCM_rptadjustdata where fid in (%s)", placeholders), selectEntryParams)) {
            ds.forEachRemaining(row -> {
                selectPkIdList.add(row.getLong("fadjustid"));
            });
        }
        //选择调整>1，且是不同调整单时，设置多选参数
        if (selectPkIdList.size() > 1) {
            param.setCustomParam("showAdjustList", ObjectSerialUtil.toByteSerialized(selectPkIdList));
        }
        //添加当前分录的最大组号
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
        param.setCustomParam("maxgroup", maxgroup);
        param.setCustomParam("isLinkPage", isLinkagePage);
        // 设置自定义参数，取最终初始化好的adjustmode;使用ObjectSerialUtil序列化;
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        getView().showForm(param);
        // Cancels the list's default hyperlink handling, since the form has already been opened.
        args.setCancel(true);
        try {
            // 记录当前用户操作日志
            writeLog(ResManager.loadKDString("查看", "AbstractRptAdjustQueryPlugin_11", "fi-bcm-formplugin", new Object[0]),
                    String.format("%1$s %2$s,%3$s",
                            am.getNumber(), am.getName(),
                            ResManager.loadKDString("查看成功", "AbstractRptAdjustQueryPlugin_12", "fi-bcm-formplugin", new Object[0])));
        } catch (Exception e) {
            logger.error(e);
        }
    }


    @Override
    protected AdjustModel getAdjustModel(Object pkId) {
        // Any failure from the parent lookup, checked or not, is rethrown as a business exception
        // that carries only the message text.
        try {
            return super.getAdjustModel(pkId);
        } catch (Throwable t) {
            throw new KDBizException(t.getMessage());
        }
    }

    /**
     * 维度 F7 map构造（number： 成员id） 的key构造；
     *
     * @param entityNumber
     * @param dimNum
     * @return
     */
    protected String getF7Key(String entityNumber, String dimNum) {
        // Builds the key used in the scope map; for example, "bcm_processmembertree" and "Process"
        // give "bcm_processmembertree_process".
        return entityNumber + '_' + dimNum.toLowerCase(Locale.ENGLISH);
    }
}
