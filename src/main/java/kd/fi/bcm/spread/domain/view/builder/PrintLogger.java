/*
 * Writes a sheet's cells to the debug log as one message, and only when debug logging is on.
 * outputLogFile starts the text with the sheet's row and column counts, then has append add one
 * line per cell.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/** Writes a sheet's cells (value, formula, members) to the debug log, for tracing template changes. */
public class PrintLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(PrintLogger.class);

    public static void outputLogFile(Sheet sheet) {
        // Checked first, so the text is never built when debug output is off.
        if (sheet == null || !LOG.isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder("sheet ").append(sheet.getMaxRowCount()).append('x')
                .append(sheet.getMaxColumnCount()).append('\n');
        sheet.iteratorCells(cell -> append(sb, cell));
        LOG.debug(sb.toString());
    }

    private static void append(StringBuilder sb, Cell cell) {
        boolean hasMembers = !cell.getMemberFromUserObject().isEmpty();
        // Cells with no value, formula or members are skipped, so the blank cells of the grid add
        // no lines.
        if (cell.isNullValue() && !cell.hasFormula() && !hasMembers) {
            return;
        }
        // Each line reads "axis: value", then " =formula" and " [members]" when present.
        sb.append(cell.getExcelAxis()).append(": ").append(cell.valueToString());
        if (cell.hasFormula()) {
            sb.append(" =").append(cell.getFormula());
        }
        if (hasMembers) {
            sb.append(" [").append(Cell.formatDimMsg(cell.getMemberFromUserObject())).append(']');
        }
        sb.append('\n');
    }
}
