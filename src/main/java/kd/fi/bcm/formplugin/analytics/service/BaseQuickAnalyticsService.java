/*
 * Builds a quick-analysis solution for a model in a fixed order that every subclass shares: create
 * and name the solution, record whether Entity, Period and Year sit on the page, rows or columns,
 * derive the protected flags, build row dims, compute the row/column order, build column dims,
 * then build page dims. Subclasses supply the naming and the two axis steps. They read the flags
 * and a SolutionParams that carries the model, dims, member maps and the list of dim numbers
 * already placed. The deal helpers append to that list so each guarded dim is built once.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.QuickAnalyticsEnum;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;
import kd.fi.bcm.formplugin.analytics.vo.SolutionRowColOrder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 快速分析, 构建方案的方案类
 */
public abstract class BaseQuickAnalyticsService implements IQuickAnalyticsService {
    /**
     * Set by initParam on every buildSolution call. Each flag is true only for its one position,
     * so a dim with a common member is neither in column nor in row.
     */
    protected boolean entityInCol = false;
    protected boolean yearInCol = false;
    protected boolean periodInRow = false;
    /**
     * Results of chekcNeedDealMem for the Process and AuditTrail dims, passed on to buildDimByOrg
     * when Entity is placed.
     */
    protected boolean needDealProcess = false;
    protected boolean needDealAt = false;
    /**
     * Set by the subclass in buildSolutionName and used as the key into EXCLUDETYPE_DIM when the
     * row/column order is computed, so naming must run before that step.
     */
    protected  String type = "";

    @Override
    public DynamicObject buildSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Collection<String> rowDims) {
        // With null rowDims, each of Entity, Period and Year goes to the page if it has a common
        // member and to columns otherwise.
        if (rowDims == null) {
            rowDims = new HashSet<>(8);
        }

        DynamicObject solutionDy = AnalyticsSolutionHelper.genNewSolutin(modelId, UserUtils.getUserId());
        buildSolutionName(solutionDy);
        DynamicObjectCollection allDimList = AnalyticsSolutionHelper.getAllDimdyByModelid(modelId);
        Map<String, DynamicObject> allDimMap = AnalyticsSolutionHelper.getDimNum2Dimdy(allDimList);
        // The new list starts empty and gathers the numbers of dims placed on rows or columns as
        // the steps below run.
        SolutionParams solutionParams = new SolutionParams(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, new ArrayList<>(10), new HashMap<>(16));

        // 维度在轴线上的位置, 作为SolutionParams中的参数传递
        setDimPosType(solutionParams, commonMemberMap, rowDims, "Entity");
        setDimPosType(solutionParams, commonMemberMap, rowDims, "Period");
        setDimPosType(solutionParams, commonMemberMap, rowDims, "Year");

        initParam(solutionParams);

        // 先构建行维度, 再生成行列排序, 最后构建列维度和页面维度
        buildRowDimForSolution(solutionParams);

        // Runs after the row dims so it sees the list they filled. The order it returns supplies
        // the column order and total that some column builders pass to the helper.
        SolutionRowColOrder solutionRowColOrder = buildRolColForSolution(solutionParams, rowDims, type);
        solutionParams.setSolutionRowColOrder(solutionRowColOrder);
        buildColDimForSolution(solutionParams);
        // Page dims come last and receive the list of dims already on rows or columns.
        AnalyticsSolutionHelper.buildPageDimForSolution(modelId, commonMemberMap, solutionDy, allDimList, allDimMap, solutionParams.getRowColDimNumberList());

        return solutionDy;
    }

    private void initParam(SolutionParams solutionParams) {
        // Reads the positions stored by the setDimPosType calls, so it must run after them.
        entityInCol = solutionParams.getEntityPositionType() == QuickAnalyticsEnum.POS_IN_COL.getValue();
        yearInCol = solutionParams.getYearPositionType() == QuickAnalyticsEnum.POS_IN_COL.getValue();
        periodInRow = solutionParams.getPeriodPositionType() == QuickAnalyticsEnum.POS_IN_ROW.getValue();

        String cube = MemberReader.findModelNumberById(solutionParams.getModelId());

        String processDimNum = DimTypesEnum.PROCESS.getNumber();
        needDealProcess = AnalyticsSolutionHelper.chekcNeedDealMem(solutionParams.getCommonMemberMap(), solutionParams.getSelectDimMemberInfoMap(), processDimNum, "Process", cube);
        String atDimNum = DimTypesEnum.AUDITTRIAL.getNumber();
        needDealAt = AnalyticsSolutionHelper.chekcNeedDealMem(solutionParams.getCommonMemberMap(), solutionParams.getSelectDimMemberInfoMap(), atDimNum, "AuditTrail", cube);
    }

    /**
     * Page beats row and row beats column: Entity found in both commonMemberMap and rowDims gets
     * POS_IN_PAGE, while Year found in neither gets POS_IN_COL.
     */
    private void setDimPosType(SolutionParams solutionParams, Map<String, String> commonMemberMap, Collection<String> rowDims, String dim) {
        boolean inPage  = commonMemberMap.containsKey(dim);
        boolean inRow   = rowDims.contains(dim);
        int type        = QuickAnalyticsEnum.POS_IN_COL.getValue();
        if (inPage){
            type        = QuickAnalyticsEnum.POS_IN_PAGE.getValue();
        } else if (inRow){
            type        = QuickAnalyticsEnum.POS_IN_ROW.getValue();
        }

        if ("Entity".equals(dim)) {
            solutionParams.setEntityPositionType(type);
        } else if ("Period".equals(dim)) {
            solutionParams.setPeriodPositionType(type);
        } else if ("Year".equals(dim)) {
            solutionParams.setYearPositionType(type);
        }
    }

    protected void dealOrgDim(SolutionParams solutionParams, String rowcol, boolean needDealAt, boolean needDealProcess) {
        // Skips when Entity is already placed and records it after building, so a second call on
        // the other axis does nothing. dealYearDim and dealPeriodDim guard Year and Period the
        // same way.
        if (solutionParams.getRowColDimNumberList().contains("Entity")) {
            return;
        }
        AnalyticsSolutionHelper.buildDimByOrg(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getCommonMemberMap(), solutionParams.getSelectDimMemberInfoMap(), solutionParams.getRowColDimNumberList(), needDealAt, needDealProcess, rowcol);
        solutionParams.getRowColDimNumberList().add("Entity");
    }

    protected void dealYearDim(SolutionParams solutionParams, String rowcol){
        if (solutionParams.getRowColDimNumberList().contains("Year")) {
            return;
        }
        AnalyticsSolutionHelper.buildDimByYear(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), rowcol);
        solutionParams.getRowColDimNumberList().add("Year");
    }

    protected void dealPeriodDim(SolutionParams solutionParams, String rowcol) {
        if (solutionParams.getRowColDimNumberList().contains("Period")) {
            return;
        }
        String sceneNumber = getMemNumber(solutionParams, "Scenario");

        AnalyticsSolutionHelper.buildDimByPeriod(solutionParams.getModelId(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), sceneNumber, rowcol);
        solutionParams.getRowColDimNumberList().add("Period");
    }

    /**
     * 年不在页面而期间在页面时, 若上年折算期间与当前期间不同, 则把两个期间放到列上
     */
    protected static void dealWithCM056(SolutionParams solutionParams) {
        long modelId = solutionParams.getModelId();
        boolean periodInPage = solutionParams.getPeriodPositionType() == QuickAnalyticsEnum.POS_IN_PAGE.getValue();
        boolean yearInPage = solutionParams.getYearPositionType() == QuickAnalyticsEnum.POS_IN_PAGE.getValue();
        // Acts only when Year is off the page and Period has a common member.
        if (!yearInPage && periodInPage) {
            String periodNum = solutionParams.getCommonMemberMap().get("Period");
            String sceneNumber = solutionParams.getCommonMemberMap().get("Scenario");
            if (StringUtil.isEmptyString(sceneNumber)) {
                // Falls back to the first selected Scenario, so one of the two maps must hold
                // Scenario.
                sceneNumber = solutionParams.getSelectDimMemberInfoMap().get("Scenario").get(0);
            }
            String exchangePeriodForLastYear = ConfigServiceHelper.getExchangePeriodForLastYear(modelId, sceneNumber, periodNum);
            boolean equals = StringUtil.equals(periodNum, exchangePeriodForLastYear);
            // If the last-year exchange period equals the chosen period, nothing is added.
            // Otherwise both period members, fetched for this model and ordered by number, are put
            // on columns.
            if (!equals) {
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "in", Arrays.asList(periodNum, exchangePeriodForLastYear));
                DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[]{qFilter}, "number");
                AnalyticsSolutionHelper.buildPeriodInCol(solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getRowColDimNumberList(), periods);
            }
        }
    }

    /**
     * Returns the common member of dim, or the first selected member when that is empty. In that
     * case the selected map must hold a non-empty list for dim.
     */
    protected static String getMemNumber(SolutionParams solutionParams,String dim) {
        String sceneNumber = solutionParams.getCommonMemberMap().get(dim);
        if (StringUtil.isEmptyString(sceneNumber)){
            sceneNumber = solutionParams.getSelectDimMemberInfoMap().get(dim).get(0);
        }
        return sceneNumber;
    }

    public SolutionRowColOrder buildRolColForSolution(SolutionParams solutionParams, Collection<String> rowDims, String type) {
        return AnalyticsSolutionHelper.buildRolColForSolution(solutionParams.getModelId(), solutionParams.getSelectDimMemberInfoMap(), solutionParams.getSolutionDy(), solutionParams.getAllDimMap(), solutionParams.getRowColDimNumberList(), rowDims, AnalyticsSolutionHelper.EXCLUDETYPE_DIM.get(type));
    }

    public abstract void buildRowDimForSolution(SolutionParams solutionParams);

    public abstract void buildColDimForSolution(SolutionParams solutionParams);

    public abstract void buildSolutionName(DynamicObject dy);
}
