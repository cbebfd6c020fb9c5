/*
 * Validates a value just typed into a debit or credit column of a voucher-style sheet. The
 * column's kind is read from the entitysign marker on row 0; for a multi-currency column the keys
 * gain a currency suffix. If both sides of the row then hold a value or formula, the opposite side
 * is cleared. Finally the number's precision and scale are checked. Errors are collected per row
 * in the error catcher, and offending cells are cleared through the handler proxy.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * @description:凭证模式工具类
 */
public class AdjustPaperTemplateHelper {

    //校验输入值是否合法
    public static boolean checkInputValueValid(Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, String spreadKey, AdjustSpreadActionHandlerProxy handler, AdjustErrorCatcher errorCacher) {
        int row = selectCell.getRow();
        int col = selectCell.getCol();
        Cell colCell = sheet.getCell(0, col);
        //非借贷方直接跳過
        if (colCell.getUserObject("entitysign") == null)
            return false;

        //只校验录入的借贷方
        if (selectCell.getValue() == null)
            return true;
        // By here the sign is known to be non-null and the entered value is non-null; a column
        // without a sign returned false, and an empty entry returned true.
        final String entitySign = colCell.getUserObject("entitysign").toString();

        String curNumber = null;
        // The currency is the second "_"-separated part, so a sign of "debit_USD" gives curNumber
        // "USD" and the keys "debit_USD" and "credit_USD". Plain columns keep "debit" and
        // "credit".
        if (!StringUtils.isEmpty(entitySign) && AdjustOffsetHelper.isMultiCurrencyCol(entitySign)) {
            String[] split = entitySign.split("_");
            if (split != null && split.length > 1) {
                curNumber = split[1];
            }
        }
        // indexmap must map both derived keys to column indexes, because the lookups below are
        // unboxed to int.
        final String debit = StringUtils.isEmpty(curNumber) ? "debit" : "debit_" + curNumber;
        final String credit = StringUtils.isEmpty(curNumber) ? "credit" : "credit_" + curNumber;

        // startsWith rather than equals, so any sign beginning with the debit or credit key counts
        // as that side.
        if (entitySign.startsWith(debit) || entitySign.startsWith(credit)) {
            //只允许一方有值或公式
            Cell cell0 = sheet.getCell(0, col);
            if (cell0.getUserObject("entitysign") != null) {
                // Clears the other side only when both sides of this row hold content and the
                // edited column is one of the two. If debit sits at column 3 and credit at column
                // 4, an edit in column 3 clears the value and formula of column 4.
                if (vildValueAndFormula(sheet.getCell(row, indexmap.get(debit)))
                        && vildValueAndFormula(sheet.getCell(row, indexmap.get(credit)))
                        && (col == indexmap.get(debit) || col == indexmap.get(credit))
                ) {
                    int tempCol = col == indexmap.get(debit) ? indexmap.get(credit) : indexmap.get(debit);
                    handler.setCellValue(row, tempCol, null);
                    handler.setFormula(row, tempCol, null);
                }
                //校验数值的位数
                try {
                    // precision counts all significant digits and scale the digits after the
                    // point; for example 123.456 has precision 6 and scale 3. Either one over its
                    // limit rejects the value.
                    BigDecimal money = InvestUtils.convertToBigDecimal(selectCell.getValue());
                    if (money != null
                            && (money.precision() > AdjustOffsetHelper.MONEY_PRECISION
                            || money.scale() > AdjustOffsetHelper.MONEY_SCALE)) {

                        errorCacher.collectMsg(row,
                                String.format(ResManager.loadKDString("数值不符合格式，正确位数限制为（%1$s,%2$s）。", "AdjustOffsetHelper_0", "fi-bcm-formplugin", new Object[0]),
                                        AdjustOffsetHelper.MONEY_PRECISION, AdjustOffsetHelper.MONEY_SCALE));
                        handler.setCellValue(row, col, null);
                    }
                    // Returns true even when an over-long value was reported and cleared, since
                    // the cell was still handled as a debit or credit entry.
                    return true;
                } catch (Exception ext) {

                    // If the value cannot be converted to a number, the row gets an error message,
                    // the cell is emptied and the result is false.
                    errorCacher.collectMsg(row, ResManager.loadKDString("请填入合法的数值。", "AdjustOffsetHelper_1", "fi-bcm-formplugin", new Object[0]));
                    handler.setCellValue(row, col, null);
                    return false;
                }
            }
        }
        // Reached for columns whose sign names neither the debit nor the credit key of this
        // column's currency.
        return false;
    }

    /**
     * A cell counts as filled when it has a formula, even if its computed value is still null.
     */
    public static boolean vildValueAndFormula(Cell cell) {
        return cell.hasFormula() || cell.getValue() != null;
    }
}
