/*
 * Places Year on rows unless yearInCol, which holds only when Year is neither common nor in
 * rowDims, so a common Year still lands on rows.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 *
 * 本组织各年本期数
 * 快速分析, 构建方案的方案类
 *
 */
public class OrgYearsPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        if (!yearInCol) {
            dealYearDim(solutionParams, "rowdim");
        }
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        if (yearInCol) {
            dealYearDim(solutionParams, "coldim");
            // In the column case, this may also put Period and its last-year exchange period on
            // columns when Period is common.
            dealWithCM056(solutionParams);
        }
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        type = "Year";
        dy.set("solutionname", ResManager.loadKDString("本组织各年本期数", "AnalyticsSolutionHelper_2", "fi-bcm-formplugin", new Object[0]));
    }
}
