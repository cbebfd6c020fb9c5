/*
 * Places Entity on rows unless entityInCol, which needs Entity to be neither common nor in
 * rowDims, and names the solution. No other dim is placed here.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 *
 * 各组织本年本期数
 * 快速分析, 构建方案的方案类
 *
 */
public class OrgsYearPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        if (!entityInCol) {
            dealOrgDim(solutionParams, "rowdim");
        }
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        if (entityInCol) {
            dealOrgDim(solutionParams, "coldim");
        }
    }

    @Override
    public void buildSolutionName(DynamicObject dy) {
        type = "ORG";
        dy.set("solutionname", ResManager.loadKDString("各组织本年本期数", "AbstractMultiReportPlugin_224", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Unlike the inherited version, this builds without checking the placed list and uses the
     * flags set by initParam. Exactly one of the two axis builders calls it per run, so Entity is
     * added once.
     */
    private void dealOrgDim(SolutionParams solutionParams, String rowcol) {
        AnalyticsSolutionHelper.buildDimByOrg(solutionParams.getModelId(), solutionParams.getSolutionDy(),solutionParams.getAllDimMap(), solutionParams.getCommonMemberMap(), solutionParams.getSelectDimMemberInfoMap(), solutionParams.getRowColDimNumberList(), needDealAt, needDealProcess, rowcol);
        solutionParams.getRowColDimNumberList().add("Entity");
    }
}
