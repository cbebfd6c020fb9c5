package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Calculates the formulas of a report sheet with the formula calculation service.
 */
public class ReportCalculateHelper {

    /** A formula that could not be calculated: where (the cell axis), why, and the formula. */
    public static class CalculateError implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String dims;
        private final String error;
        private final String formula;

        public CalculateError(String dims, String error, String formula) {
            this.dims = dims;
            this.error = error;
            this.formula = formula;
        }

        public String getDims() {
            return dims;
        }

        public String getError() {
            return error;
        }

        public String getFormula() {
            return formula;
        }
    }

    private ReportCalculateHelper() {
    }

    /** As {@link #calculateSheet(Sheet, ICalContext, Predicate, Consumer)} without an error handler. */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Predicate<Cell> filter) {
        return calculateSheet(sheet, ctx, filter, null);
    }

    /**
     * Calculates the formula of every cell the filter accepts and puts the result in the cell. A cell
     * whose formula fails gets the exception as its value and the error is reported. Returns the axes
     * ("B3") of the cells calculated.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Predicate<Cell> filter,
            Consumer<CalculateError> onError) {
        List<String> axes = new ArrayList<>();
        CalculateService service = new CalculateService((CalContext) ctx);
        sheet.iteratorCells(cell -> {
            if (!cell.hasFormula() || !filter.test(cell)) {
                return;
            }
            String formula = cell.getFormula();
            String expression = formula.startsWith("=") ? formula.substring(1) : formula;
            try {
                cell.setValue(service.singleCalculate(expression));
            } catch (RuntimeException e) {
                cell.setValue(e);
                if (onError != null) {
                    onError.accept(new CalculateError(cell.getExcelAxis(), e.getMessage(), formula));
                }
            }
            axes.add(cell.getExcelAxis());
        });
        return axes;
    }
}
