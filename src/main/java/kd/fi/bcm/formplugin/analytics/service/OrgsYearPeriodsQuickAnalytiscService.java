/*
 * Places Entity on rows or columns like the single-period organization service, then puts Period
 * on the axis periodInRow picks. Both steps are driven by a SolutionParams shared with the base
 * flow.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 *
 * 各组织本年各期数
 * 快速分析, 构建方案的方案类
 *
 */
public class OrgsYearPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {
    /**
     * Instance field holding the factory key ORG_PERIOD, copied into type when the solution is
     * named.
     */
    public String TYPE = "ORG_PERIOD";

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        if (!entityInCol) {
            dealOrgDim(solutionParams, "rowdim", needDealAt, needDealProcess);
        }
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        if (entityInCol) {
            dealOrgDim(solutionParams, "coldim", needDealAt, needDealProcess);
        }

        // Period is placed in the column phase even when it goes on rows, because buildPeriodDim
        // needs the row/column order computed after the row dims.
        String periodRolCol = periodInRow ? "rowdim" : "coldim";
        AnalyticsSolutionHelper.buildPeriodDim(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getRowColDimNumberList(),
                solutionParams.getSolutionRowColOrder().getOrderCol(), solutionParams.getSolutionRowColOrder().getTotal(), periodRolCol, getMemNumber(solutionParams, "Scenario"), getMemNumber(solutionParams, "Period"));
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        type = TYPE;
        dy.set("solutionname", ResManager.loadKDString("各组织本年各期数", "AnalyticsSolutionHelper_3", "fi-bcm-formplugin", new Object[0]));
    }
}
