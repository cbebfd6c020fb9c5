/*
 * Names the solution and places Period: on rows when periodInRow holds, otherwise on columns,
 * including when Period has a common member.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 *
 * 本组织本年各期数
 * 快速分析, 构建方案的方案类
 *
 */
public class OrgYearPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        if (periodInRow) {
            dealPeriodDim(solutionParams, "rowdim");
        }
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        if (!periodInRow) {
            dealPeriodDim(solutionParams, "coldim");
        }
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        // The key Period selects this service in the factory and also selects the excluded dims
        // for the row/column order.
        type = "Period";
        dy.set("solutionname", ResManager.loadKDString("本组织本年各期数", "AnalyticsSolutionHelper_1", "fi-bcm-formplugin", new Object[0]));
    }
}
