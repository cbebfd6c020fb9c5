// Stand-in for the host platform: the cell styles of an export sheet.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    final CellStyle titleStyle;
    final CellStyle headerStyle;
    final CellStyle dataStyle;

    public ExportSheetStyle(Workbook wb) {
        Font bold = wb.createFont();
        bold.setBold(true);
        titleStyle = wb.createCellStyle();
        titleStyle.setFont(bold);
        headerStyle = wb.createCellStyle();
        headerStyle.setFont(bold);
        dataStyle = wb.createCellStyle();
    }
}
