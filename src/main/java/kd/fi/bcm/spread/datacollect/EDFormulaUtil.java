package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;

/**
 * Formulas over extended data areas: EDC("column") stands for the value of the column in the same
 * row inside a calculated column of an area, and for the sum of the column over the area's rows in
 * a cell outside the areas (a sum cell).
 */
public class EDFormulaUtil implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String EDC = "edc";

    private static final Pattern EDC_CALL = Pattern.compile("(?i)" + EDC + "\\(\\s*\"([^\"]*)\"\\s*\\)");

    /** Whether a cell outside the data areas sums a column of an extended data area. */
    public static boolean checkHasSumCal(SpreadManager spreadManager) {
        boolean[] found = {false};
        spreadManager.getBook().getSheet(0).iteratorCellsByPredicateBreak(cell -> {
            found[0] = isSumCell(spreadManager, cell);
            return found[0];
        });
        return found[0];
    }

    /** For a sum cell, the first cell of the column it sums (whose type the sum takes); else null. */
    public static Cell getXSumCellUnitCell(SpreadManager spreadManager, Cell cell) {
        if (!isSumCell(spreadManager, cell)) {
            return null;
        }
        Matcher m = EDC_CALL.matcher(cell.getFormula());
        while (m.find()) {
            for (PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
                Integer col = pos.getExtendInfo() == null ? null : spreadManager.getExtHeadInfoColNum2Indexs(pos).get(m.group(1));
                if (col != null) {
                    return spreadManager.getBook().getSheet(0).getCell(new RangeModel(pos.getAreaRange()).getY_start(), col);
                }
            }
        }
        return null;
    }

    /**
     * Calculates the calculated columns of every extended data area row by row, then the sum cells
     * from the areas' columns. A formula that cannot be calculated leaves its cell empty.
     */
    public static void calExtFormula(String cube, SpreadManager spreadManager) {
        Sheet sheet = spreadManager.getBook().getSheet(0);
        for (PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
            if (pos.getExtendInfo() == null || pos.getExtendInfo().getCalculateInfos() == null || pos.getAreaRange() == null) {
                continue;
            }
            Map<String, Integer> cols = spreadManager.getExtHeadInfoColNum2Indexs(pos);
            RangeModel area = new RangeModel(pos.getAreaRange());
            for (CalculateInfo calc : pos.getExtendInfo().getCalculateInfos()) {
                Integer target = cols.get(calc.getCalcol());
                if (target == null) {
                    continue;
                }
                for (int row = area.getY_start(); row <= area.getY_end(); row++) {
                    int r = row;
                    sheet.getCell(r, target).setValue(calculate(calc.getFormula(), column -> {
                        Integer c = cols.get(column);
                        return c == null ? null : number(sheet.getCell(r, c));
                    }));
                }
            }
        }
        sheet.iteratorCells(cell -> {
            if (isSumCell(spreadManager, cell)) {
                cell.setValue(calculate(cell.getFormula(), column -> columnSum(spreadManager, column)));
            }
        });
    }

    private static boolean isSumCell(SpreadManager spreadManager, Cell cell) {
        return cell.hasFormula() && cell.getFormula().toLowerCase(Locale.ENGLISH).contains(EDC + "(")
            && spreadManager.getInAreaPositionByRow(cell.getRow(), cell.getCol()) == null;
    }

    private static BigDecimal columnSum(SpreadManager spreadManager, String column) {
        BigDecimal sum = null;
        for (PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
            Integer col = pos.getExtendInfo() == null ? null : spreadManager.getExtHeadInfoColNum2Indexs(pos).get(column);
            if (col == null) {
                continue;
            }
            RangeModel area = new RangeModel(pos.getAreaRange());
            for (int row = area.getY_start(); row <= area.getY_end(); row++) {
                BigDecimal v = number(spreadManager.getBook().getSheet(0).getCell(row, col));
                if (v != null) {
                    sum = sum == null ? v : sum.add(v);
                }
            }
        }
        return sum;
    }

    /** The formula with each EDC call replaced by its value (an empty value counts 0), calculated. */
    private static BigDecimal calculate(String formula, java.util.function.Function<String, BigDecimal> columnValue) {
        String text = formula.trim().startsWith("=") ? formula.trim().substring(1) : formula.trim();
        Matcher m = EDC_CALL.matcher(text);
        StringBuffer expression = new StringBuffer();
        while (m.find()) {
            BigDecimal v = columnValue.apply(m.group(1));
            m.appendReplacement(expression, "(" + (v == null ? BigDecimal.ZERO : v).toPlainString() + ")");
        }
        m.appendTail(expression);
        try {
            return (BigDecimal) new CalculateService(null).singleCalculate(expression.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BigDecimal number(Cell cell) {
        if (cell == null || cell.isNullValue()) {
            return null;
        }
        try {
            return new BigDecimal(cell.valueToString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
