// Stand-in for the host platform: the sheet handler that reads back an import file to mark its failed rows; keeps the rows it reads.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.impt.SheetHandler;

public class BatchImportFailedSheetHandler extends SheetHandler {
    private final List<ParsedRow> rows = new ArrayList<>();

    public BatchImportFailedSheetHandler() {
    }

    @Override
    public void handleRow(ParsedRow row) {
        rows.add(row);
    }

    public List<ParsedRow> getRows() {
        return rows;
    }
}
