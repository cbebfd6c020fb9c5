/*
 * Recalculates shareholding ratios for a company, and with the include-subordinates range also for
 * its descendant members. It checks permission, then exits with a warning if neither dynamic nor
 * static stock is chosen. Otherwise it resolves the period and the organization set, filters that
 * set by permission, and passes it to the open-period check. It then validates and recalculates
 * through the share relation service. A failed validation aborts with its messages. A finished run
 * records a calculation log and adds the results to the warnings.
 */
package kd.fi.bcm.task;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ShareHoldingCalcOprator extends Operator {

    /**
     * Permission is checked before the parameters are read, so an executor without access fails
     * even when no stock type was chosen.
     */
    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // 权限
        checkPermission(getModelId(), "bcm_invrelation_search", "4715a0df000000ac", LongUtil.toLong(paramMap.get("executor")));
        // 处理入参
        DynamicObject param = getExecParams(operator);
        boolean isCalcDynamicStock = param.getBoolean("dynamicstock");
        boolean isCalcStaticStock = param.getBoolean("staticstock");
        int calcType = param.getInt("caltype");
        int calcRange = param.getInt("calrange");
        //如果没有选择动静态任何一个，则退出
        if (!isCalcDynamicStock && !isCalcStaticStock) {
            this.getWarningMsg().add(
                    ResManager.loadKDString("未选择重选的股比类型。", "ShareHoldingCalcOprator_1", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        calYearAndPeriod(param);
        Long orgId = AdjustmentServiceHelper.transformDimid(param, "mergeentity");
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), orgId);
        // The reader returns this sentinel instance for unknown ids, so it is compared by
        // reference.
        if (IDNumberTreeNode.NotFoundTreeNode ==orgNode) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[0]));
        }
        Set<Long> orgSet;
        //计算范围为 本级及下级，则需要查询出所有下级组织
        if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            QFBuilder orgQf = new QFBuilder("model", "=", getModelId());
            orgQf.add("isleaf", "=", "0");
            // Matches members whose long number begins with the company's long number plus "!".
            // For company "A!B", "A!B!C" matches but "A!BC" and "A!B" itself do not. The isleaf
            // filter keeps only non-leaf members.
            orgQf.add("longnumber", "like", orgNode.getLongNumber() + "!%");
            orgSet = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree", orgQf.toArray(), null, -1)
                    .stream().map(LongUtil::toLong).collect(Collectors.toSet());
            // The company is added back because the descendant pattern never matches the company
            // itself.
            orgSet.add(orgId);
        } else {
            orgSet = Sets.newHashSet(orgId);
        }
        // 获取有权限的组织，并判断有没关账的期间
        dealNoPermOrg(orgSet);
        InvRelationSearchService.dealPeriodOpen(getModelId(), orgSet, getScenarioId(), getYearId(), getPeriodId());
        getEffectiveEntity(orgSet);
        // 校验并重算
        InvRelationSearchConfig config = new InvRelationSearchConfig(getModelId(), getScenarioId(), getYearId(), getPeriodId(), orgId);

        InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgSet);
        // Any validation message aborts the run, and all messages are joined one per line.
        List<String> checkRs = reCalService.doCheck();
        if (!checkRs.isEmpty()) {
            throw new KDBizException(String.join("\n", checkRs));
        }
        List<String> calculateRs = reCalService.doCalculate();
        // 日志记录
        InvRelationLogContext logContext = new InvRelationLogContext(getModelId(), getScenarioId(), getYearId(), getPeriodId(), MemberReader.findEntityMemberById(getModelId(), orgId).getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logReCalculate(isCalcStaticStock,
                isCalcDynamicStock, calcType, calcRange, reCalService.isSupportRuleExc());
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_CALCULATE);
        // Calculation result messages are joined with spaces into a single warning.
        getWarningMsg().add(String.join(" ", calculateRs));
        return true;
    }

}
