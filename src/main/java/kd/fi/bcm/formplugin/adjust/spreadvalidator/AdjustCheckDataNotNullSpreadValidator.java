/*
 * Checks that an adjustment entry's dimension members still exist and that its amount cells are
 * filled consistently. Common members from getCommonMemMap are checked first against the model's
 * member cache; any missing one gives a single form-level error naming the dimensions, and the row
 * checks are skipped. Otherwise each row accepted by needCheck gets a member check and, only if
 * that passes, an amount check, and each failing check adds one row-level error.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.InvestUtils;

/**
 * @Description: 调整分录-校验数据不能为空和存在被删除的维度成员
 */
public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator {


    @Override
    protected void beforeValidate() {

    }

    @Override
    protected void dealValidate() {

        // 校验通用维成员是否为空或者维成员被删除
        Set<String> comEtyDimSet = new HashSet<>(16);
        for (Map.Entry<String, Long> com : getCommonMemMap().entrySet()) {
            // A bcm_mergenode key is looked up in the Entity dimension and reported under the
            // merge-node label; other keys are dimension numbers reported by their display name.
            String dimNum = "bcm_mergenode".equals(com.getKey()) ? "Entity" : com.getKey();
            // 从缓存获取维度成员
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), com.getValue());

            // A missing member is recognised by identity with the NotFoundTreeNode sentinel rather
            // than by null.
            if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
                // Names go into a set, so the message lists each dimension once.
                comEtyDimSet.add("bcm_mergenode".equals(com.getKey())
                        ? ResManager.loadKDString("合并节点", "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin", new Object[0])
                        : getSctx().getDimensionByNumber(dimNum).getName());
            }
        }
        if (comEtyDimSet.size() > 0) {
            addErrorMessage(-1, ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_0", "fi-bcm-formplugin", new Object[]{comEtyDimSet}));
            return;
        }

        iterator(row -> {
            if (needCheck(row)) {
                boolean checkBigDecimalValOfValidateOk = checkDimensionMemNotNull(row) && checkBigDecimalValNotNull(row);
            }
        });
    }

    /**
     * 维成员不能为空或者被删除
     */
    private boolean checkDimensionMemNotNull(Integer row) {
        // Same lookup as for the common members, but over this row's own dimension values, with
        // the error attached to the row.
        Set<String> sprEtyDimSet = new HashSet<>(16);

        for (Map.Entry<String, Long> com : getRowDimDataFromCache(row).entrySet()) {
            String dimNum = "bcm_mergenode".equals(com.getKey()) ? "Entity" : com.getKey();
            // Here the merge node is also looked up as an Entity member, and the lookup uses the
            // model id, unlike the common-member lookup that uses the model number.
            IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), com.getValue());
            if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
                sprEtyDimSet.add("bcm_mergenode".equals(com.getKey())
                        ? ResManager.loadKDString("合并节点", "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin", new Object[0])
                        : getSctx().getDimensionByNumber(dimNum).getName());
            }
        }
        if (sprEtyDimSet.size() > 0) {
            addErrorMessage(row, ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_2", "fi-bcm-formplugin", new Object[]{sprEtyDimSet}));
            return false;
        }
        return true;
    }

    /**
     * 校验金额数据是否完整
     */
    private boolean checkBigDecimalValNotNull(Integer row) {
        // 分录行类型为2的行不校验
        if ("2".equals(getCell(row, "entryrowtype").getValue() + "")) {
            // The cell value is joined to an empty string before comparing, so an empty cell
            // becomes the text null and the row is checked like any other row type.
            return true;
        }
        // 本币
        boolean isDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "debit").getValue()));
        boolean isCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "credit").getValue()));
        boolean isSumValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "summoney").getValue()));
        // A local amount set is well formed when exactly one of debit and credit is nonzero and
        // the total is nonzero, e.g. debit 100, credit 0, total 100; all three zero is also
        // accepted. Debit 100 with credit 50, or debit 100 with total 0, fails.
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        boolean isUse = isNotEmpty || isAllEmpty;// 本币处理的规则：借方、贷方、借贷方合计只需要录任意一项(本币)就能保存

        if (isMultiCurrencySave()) {// 多币种
            boolean isRateValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "rate").getValue()));
            boolean isCvtBefDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforedebit").getValue()));
            boolean isCvtBefCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforecredit").getValue()));
            boolean isCvtBefSumEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "cvtbeforesummoney").getValue()));
            boolean isCvtBefAllEmpty = isCvtBefDValueEmpty && isCvtBefCValueEmpty && isCvtBefSumEmpty;
            boolean isCvtBefNotEmpty = (isCvtBefDValueEmpty ^ isCvtBefCValueEmpty) && !isCvtBefSumEmpty;
            // 规则：只有本币数据全部录入后才能录入币别数据；币别的折算前不为空，则折算汇率也不能为空
            if ((!isCvtBefAllEmpty || !isAllEmpty) && (!isCvtBefNotEmpty || (!isAllEmpty && (!isNotEmpty || isRateValueEmpty)))) {
                isUse = false;
            } else {// 校验输入的币别字段：折算前折算后只需要录入一项（按币别-借、按币别-贷、按币别-借贷方合计会根据动态币别数进行拼接）
                List<String> multipleCurrency = getMultipleCurrency(false);
                for (String dimMember : multipleCurrency) {
                    // Per-currency column keys are built by appending the member to debit_,
                    // credit_, summoney_ and rate_.
                    boolean isCvtDValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "debit_" + dimMember).getValue()));
                    boolean isCvtCValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "credit_" + dimMember).getValue()));
                    boolean isCvtSumValueEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "summoney_" + dimMember).getValue()));
                    boolean isRateEmpty = isZero(InvestUtils.convertToBigDecimal(getCell(row, "rate_" + dimMember).getValue()));
                    boolean isCvtAfterAllEmpty = isCvtDValueEmpty && isCvtCValueEmpty && isCvtSumValueEmpty;
                    boolean isCvtAfterNotEmpty = isCvtDValueEmpty ^ isCvtCValueEmpty && !isCvtSumValueEmpty;

                    // A currency passes when it and the before-conversion set are all zero, or the
                    // before-conversion set is well formed and this currency is all zero or well
                    // formed with a nonzero rate; the first failing currency ends the loop.
                    if (!(isCvtBefAllEmpty && isCvtAfterAllEmpty) && !(isCvtBefNotEmpty && (isCvtAfterAllEmpty || (isCvtAfterNotEmpty && !isRateEmpty)))) {
                        isUse = Boolean.FALSE;
                        break;
                    }
                }
            }
        }
        // One message is added per row, whichever amount rule failed.
        if (!isUse) {
            addErrorMessage(row, ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullSpreadValidator_3", "fi-bcm-formplugin", new Object[0]));
        }
        return isUse;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullSpreadValidator";
    }
}
