/*
 * Operator that runs the intelligent-schedule check over a range of entity members and reports
 * whether it completed. doOperation checks permission, fixes year and period from the execution
 * parameters, and expands the entity JSON into number/id pairs. It then narrows those pairs to the
 * ids left after dealNoPermOrg and builds a calculation context from the model, year, period and
 * scenario numbers. That context goes to ChkCheckServiceHelper, and any message the check returns
 * is added to the warnings.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CheckUpChkOperator extends Operator {


    /**
     * 逻辑 检查成员范围内检查规则与流程管控，计算检查 仅需要检查合并控制和本年事件
     *
     * @param param     （OQL 算子入参）
     * @param paramMap 执行参数
     * @return 检查结果是否为完成
     */
    @Override
    public boolean doOperation(DynamicObject param, Map<String, Object> paramMap) {
        // 权限检查
        checkPermission(getModelId(), "bcm_mergecontrollist", "13X5JXHMW=OF", LongUtil.toLong(paramMap.get("executor")));
        DynamicObject paramEntity = getExecParams(param);
        // 定义财年和期间id
        calYearAndPeriod(paramEntity);
        String entityStr = paramEntity.getString("entity");
        Set<Pair<String, Long>> entitySet = this.getEntitySet(entityStr, getModelId());
        // Ids are pulled out into their own set so dealNoPermOrg can work on them; the pairs are
        // brought back in line with the surviving ids below.
        Set<Long> entityIds = entitySet.stream().map(p -> p.p2).collect(Collectors.toSet());
        dealNoPermOrg(entityIds);
        if (CollectionUtils.isEmpty(entityIds)) {
            return false;
        }
        // Keeps the pairs handed to the context consistent with whatever ids remain after
        // dealNoPermOrg, so removed entities are not checked.
        entitySet.removeIf(pair -> !entityIds.contains(pair.p2));

        String modelNumber = MemberReader.findModelNumberById(getModelId());
        final DynamicObject fy = getDynamicObject(getYearId(), "bcm_fymembertree");
        final DynamicObject scenario = getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        final DynamicObject period = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        // The context takes member numbers rather than ids, which is why year, scenario and period
        // are loaded as member records first.
        ICalContext ctx = new CalContext(modelNumber, ParamConstant.MergeProcess, new ArrayList<>(entitySet), fy.getString("number"), period.getString("number"), scenario.getString("number"));
        // 拿到检查检查规则信息
        ctx.setProperty("chksourcetype", ChkSourceEnum.INTELLIGENT_SCHEDULE);
        Pair<CheckResultenum,String> chkResult = ChkCheckServiceHelper.intelligentScheduleCheck(ctx);
        if (StringUtils.isNotBlank(chkResult.p2)){
            getWarningMsg().add(chkResult.p2);
        }
        // Only COMPLETE counts as success; any other check result fails the operator, even when no
        // message was added.
        return chkResult.p1==CheckResultenum.COMPLETE;
    }



    /**
     * Parses entityStr as a JSON array of objects carrying id and scope, and expands each into the
     * members its scope covers through MembRangeItem. Members reached from overlapping ranges
     * collapse into one entry of the set.
     */
    private Set<Pair<String,Long>> getEntitySet(String entityStr,Long modelId){
        Set<Pair<String, Long>> resSet = new HashSet<>();
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        for (Object object : parseArray) {
            JSONObject obj = (JSONObject) object;
            Long id = obj.getLong("id");
            Integer scope = obj.getInteger("scope");
            // 拿到该实体
            String entityNum = MemberReader.findMemberById(modelId,"bcm_entitymembertree",id).getNumber();
            MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree",id, entityNum, scope,false,modelId);
            // Each matched member is stored number first and id second, matching the p2 lookups in
            // doOperation.
            membRangeItem.matchItems(c -> resSet.add(Pair.onePair(c.getNumber(),c.getId())));
        }
        return resSet;

    }

}
