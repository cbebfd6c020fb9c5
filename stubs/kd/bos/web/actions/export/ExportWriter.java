// Stand-in for the host platform: writes the header and the rows of an export sheet.
package kd.bos.web.actions.export;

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
 * key "a.b" reads the value b of the record's object a, or of each row of its entry a.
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
        int[] entryRows = new int[format.fields.size()];
        for (int c = 0; c < entryRows.length; c++) {
            entryRows[c] = entryRows(bill, format.fields.get(c));
            rows = Math.max(rows, entryRows[c]);
        }
        for (int r = 0; r < rows; r++) {
            Row row = row(sheet, rowIndex + r);
            for (int c = 0; c < entryRows.length; c++) {
                String field = format.fields.get(c);
                Object value = entryRows[c] == 0 && r > 0 ? null : value(bill, field, r);
                if (value instanceof JSONObject) {
                    ExportWriterFormat entry = format.properties.get(field);
                    value = entry != null && !entry.fields.isEmpty() ? value((JSONObject) value, entry.fields.get(0), 0) : value;
                }
                set(row, c, value, styles.dataStyle);
            }
        }
        return rows;
    }

    /** The value of the column key in the record's row r: "a.b" reads b of the object a, or of the r-th row of the entry a. */
    private static Object value(JSONObject bill, String field, int r) {
        Object value = bill.get(field);
        int dot = field.indexOf('.');
        if (value == null && dot > 0) {
            value = entryRow(bill.get(field.substring(0, dot)), r);
            return value instanceof JSONObject ? value((JSONObject) value, field.substring(dot + 1), 0) : null;
        }
        return entryRow(value, r);
    }

    /** Row r of an entry's rows; any other value as it is. */
    private static Object entryRow(Object value, int r) {
        return value instanceof JSONArray ? (r < ((JSONArray) value).size() ? ((JSONArray) value).get(r) : null) : value;
    }

    /** The rows of the entry the column key reads from; 0 for a column of the record itself. */
    private static int entryRows(JSONObject bill, String field) {
        Object value = bill.get(field);
        int dot = field.indexOf('.');
        if (value == null && dot > 0) {
            value = bill.get(field.substring(0, dot));
            if (value instanceof JSONObject) {
                return entryRows((JSONObject) value, field.substring(dot + 1));
            }
        }
        return value instanceof JSONArray ? ((JSONArray) value).size() : 0;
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
