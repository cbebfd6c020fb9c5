/*
 * Places Entity on the row or column axis, then Year on the axis yearInCol picks. Finally,
 * dealWithCM056 adds the current and last-year exchange periods to columns when its conditions
 * hold.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 各组织各年本期数
 * 快速分析, 构建方案的方案类
 */
public class OrgsYearsPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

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

        long modelId = solutionParams.getModelId();
        // Year goes on rows whenever it is common or listed in rowDims. It is built here, after
        // the row/column order exists, on either axis.
        String rowcol = yearInCol ? "coldim" : "rowdim";
        AnalyticsSolutionHelper.buildYearDim(modelId, solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getRowColDimNumberList(),
                solutionParams.getSolutionRowColOrder().getOrderCol(), solutionParams.getSolutionRowColOrder().getTotal(), rowcol, getMemNumber(solutionParams, "Year"));

        // dealWithCM056 checks its own conditions, so calling it unconditionally only adds periods
        // when Year is off the page and Period is common.
        dealWithCM056(solutionParams);
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        type = "ORG_YEAR";
        dy.set("solutionname", ResManager.loadKDString("各组织各年本期数", "AnalyticsSolutionHelper_4", "fi-bcm-formplugin", new Object[0]));
    }
}
