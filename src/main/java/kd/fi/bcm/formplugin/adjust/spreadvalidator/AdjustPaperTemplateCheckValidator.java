/*
 * Validates the rows of an adjustment working-paper template sheet. dealValidate first runs
 * checkData, which checks that each common dimension member except Scenario, Year, Period and the
 * merge node still exists. If any is missing, checkData reports one sheet-level error and skips
 * its row checks. Otherwise it checks each row's dimension members and then its debit and credit
 * cells. dealValidate then merges the common members, minus Year, Scenario and Period, with each
 * row's own members and runs the inherited row checks in a fixed order.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;

/**
 * description: 调整底稿模板数据录入合法性校验器
 */
public class AdjustPaperTemplateCheckValidator extends AdjustCheckDimMemSpreadValidator {

    @Override
    protected void dealValidate() {
        checkData();
        Map<String, Long> commonMemMap = getCommonMemMap();
        // 年、情景、期间不参与分录校验
        commonMemMap.remove("Year");
        commonMemMap.remove("Scenario");
        commonMemMap.remove("Period");
        iterator(row -> {
            // A fresh copy per row lets putAll overwrite common members with the row's own members
            // of the same key, without leaking one row's values into the next.
            Map<String, Long> dimMemMap = new HashMap<>(commonMemMap);
            dimMemMap.putAll(getRowDimDataFromCache(row));
            // The && chain short-circuits, so once one check returns false the later checks are
            // not run for that row; for example, a failed checkDimLabel skips every account check.
            boolean isSuccess =  checkDimLabel(row, dimMemMap)
                    && checkAccountType(row, dimMemMap.get("Account"))
                    && checkAccountDimVal(row, dimMemMap)
                    && checkMycompanyVar(row, dimMemMap)
                    && checkDimMemIsLeaf(row,dimMemMap)
                    && checkAccountCalc(row, dimMemMap.get("Account"));
        });
    }

    /**
     * 校验数据
     */
    public boolean checkData() {
        // 校验通用维成员---存在且正常
        Set<String> comEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getCommonMemMap().entrySet()) {
            if (DimTypesEnum.SCENARIO.getNumber().equals(com.getKey())
                    || DimTypesEnum.YEAR.getNumber().equals(com.getKey())
                    || DimTypesEnum.PERIOD.getNumber().equals(com.getKey()) || "bcm_mergenode".equals(com.getKey())){
                continue;
            }
            // Looks up the member by model number, the member entity number mapped from the
            // dimension number, and the member id; a missing member comes back as the shared
            // NotFoundTreeNode instance, compared by identity.
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(com.getKey()), com.getValue());
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                comEtyDimSet.add("bcm_mergenode".equals(com.getKey()) ? ResManager.loadKDString("合并节点", "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin") : getSctx().getDimensionByNumber(com.getKey()).getName());
            }
        }
        // Every missing common dimension goes into one message at row -1, with the collected names
        // filled into %s.
        if (comEtyDimSet.size() > 0) {
            addErrorMessage(-1, ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查。",
                    "AdjustCheckDataNotNullSpreadValidator_0", "fi-bcm-formplugin", comEtyDimSet));
            return false;
        }
        // The debit/credit check runs only when the row's dimension members passed, so a row with
        // a missing member gets at most that one error here.
        iterator(row->{
            // 合并单位、附表维成员，必填
            if(checkDimensionMemNotNull(row))
                // 借贷方只能其中一个存在值
                checkBigDecimalValNotNull(row);
        });

        return true;
    }

    /**
     * 合并单位、附表维成员，必填
     */
    private boolean checkDimensionMemNotNull(Integer row) {
        // 校验分录维度成员
        Set<String> sprEtyDimSet = new HashSet<>(16);
        // Row members come from the row cache; Entity and the merge node are skipped here, and
        // every other missing dimension name is gathered into one error for the row.
        for (Map.Entry<String, Long> com : getRowDimDataFromCache(row).entrySet()) {
            // 合并节点、组织维不判断
            if("bcm_mergenode".equals(com.getKey())
                    || "Entity".equals(com.getKey())){
                continue;
            }
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(com.getKey()), com.getValue());
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                sprEtyDimSet.add(getSctx().getDimensionByNumber(com.getKey()).getName());
            }
        }
        if (sprEtyDimSet.size() > 0) {
            addErrorMessage(row,
                    ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_2", "fi-bcm-formplugin", sprEtyDimSet));
            return false;
        }

        return true;
    }

    private boolean hasFormulaOrValue(Cell cell) {
        // A cell counts as filled when it has a formula or its converted value is not zero, so a
        // cell holding 0 is treated as empty.
        return cell.hasFormula() || !isZero(InvestUtils.convertToBigDecimal(cell.getValue()));
    }

    /**
     * 借贷方，只能其中一个值存在
     */
    private boolean checkBigDecimalValNotNull(Integer row) {
        // 校验借贷方
        Cell D = getCell(row,"debit");
        Cell C = getCell(row,"credit");
        // XOR passes only when exactly one side is filled: debit 100 with credit empty gives true
        // ^ false = true, while both 100 or both empty give false and add the error.
        if(hasFormulaOrValue(D) ^ hasFormulaOrValue(C)){
            return true;
        }
        addErrorMessage(row, ResManager.loadKDString("借方和贷方不允许同时为空或者同时存在值。", "AdjustPaperTemplateCheckValidator_0",
                "fi-bcm-formplugin"));
        return false;
    }

    /**
     * 判断该行借贷方是否都没值
     */
    @Override
    protected boolean isEmpty4Value(int rowIndex) {
        Cell D = getCell(rowIndex,"debit");
        Cell C = getCell(rowIndex,"credit");
        // Unlike hasFormulaOrValue, this tests the raw value for null, so a row whose debit holds
        // 0 is not considered empty here.
        if(D.getValue() == null && !D.hasFormula() && C.getValue() == null && !C.hasFormula()){
            return true;
        }
        return false;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustPaperTemplateCheckValidator";
    }

}
