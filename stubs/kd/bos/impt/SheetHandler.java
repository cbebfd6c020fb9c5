// Stand-in for the host platform: reads the XML of one Excel sheet (SAX) and hands each parsed row to handleRow.
package kd.bos.impt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.alibaba.fastjson.JSONObject;

public abstract class SheetHandler extends DefaultHandler {
    /** The kinds of cell values a sheet holds. */
    public enum XSSFDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER
    }

    private SharedStrings sharedStrings;
    private StylesTable styles;
    private String sheetName;
    private final DataFormatter dataFormatter = new DataFormatter();
    private ParsedRow rowHolder;
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;
    private String lastContents = "";
    private boolean collecting;
    private int formatIndex = -1;
    private String formatString;
    private String formatter;
    private Integer index = 0;
    private final Set<CellValidation> cellValidations = new LinkedHashSet<>();
    private String validationRange;
    private int rowCount;
    private boolean interrupt;
    private Set<String> sheetNames = new LinkedHashSet<>();
    private StringBuilder validationFormula;

    public abstract void handleRow(ParsedRow row);

    /** Called after a sheet with the data validations (choice lists) it holds. */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /** Set by the reader before a sheet is parsed. */
    public void init(SharedStrings sharedStrings, StylesTable styles, String sheetName) {
        this.sharedStrings = sharedStrings;
        this.styles = styles;
        this.sheetName = sheetName;
    }

    /** Whether the reading stopped with a row still pending (set by the handler at the end of a sheet). */
    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** The sheet being read. */
    public String getSheetName() {
        return sheetName;
    }

    /** The names of the workbook's sheets; a handler may take out those it has finished. */
    public Set<String> getSheetNames() {
        return sheetNames;
    }

    /** Set by the reader before the first sheet. */
    void setSheetNames(Collection<String> names) {
        sheetNames = new LinkedHashSet<>(names);
    }

    /** How many rows the sheet holds, as its dimension (e.g. "A1:K100") says; 0 when it says none. */
    public int getRowCount() {
        return rowCount;
    }

    /** The row being read. */
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("dimension".equals(name)) {
            String ref = attributes.getValue("ref");
            if (ref != null) {
                String last = ref.contains(":") ? ref.substring(ref.indexOf(':') + 1) : ref;
                rowCount = new CellReference(last).getRow() + 1;
            }
            return;
        }
        if ("dataValidation".equals(name)) {
            validationRange = attributes.getValue("sqref");
            validationFormula = new StringBuilder();
            return;
        }
        if ("formula1".equals(name) && validationFormula != null) {
            collecting = true;
            lastContents = "";
            return;
        }
        if ("row".equals(name)) {
            String r = attributes.getValue("r");
            int rowNum = r == null ? (rowHolder == null ? 0 : rowHolder.getRowNum() + 1) : Integer.parseInt(r) - 1;
            rowHolder = new ParsedRow(sheetName, rowNum);
        } else if ("c".equals(name)) {
            String ref = attributes.getValue("r");
            index = ref == null ? index + 1 : (int) new CellReference(ref).getCol();
            String type = attributes.getValue("t");
            if ("b".equals(type)) {
                nextDataType = XSSFDataType.BOOL;
            } else if ("e".equals(type)) {
                nextDataType = XSSFDataType.ERROR;
            } else if ("inlineStr".equals(type)) {
                nextDataType = XSSFDataType.INLINESTR;
            } else if ("s".equals(type)) {
                nextDataType = XSSFDataType.SSTINDEX;
            } else if ("str".equals(type)) {
                nextDataType = XSSFDataType.FORMULA;
            } else {
                nextDataType = XSSFDataType.NUMBER;
            }
            formatIndex = -1;
            formatString = null;
            String style = attributes.getValue("s");
            if (style != null && styles != null) {
                XSSFCellStyle cellStyle = styles.getStyleAt(Integer.parseInt(style));
                formatIndex = cellStyle.getDataFormat();
                formatString = cellStyle.getDataFormatString();
                if (formatString == null) {
                    formatString = org.apache.poi.ss.usermodel.BuiltinFormats.getBuiltinFormat(formatIndex);
                }
            }
            lastContents = "";
            formatter = null;
        } else if ("v".equals(name) || "t".equals(name) || "is".equals(name)) {
            collecting = true;
            if (!"t".equals(name)) {
                lastContents = "";
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (collecting) {
            lastContents = lastContents + new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("formula1".equals(name) && validationFormula != null) {
            collecting = false;
            validationFormula.append(lastContents);
            return;
        }
        if ("dataValidation".equals(name) && validationFormula != null) {
            cellValidations.add(new CellValidation(sheetName, validationRange, validationFormula.toString()));
            validationFormula = null;
            return;
        }
        if ("worksheet".equals(name)) {
            if (!cellValidations.isEmpty()) {
                handleDataValidation(new LinkedHashSet<>(cellValidations));
                cellValidations.clear();
            }
            return;
        }
        if ("v".equals(name) || "t".equals(name)) {
            collecting = false;
            if (nextDataType == XSSFDataType.NUMBER && !lastContents.isEmpty() && formatIndex >= 0
                    && formatString != null) {
                formatter = dataFormatter.formatRawCellContents(Double.parseDouble(lastContents), formatIndex, formatString);
            }
        } else if ("c".equals(name)) {
            String value = cellText();
            if (value != null && !value.isEmpty() && rowHolder != null) {
                rowHolder.getData().put(index, value);
                rowHolder.getTypes().put(index, nextDataType);
                JSONObject style = new JSONObject();
                if (formatString != null) {
                    style.put("fmt", formatString);
                }
                rowHolder.getStyles().put(index, style);
            }
        } else if ("row".equals(name) && rowHolder != null) {
            handleRow(rowHolder);
        }
    }

    private String cellText() {
        String text = lastContents.trim();
        switch (nextDataType) {
            case BOOL:
                return "1".equals(text) ? "TRUE" : "FALSE";
            case ERROR:
                return "ERROR:" + text;
            case SSTINDEX:
                return text.isEmpty() || sharedStrings == null ? text
                        : sharedStrings.getItemAt(Integer.parseInt(text)).getString();
            case NUMBER:
                if (text.isEmpty()) {
                    return text;
                }
                double n = Double.parseDouble(text);
                if (formatIndex >= 0 && DateUtil.isADateFormat(formatIndex, formatString)) {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtil.getJavaDate(n));
                }
                return new java.math.BigDecimal(text).stripTrailingZeros().toPlainString();
            default:
                return text;
        }
    }

    /** A data validation of a sheet: the cells it covers (e.g. "B2:B100 D2") and its list formula. */
    public static class CellValidation {
        private final String sheetName;
        private final String range;
        private final String validation;

        public CellValidation(String sheetName, String range, String validation) {
            this.sheetName = sheetName;
            this.range = range;
            this.validation = validation;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public String getValidation() {
            return validation;
        }
    }

    /** One row of a sheet: its number (from 0), the sheet name and the cell texts, kinds and styles by column. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data = new LinkedHashMap<>();
        private final Map<Integer, XSSFDataType> types = new LinkedHashMap<>();
        private final Map<Integer, JSONObject> styles = new LinkedHashMap<>();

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

        public Map<Integer, XSSFDataType> getTypes() {
            return types;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        public String get(int col) {
            return data.get(col);
        }

        public String getString(int col) {
            return data.get(col);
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
