/*
 * Places Entity on rows or columns, then places Year and Period, each on the axis its flag picks.
 * Year is built before Period, and both are built in the column phase because they need the
 * row/column order's column order and total.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 各组织各年各期数
 * 快速分析, 构建方案的方案类
 */
public class OrgsYearsPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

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

        // yearInCol is false for a common Year, so a common Year is built on rows.
        String yearRowCol = yearInCol ? "coldim" : "rowdim";
        AnalyticsSolutionHelper.buildYearDim(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(),
                solutionParams.getRowColDimNumberList(), solutionParams.getSolutionRowColOrder().getOrderCol(), solutionParams.getSolutionRowColOrder().getTotal(), yearRowCol,
                getMemNumber(solutionParams, "Year"));

        String periodRolCol = periodInRow ? "rowdim" : "coldim";
        // Period falls to columns unless the caller listed it in rowDims without giving it a
        // common member. The member numbers come from getMemNumber, so Scenario and Period must
        // each be common or selected.
        AnalyticsSolutionHelper.buildPeriodDim(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getRowColDimNumberList(),
                solutionParams.getSolutionRowColOrder().getOrderCol(), solutionParams.getSolutionRowColOrder().getTotal(), periodRolCol, getMemNumber(solutionParams, "Scenario"),
                getMemNumber(solutionParams, "Period"));
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        type = "ORG_YEAR_PERIOD";
        dy.set("solutionname", ResManager.loadKDString("各组织各年各期数", "AnalyticsSolutionHelper_6", "fi-bcm-formplugin", new Object[0]));
    }
}
