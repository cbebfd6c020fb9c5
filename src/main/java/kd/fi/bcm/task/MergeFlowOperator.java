/*
 * Carries out one merge-control action, chosen by a status code in the execution parameters, on a
 * set of organization members for a dispatched operation: submit a stage, send a stage back,
 * archive, or cancel an archive. doOperation loads the parameters, resolves year and period,
 * resolves and filters the organizations, checks the executor's permission for the chosen action,
 * and then calls MergeControlService with a FixedItem context that getFixedItem builds. Each
 * message the service returns goes into the shared warning set, and the action counts as
 * successful only when there are none. Model and scenario ids come from initParams, which must run
 * first.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

public class MergeFlowOperator extends Operator {


    /**
     * One service instance is fetched when the operator is created and is reused by all four
     * actions.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject paramEntity = getExecParams(operator);

        // This must come before getEntitySet, because the effectiveness filter loads the year and
        // period members by the ids that this call sets.
        calYearAndPeriod(paramEntity);

        String entityStr = paramEntity.getString("entity");
        Set<Long> entityIdSet = getEntitySet(entityStr);
        // The set is empty when effectiveness, write permission or period status removed every
        // organization; those filters have already recorded warnings explaining why.
        if (entityIdSet.isEmpty()) {
            return false;
        }
        // Codes 1 to 4 select submit, back, archive and cancel archive; any other value does
        // nothing and reports success.
        int mergeflowstatus = paramEntity.getInt("mergeflowstatus");
        switch (mergeflowstatus) {
            case 1:
                // checkPermission throws KDBizException when the executor lacks the item, so the
                // service call never happens.
                checkPermission(getModelId(), "bcm_mergecontrollist", "804f6478000000ac", LongUtil.toLong(paramMap.get("executor")));
                return stageAppr(entityIdSet, paramEntity.getString("comfortablecurrency"));
            case 2:
                checkPermission(getModelId(), "bcm_mergecontrollist", "4730fc9f000000ae", LongUtil.toLong(paramMap.get("executor")));
                return stageBack(entityIdSet, paramEntity.getString("comfortablecurrency"));
            case 3:
                checkPermission(getModelId(), "bcm_mergecontrollist", "/=N=NAA4+3V2", LongUtil.toLong(paramMap.get("executor")));
                return archiveStatus(entityIdSet);
            case 4:
                checkPermission(getModelId(), "bcm_mergecontrollist", "/=N=Y++CAOOZ", LongUtil.toLong(paramMap.get("executor")));
                return cancelArchiveStatus(entityIdSet);
            default:
                return true;
        }
    }

    /**
     * isEc "0" maps to EC and any other value, null included, maps to PC; stepid is sent as null
     * and includeson as "1" with the COMMIT code.
     */
    private boolean stageAppr(Set<Long> orgIdSet, String isEc) {
        FixedItem fixedItem = getFixedItem(orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("stepid", null);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
        if ("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        } else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        // True only when the service returned no messages at all.
        return msg.isEmpty();
    }

    /**
     * Same request as stageAppr, except that it uses the BACK code and has no stepid key.
     */
    private boolean stageBack(Set<Long> orgIdSet, String isEc) {
        FixedItem fixedItem = getFixedItem(orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.BACK.getCode());
        if ("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        } else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return msg.isEmpty();
    }

    private boolean archiveStatus(Set<Long> orgIdSet) {
        ResultBox result = mergeService.archive(getFixedItem(orgIdSet));
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return msg.isEmpty();
    }

    private boolean cancelArchiveStatus(Set<Long> orgIdSet) {
        ResultBox result = mergeService.cancelArchive(getFixedItem(orgIdSet));
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return msg.isEmpty();
    }

    /**
     * Each dimension becomes an id and number pair, with numbers read through MemberReader by
     * model number; organizations whose lookup gives id -1 are left out, so the org list can be
     * shorter than orgIdSet.
     */
    private FixedItem getFixedItem(Set<Long> orgIdSet) {
        Long modelId = getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        FixedItem ctx = FixedItem.newOne(SimpleItem.newOne(modelId, modelNum),
                SimpleItem.newOne(getScenarioId(), MemberReader.findScenaMemberById(modelNum, getScenarioId()).getNumber()),
                SimpleItem.newOne(getYearId(), MemberReader.findFyMemberById(modelNum, getYearId()).getNumber()),
                SimpleItem.newOne(getPeriodId(), MemberReader.findPeriodMemberById(modelNum, getPeriodId()).getNumber()));

        List<SimpleItem> orgItem = new ArrayList<>(orgIdSet.size());
        orgIdSet.forEach(r -> {
            IDNumberTreeNode orgMember = MemberReader.findEntityMemberById(modelNum, r);
            if (orgMember.getId() != -1) {
                orgItem.add(SimpleItem.newOne(r, orgMember.getNumber()));
            }
        });
        ctx.setOrgList(orgItem);
        return ctx;
    }
}
