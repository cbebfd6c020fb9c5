/*
 * Holds one exported sheet's index, its requested name and target file, which are fixed when the
 * object is built, and its used name and size, which setters may change later.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

/**
 * A sheet of an exported workbook: its index, its name, the file it goes to, the name actually used
 * (after shortening or deduplication) and its size.
 */
public class SheetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private final String sheetName;
    private final String fileName;
    /**
     * Starts equal to sheetName through the constructor and differs only after setReal_sheetName.
     */
    private String real_sheetName;
    /**
     * Boxed, so it stays null until setMaxRow is called, while maxCol defaults to 0.
     */
    private Integer maxRow;
    private int maxCol;

    public SheetInfo() {
        // Gives index 0 and null name and file, so real_sheetName is null too.
        this(0, null, null);
    }

    public SheetInfo(int index, String sheetName, String fileName) {
        this.index = index;
        this.sheetName = sheetName;
        this.fileName = fileName;
        this.real_sheetName = sheetName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getReal_sheetName() {
        return real_sheetName;
    }

    public void setReal_sheetName(String realSheetName) {
        this.real_sheetName = realSheetName;
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(Integer maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }
}
