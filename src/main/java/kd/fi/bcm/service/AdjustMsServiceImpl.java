package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The adjustment service the schedule's operators call (RptCreateAutoAdjust, RptContinueEntryOperator): it runs the
 * entry list's own batch operations at once, each under its progress record, in the model, scenario, year and period
 * of the parameters, and answers what they made: billCount the adjustments to make, successCount those made, and why
 * the others were not (errorMsg, detailMsg).
 */
public class AdjustMsServiceImpl {

    /**
     * The automatic entries of the organisation (org) and, unless scope is 1, the organisations below it, as the entry
     * list's batch creation makes them (AdjustBatchOrgTreeNodeThreadExcute) with the options of the parameters. The
     * adjustments it made are the successes; an organisation that failed counts as a failed bill with its reason.
     */
    public Map<String, Object> createAutoAdjust(Map<String, Object> parameters) {
        AdjustOperationContext actx = contextOf(parameters);
        Long orgId = (Long) parameters.get("org");
        AdjustBatchCreateParam param = new AdjustBatchCreateParam();
        param.setScope(parameters.get("scope") == null ? 1 : (Integer) parameters.get("scope"));
        param.setCreateAdjust((Boolean) parameters.get("isCreateAdjust"));
        param.setCreateElim((Boolean) parameters.get("isCreateElim"));
        param.setCommonPaperSelected((Boolean) parameters.get("isCommonPaperSelected"));
        param.setInvestTempSelected((Boolean) parameters.get("isInvestTempSelected"));
        param.setInvSheetPaperSelected((Boolean) parameters.get("isInvSheetPaperSelected"));
        param.setCommonPaperIds(idsOf(parameters.get("commonpapers")));
        param.setInvestedTemplateIds(idsOf(parameters.get("investedtemplates")));
        OrgTreeNode node = orgTree(MemberReader.findEntityMemberById(actx.getModelNum(), orgId));
        List<Long> orgIds = new ArrayList<>(8);
        if (param.getScope() == 1) {
            orgIds.add(orgId);
        } else {
            node.iterate(10, (ITreeNode<Object> child) -> orgIds.add(Long.valueOf(child.getId())));
        }
        Set<Object> before = adjustmentsOf(actx, orgIds);
        DynamicObject record = AdjustOperationThreadHelper.excute(AdjustOperTypeEnum.CREATEAUTOOPERATION, dimensionsOf(actx), new OperationRunable() {
            @Override
            public int getCount() {
                return orgIds.size();
            }

            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(actx, orgId, param, log);
                excutor.setOrgTreeNode(node);
                excutor.excute();
            }
        });
        Set<Object> made = adjustmentsOf(actx, orgIds);
        made.removeAll(before);
        Map<String, Object> result = new HashMap<>(8);
        result.put("successCount", made.size());
        result.put("billCount", made.size() + record.getInt("errorcount"));
        if (record.getInt("errorcount") > 0) {
            result.put("errorMsg", record.getString("failedlog"));
        } else if (made.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("没有可生成的自动分录。", "AdjustMsServiceImpl_0", "fi-bcm-business"));
        }
        return result;
    }

    /**
     * The continuing entries of the organisations (continueOrgScope): the year and the period continuation of the entry
     * list's btn_gencontinue (AdjustOperTaskSchedulePlan), each under its progress record. The adjustments to continue
     * are the bills; what was not continued is told in detailMsg, an operation result as text.
     */
    public Map<String, Object> continueEntry(Map<String, Object> parameters) {
        AdjustOperationContext actx = contextOf(parameters);
        Set<Long> orgIds = idsOf(parameters.get("continueOrgScope"));
        int billCount = 0;
        int successCount = 0;
        StringJoiner failures = new StringJoiner("\n");
        for (AdjustOperTypeEnum operType : new AdjustOperTypeEnum[]{AdjustOperTypeEnum.YEARCONTINUEOPERATION, AdjustOperTypeEnum.PERIODCONTINUEOPERATION}) {
            List<Long> sources = orgIds.isEmpty() ? new ArrayList<>(0) : AdjustOperTaskSchedulePlan.continuedSources(actx, operType, orgIds);
            if (sources.isEmpty()) {
                continue;
            }
            DynamicObject record = AdjustOperationThreadHelper.excute(operType, dimensionsOf(actx), new OperationRunable() {
                @Override
                public int getCount() {
                    return sources.size();
                }

                @Override
                public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                    AdjustOperTaskSchedulePlan.continueAdjustments(actx, sources, log);
                }
            });
            billCount += sources.size();
            successCount += record.getInt("successcount");
            if (record.getString("failedlog") != null && !record.getString("failedlog").isEmpty()) {
                failures.add(record.getString("failedlog"));
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("successCount", successCount);
        result.put("billCount", billCount);
        if (billCount == 0 || successCount != billCount) {
            OperationResult detail = new OperationResult();
            detail.setSuccess(false);
            detail.setMessage(billCount == 0 ? ResManager.loadKDString("没有可延续的分录。", "AdjustMsServiceImpl_1", "fi-bcm-business")
                    : failures.toString());
            result.put("detailMsg", JSON.toJSONString(detail));
        }
        return result;
    }

    private static AdjustOperationContext contextOf(Map<String, Object> parameters) {
        return new AdjustOperationContext((Long) parameters.get("model"), (Long) parameters.get("scenario"), (Long) parameters.get("year"),
                (Long) parameters.get("period"));
    }

    private static Map<String, Object> dimensionsOf(AdjustOperationContext actx) {
        return AdjustOperationThreadHelper.dimensionsOf(actx.getModelId(), actx.getScenarioId(), actx.getFyId(), actx.getPeriodId());
    }

    /** The organisation with the organisations below it, as the entry list's organisation tree holds them. */
    private static OrgTreeNode orgTree(IDNumberTreeNode org) {
        OrgTreeNode node = new OrgTreeNode(String.valueOf(org.getId()), org.getName());
        node.setNumber(org.getNumber());
        for (IDNumberTreeNode child : org.getChildren()) {
            node.addChild(orgTree(child));
        }
        return node;
    }

    /** The ids of the adjustments of the organisations in the context's scenario, year and period. */
    private static Set<Object> adjustmentsOf(AdjustOperationContext actx, List<Long> orgIds) {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("model", "=", actx.getModelId()),
                new QFilter("scenario", "=", actx.getScenarioId()), new QFilter("year", "=", actx.getFyId()),
                new QFilter("period", "=", actx.getPeriodId()), new QFilter("entity", "in", orgIds)})) {
            ids.add(adjust.get("id"));
        }
        return ids;
    }

    private static Set<Long> idsOf(Object ids) {
        Set<Long> result = new HashSet<>(8);
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                result.add(((Number) id).longValue());
            }
        }
        return result;
    }
}
