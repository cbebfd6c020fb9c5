// Stand-in for the host platform: receives the rows of an Excel sheet, one parsed row at a time.
package kd.bos.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row of a sheet: its number (from 0), the sheet name and the cell texts by column index. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data = new LinkedHashMap<>();

        public ParsedRow(String sheetName, int rowNum) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int col) {
            return data.get(col);
        }

        public String getString(int col) {
            return data.get(col);
        }

        public void put(int col, String value) {
            data.put(col, value);
        }

        public boolean isEmpty() {
            for (String value : data.values()) {
                if (value != null && !value.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }
}
