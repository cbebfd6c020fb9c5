/*
 * Places Year as the single-period year service does, then places Period. Period goes on rows
 * through dealPeriodDim, otherwise on columns through buildPeriodDim, which runs in the column
 * phase because it needs the computed column order and total.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 本组织各年各期数
 * 快速分析, 构建方案的方案类
 */
public class OrgYearsPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

    /**
     * Shared by buildSolutionName and the factory's case label, so both use the same key.
     */
    public static final String TYPE = "YEAR_PERIOD";

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        if (!yearInCol) {
            dealYearDim(solutionParams, "rowdim");
        }

        if (periodInRow) {
            dealPeriodDim(solutionParams, "rowdim");
        }
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        if (yearInCol) {
            dealYearDim(solutionParams, "coldim");
        }

        if (!periodInRow) {
            // Needs Scenario and Period members from the common or selected maps; getMemNumber
            // picks the common one first.
            AnalyticsSolutionHelper.buildPeriodDim(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getRowColDimNumberList(),
                    solutionParams.getSolutionRowColOrder().getOrderCol(), solutionParams.getSolutionRowColOrder().getTotal(), "coldim", getMemNumber(solutionParams, "Scenario"), getMemNumber(solutionParams, "Period"));
        }
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        type = TYPE;
        dy.set("solutionname", ResManager.loadKDString("本组织各年各期数", "AnalyticsSolutionHelper_5", "fi-bcm-formplugin", new Object[0]));
    }
}
