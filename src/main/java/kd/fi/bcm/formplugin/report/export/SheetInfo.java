package kd.fi.bcm.formplugin.report.export;

// AUTO-SKELETON
import java.io.Serializable;

public class SheetInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer maxRow;
    private int maxCol;
    private String real_sheetName;
    private String index;

    public SheetInfo(int p0, String p1, Object p2) {
    }

    public SheetInfo(int p0, String p1, String p2) {
    }

    public SheetInfo() {
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int p0) {
        this.maxCol = p0;
    }

    public void setMaxRow(Integer p0) {
        this.maxRow = p0;
    }

    public String getReal_sheetName() {
        return real_sheetName;
    }

    public void setReal_sheetName(String p0) {
        this.real_sheetName = p0;
    }

    public String getIndex() {
        return index;
    }

    public String getSheetName() {
        return null;
    }

    public String getFileName() {
        return null;
    }

    public void setIndex(String p0) {
        this.index = p0;
    }
}
