/*
 * Decides which rows of an adjustment entry sheet hold data. Columns are found by key through an
 * index map built from the sheet on first use, and a key missing from that map throws a business
 * exception naming it. A row counts when its dimension columns are not empty or when any amount
 * column has a value. In template mode only debit and credit count as amounts. Otherwise the
 * converted and pre-conversion amounts and the rate count too, plus per-currency columns when
 * multi-currency is on.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 调整单分录变量
 *
 */
public class AdjustSpreadToolModel {
    /**
     * 是否多币别
     */
    private boolean isMultiCurrency = false;
    /**
     * 分录表中的维度数据
     */
    private Collection<String> spreadDims;
    /**
     * 分录sheet
     */
    private Sheet sheet;
    /**
     * 组织信息
     */
    private long mergeId;
    /**
     * 模型id
     */
    private long modelId;
    /**
     * 是否是模板
     */
    private boolean isTemplate;
    /**
     * 列下标映射
     */
    private Map<String, Integer> indexMap;

    public AdjustSpreadToolModel(Sheet sheet, Collection<String> spreadDims) {
        this.sheet = sheet;
        this.spreadDims = spreadDims;
    }

    public AdjustSpreadToolModel(Sheet sheet, Collection<String> spreadDims, long mergeId, long modelId){
        this(sheet,spreadDims);
        this.mergeId = mergeId;
        this.modelId = modelId;
    }

    public void setTemplate(boolean template){
        this.isTemplate = template;
    }

    public List<Integer> getEffectRows(){
        List<Integer> effectRows = new ArrayList<>(16);
        int maxRow = sheet.getMaxRowCount();
        // Scanning starts at row 1, so row 0 is never returned, and the bound includes the max row
        // count.
        for (int row = 1; row <= maxRow; row++) {
            if (isEffectiveRow(row)) {
                effectRows.add(row);
            }
        }
        return effectRows;
    }

    /**
     * @return 分录 sheet
     */
    protected Sheet getEffectiveSheet() {
        return this.sheet;
    }

    /**
     * 效验行是否有效
     *
     * @param rowIndex 行号
     * @return 维度列与金额列不全为空时有效
     */
    private boolean isEffectiveRow(int rowIndex) {
        // A row is dropped only when both checks find it empty, so a row with only an amount or
        // only a dimension is kept.
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return false;
        }

        return true;
    }

    /**
     * Matches text made only of one or more hyphens, such as - or ---.
     */
    private Pattern p = Pattern.compile("^[-]+$");

    private boolean isEmpty4DimensionCol(int rowIndex) {
        // Dimension columns count as empty if any one cell's value reads as hyphens only, or if no
        // dimension cell holds a member. A null value becomes the text null and so never matches
        // the pattern.
        return spreadDims.stream()
                .anyMatch(number -> p.matcher(getCell(rowIndex, number).getValue() + "").find())
                || spreadDims
                .stream()
                .allMatch(number -> CollectionUtils.isEmpty(getCell(rowIndex, number).getMemberFromUserObject()));
    }

    public Cell getCell(int row, String colkey) {
        Integer colIndex = getIndexMap().get(colkey);
        if (colIndex == null) {
            // Every key looked up must be a sheet column, including the amount keys read in
            // isEmpty4Value.
            throw new KDBizException(
                    ResManager.loadKDString("无法解析到对应维度列%s。", "AbstractSpreadValidator_2",
                            "fi-bcm-formplugin", colkey));
        }

        return getCell(row, colIndex);
    }

    // 留给外部使用
    public Map<String, Integer> getIndexMap() {
        if (this.indexMap == null) {
            // The map is built once and then reused, so later column changes in the sheet are not
            // seen.
            this.indexMap = AdjustModelUtil.createOrGetIndexMap(this.sheet);
        }
        return indexMap;
    }

    protected Cell getCell(int row, int col) {
        return getEffectiveSheet().getCell(row, col);
    }

    /**
     * 空值判定
     *
     * @param rowIndex 行号
     * @return 是否为空
     */
    protected boolean isEmpty4Value(int rowIndex) {
        Cell debit = getCell(rowIndex, "debit");
        Cell credit = getCell(rowIndex, "credit");
        if (isTemplate) {
            return debit.getValue() == null && credit.getValue() == null;
        }
        Cell summeryCell = getCell(rowIndex, "summoney");
        Cell rateCell = getCell(rowIndex, "rate");
        // 转换前借方金额
        Cell beforeDebitCell = getCell(rowIndex, "cvtbeforedebit");
        // 转换前贷方金额
        Cell beforeCreditCell = getCell(rowIndex, "cvtbeforecredit");
        // 转换前余额
        Cell beforeSummoneyCell = getCell(rowIndex, "cvtbeforesummoney");


        boolean isCheck = beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
                && beforeSummoneyCell.getValue() == null && debit.getValue() == null
                && credit.getValue() == null && summeryCell.getValue() == null && rateCell.getValue() == null;

        // Per-currency columns are checked only while all the base columns are null.
        if (isCheck && isMultiCurrency()) {
            List<String> multipleCurrency = getMultipleCurrency(false);
            for (String dimMember : multipleCurrency) {
                // For each currency the summoney_, credit_, debit_ and rate_ columns are read.
                // Once one currency has a non-null cell, the row is not empty, and the remaining
                // currencies fail this test and are skipped.
                if (isCheck) {
                    Cell debit4MulCur = getCell(rowIndex, "summoney_" + dimMember);
                    Cell credit4MulCur = getCell(rowIndex, "credit_" + dimMember);
                    Cell summeryCell4MulCur = getCell(rowIndex, "debit_" + dimMember);
                    Cell rateCell4MulCur = getCell(rowIndex, "rate_" + dimMember);
                    if (credit4MulCur.getValue() == null && debit4MulCur.getValue() == null
                            && summeryCell4MulCur.getValue() == null && rateCell4MulCur.getValue() == null) {
                        continue;
                    }

                    isCheck = false;
                }
            }
        }

        return isCheck;
    }

    protected List<String> getMultipleCurrency(boolean isContainDefaultCurrency) {
        Set<String> result = new HashSet<>(16);
        if (isMultiCurrency()) {
            IDNumberTreeNode org = MemberReader
                    .findEntityMemberById(MemberReader.findModelNumberById(modelId), mergeId);
            // The organisation's own currency is added first. Then the text after the first
            // underscore of each rate_, credit_, debit_ or summoney_ column key is added; for
            // example debit_USD adds USD.
            result.add(org.getCurrency());
            getIndexMap().forEach((key, index) -> {
                if ((key.startsWith("rate_")) || (key.startsWith("credit_"))
                        || (key.startsWith("debit_")) || (key.startsWith("summoney_"))) {
                    result.add(key.split("_")[1]);
                }
            });
        }
        // The set removes duplicates but keeps no order, so the order of the list is unspecified.
        List<String> currencyList = new ArrayList<>(result);
        if (!isContainDefaultCurrency) {
            IDNumberTreeNode org = MemberReader
                    .findEntityMemberById(MemberReader.findModelNumberById(modelId), mergeId);
            // Removing the organisation's currency leaves only the extra currencies.
            currencyList.remove(org.getCurrency());
        }
        return currencyList;
    }

    private boolean isMultiCurrency() {
        return isMultiCurrency;
    }
}
