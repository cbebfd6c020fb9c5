// Stand-in for the host platform: reads an Excel workbook and hands each row to a sheet handler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.SAXException;

public class ExcelReader {
    public ExcelReader() {
    }

    /** Every row of every sheet, in order, as the text each cell shows; then the end of the document. */
    public void read(InputStream in, SheetHandler handler) {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    SheetHandler.ParsedRow parsed = new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum());
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (!text.isEmpty()) {
                            parsed.put(cell.getColumnIndex(), text);
                        }
                    }
                    handler.handleRow(parsed);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            handler.endDocument();
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }
}
