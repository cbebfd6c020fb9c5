// Stand-in for the host platform: writes the header and the rows of an export sheet.
package kd.bos.web.actions.export;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The header takes four rows: the title, the column keys, the column names and the choices of
 * each column. A record then takes one row, or one row per row of its longest entry; a column
 * key "a.b" reads the value b of the record's object a.
 */
public final class ExportWriter {

    private ExportWriter() {
    }

    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        set(row(sheet, 0), 0, format.displayName, styles.titleStyle);
        Row keys = row(sheet, 1);
        Row names = row(sheet, 2);
        Row choices = row(sheet, 3);
        int col = 0;
        for (String field : format.fields) {
            ExportWriterFormat prop = format.properties.get(field);
            set(keys, col, field, styles.headerStyle);
            set(names, col, prop == null ? field : prop.displayName, styles.headerStyle);
            if (prop != null && prop.inputType != null && !prop.inputType.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Object choice : prop.inputType) {
                    sb.append(sb.length() == 0 ? "" : ",").append(choice);
                }
                set(choices, col, sb.toString(), styles.headerStyle);
            }
            col++;
        }
    }

    /** Writes the record from the row given; returns the number of rows written. */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex,
            ExportWriterFormat format, boolean flag, String fileName, boolean flag2) {
        int rows = 1;
        for (String field : format.fields) {
            Object value = value(bill, field);
            if (value instanceof JSONArray) {
                rows = Math.max(rows, ((JSONArray) value).size());
            }
        }
        for (int r = 0; r < rows; r++) {
            Row row = row(sheet, rowIndex + r);
            int col = 0;
            for (String field : format.fields) {
                Object value = value(bill, field);
                if (value instanceof JSONArray) {
                    List<Object> entries = (JSONArray) value;
                    value = r < entries.size() ? entries.get(r) : null;
                    ExportWriterFormat entry = format.properties.get(field);
                    if (value instanceof JSONObject && entry != null && !entry.fields.isEmpty()) {
                        value = value((JSONObject) value, entry.fields.get(0));
                    }
                } else if (r > 0) {
                    value = null;
                }
                set(row, col++, value, styles.dataStyle);
            }
        }
        return rows;
    }

    private static Object value(JSONObject bill, String field) {
        Object value = bill.get(field);
        int dot = field.indexOf('.');
        if (value == null && dot > 0) {
            Object head = bill.get(field.substring(0, dot));
            if (head instanceof JSONObject) {
                return value((JSONObject) head, field.substring(dot + 1));
            }
        }
        return value;
    }

    private static Row row(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row == null ? sheet.createRow(index) : row;
    }

    private static void set(Row row, int col, Object value, CellStyle style) {
        Cell cell = row.createCell(col);
        cell.setCellStyle(style);
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }
}
