/*
 * Runs a merge summary for one template over one org, year, period and scenario on its own thread,
 * reporting progress through the page cache of the page that started it. The run builds an
 * ExecuteContext, loads the org with its direct children, works out which model dimensions need a
 * member scope, and splits the template sheet into scope sets. Each complete scope set is narrowed
 * to leaf members and passed to ReportMergeExecuteService, with progress updated after every set.
 * Errors are stored under the cache key exterror, success or failure is written to the operation
 * log, and progress always ends at 100.
 */
package kd.fi.bcm.formplugin.report.merge.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.merge.util.MergeSumMemberUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * 按表合并汇总
 */
public class MergeSumThread implements Runnable {
    private WatchLogger logger = BcmLogFactory.getWatchLogInstance(getClass());
    /**
     * Progress key in the page cache: "1" when the run starts, a whole percentage after each scope
     * set, and "100" when the run ends, whether or not it failed.
     */
    private static final String CACHE_KEY_PROGRESS = "datacollect_progress";
    /**
     * Fixed members keyed by dimension number; run reads the Entity, Year, Period and Scenario
     * entries.
     */
    private Map<String, Pair<Long, String>> commonParam;
    private Pair<Long, String> model;
    private Long templateId;
    private String pageId;
    /**
     * Copied into the context and used to pick the log message variant, so it has to be set before
     * run starts.
     */
    private boolean isContainNotMergeMember = false;
    /**
     * 表内维度范围过滤成员时的排除的维度
     */
    private static final List<String> notNeedScopeDimNumber = Arrays.asList("Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail", "MyCompany");

    public MergeSumThread(Pair<Long, String> model, Long templateId, Map<String, Pair<Long, String>> commonParam, String pageId) {
        this.model = model;
        this.templateId = templateId;
        this.commonParam = commonParam;
        this.pageId = pageId;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember) {
        isContainNotMergeMember = containNotMergeMember;
    }

    @Override
    public void run() {
        // Cache bound to the starting page id, so progress and errors written from this thread
        // reach that page.
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(CACHE_KEY_PROGRESS, "1");
        // These lookups sit outside the try; a missing entry yields null, and the exception raised
        // when the context reads it inside the try is reported through exterror.
        Pair<Long, String> orgPair = commonParam.get(DimTypesEnum.ENTITY.getNumber());
        Pair<Long, String> yearPair = commonParam.get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> periodPair = commonParam.get(DimTypesEnum.PERIOD.getNumber());
        Pair<Long, String> scenePair = commonParam.get(DimTypesEnum.SCENARIO.getNumber());
        TemplateModel templateModel = null;
        try {
            ExecuteContext executeContext = new ExecuteContext(
                    SimpleItem.newOne(model.p1, model.p2),
                    SimpleItem.newOne(orgPair.p1, orgPair.p2),
                    SimpleItem.newOne(yearPair.p1, yearPair.p2),
                    SimpleItem.newOne(periodPair.p1, periodPair.p2),
                    SimpleItem.newOne(scenePair.p1, scenePair.p2),
                    false);
            // Same user and skip flags as the helper's report-list context, plus the
            // containNotMergeMember setting.
            executeContext.setUserId(Long.parseLong(RequestContext.get().getUserId()));
            executeContext.setFromRpt(true);
            executeContext.setCsl(false);
            executeContext.setSkipCheck(true);
            executeContext.setSkipPcRule(true);
            executeContext.setSkipEcRule(true);
            executeContext.setSkipInvElim(true);
            executeContext.setContainNotMergeMember(isContainNotMergeMember);
            // Only the org's direct children are extended on the node handed to the merge service.
            OrgBuilder build = OrgBuilder.build(model.p1, scenePair.p1, yearPair.p1, periodPair.p1);
            OrgNode node = build.genOrgNode(orgPair.p1);
            build.extendDirectChildren(node);

            //查找需要配置维度范围的维度编码
            Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", model.p1);
            List<String> needScopeDimNumber = new ArrayList<>(10);
            // For example, with model dimensions Entity, Year, Account and Custom1, only Account
            // and Custom1 are kept.
            dimNumberMap.forEach((k, v) -> {
                if (!notNeedScopeDimNumber.contains(k.toString())) {
                    needScopeDimNumber.add(k.toString());
                }
            });
            // Its length is the number of dimensions each scope set must cover.
            String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[]{});

            templateModel = ModelDataProvider.getTemplateModel(templateId);
            //模板不是按维度保存的，则不进行合并
            if (templateModel.isSaveByDim()) {
                // 所有维度范围查询
                List<Map<String, Set<String>>> scopeList = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateId), templateModel, needScopeDimNumberArray);
                int count = scopeList.size();
                int index = 0;
                for (Map<String, Set<String>> memScope : scopeList) {
                    //如果要配置维度范围的维度都配置了，才处理
                    if (needScopeDimNumberArray.length == memScope.size()) {
                        // Dynamic members are replaced with their leaf members before the merge.
                        Map<String, Set<String>> scope = MergeSumMemberUtil.replaceDynamicMemberToLeafMember(model.p1, memScope);
                        logger.info(String.format("MergeSumForTpl[%s]MemberScopeIndex[%s]:%s", templateModel.getNumber(), index, scope));
                        // One context is reused for all sets, so scope and template number are
                        // overwritten on each pass.
                        executeContext.setTmpscope(scope);
                        executeContext.setTemplateNumber(templateModel.getNumber());
                        new ReportMergeExecuteService(node).executeService(executeContext);
                    }
                    index++;
                    // The product is formed as an int before dividing: with 3 sets, after the
                    // first index is 1 and 100/3 gives 33.33, stored as "33"; an empty list never
                    // enters the loop, so there is no division by zero.
                    double percent = (double) (index * 100) / count;
                    pageCache.put(CACHE_KEY_PROGRESS, String.valueOf((int) percent));
                }

                String strFormat;
                if (isContainNotMergeMember) {
                    strFormat = ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功，包含不参与合并的数据。", "MergeSumThread_2", "fi-bcm-formplugin", new Object[0]);
                } else {
                    strFormat = ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "MergeSumThread_1", "fi-bcm-formplugin", new Object[0]);
                }
                writeLog(ResManager.loadKDString("按表合并汇总", "MergeSumThread_0", "fi-bcm-formplugin"), String.format(strFormat, yearPair.p2, periodPair.p2, orgPair.p2, templateModel.getNumber()), model.p1);
            }
        } catch (Exception e) {
            // Error text for the page, built from the exception's first cause.
            pageCache.put("exterror", ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            // Failure is logged only once the template has loaded; an earlier failure leaves only
            // exterror.
            if (templateModel != null) {
                String strFormat;
                if (isContainNotMergeMember) {
                    strFormat = ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败，包含不参与合并的数据。", "MergeSumThread_4", "fi-bcm-formplugin", new Object[0]);
                } else {
                    strFormat = ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "MergeSumThread_3", "fi-bcm-formplugin", new Object[0]);
                }
                writeLog(ResManager.loadKDString("按表合并汇总", "MergeSumThread_0", "fi-bcm-formplugin"), String.format(strFormat, yearPair.p2, periodPair.p2, orgPair.p2, templateModel.getNumber()), model.p1);
            }
        } finally {
            pageCache.put(CACHE_KEY_PROGRESS, String.valueOf(100));
        }
    }

    /**
     * Adds one operation log entry for the given model under the bcm_cslreportprocess form.
     */
    private void writeLog(String opName, String opDes, Long modelId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDes, modelId, "bcm_cslreportprocess");
        logService.addLog(logInfo);
    }
}
