package kd.fi.bcm.formplugin.disclosure.excel.dto;

import java.io.Serializable;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;

/**
 * Parsed rectangle of a selected sheet area. All indexes are -1 and isALL is true when the whole
 * sheet is meant.
 */
public class SelectedAreaInfo implements Serializable {

    protected int rowStartIndex = -1;
    protected int rowEndIndex = -1;
    protected int columnStartIndex = -1;
    protected int columnEndIndex = -1;
    protected String selectedArea;
    protected boolean isALL = true;

    /**
     * Accepts text such as "A1:C5". Null, empty or "ALL" in any case selects the whole sheet. Text
     * with no ':' makes split[1] throw, and that case also falls back to the whole sheet.
     * selectedArea is never assigned from the argument, so getSelectedArea always returns null.
     */
    public SelectedAreaInfo(String selectedArea) {
        if (!StringUtils.isEmpty(selectedArea) && !"ALL".equalsIgnoreCase(selectedArea)) {
            try {
                String[] split = selectedArea.split(":");
                int[] startXY = ExcelUtils.pos2XY(split[0]);
                int[] endXY = ExcelUtils.pos2XY(split[1]);
                // pos2XY returns {column, row}, so index 1 is the row and index 0 is the column.
                this.rowStartIndex = startXY[1];
                this.rowEndIndex = endXY[1];
                this.columnStartIndex = startXY[0];
                this.columnEndIndex = endXY[0];
                isALL = false;
                // Returns early so initDefault does not reset the indexes that were just parsed.
                return;
            } catch (Exception ex) {
                // an unparsable area falls back to the whole sheet
            }
        }
        initDefault();
    }

    private void initDefault() {
        this.rowStartIndex = -1;
        this.rowEndIndex = -1;
        this.columnStartIndex = -1;
        this.columnEndIndex = -1;
        this.selectedArea = null;
        isALL = true;
    }

    public boolean getIsALL() {
        return this.isALL;
    }

    public String getSelectedArea() {
        return selectedArea;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public int getRowEndIndex() {
        return rowEndIndex;
    }

    public int getColumnStartIndex() {
        return columnStartIndex;
    }

    public int getColumnEndIndex() {
        return columnEndIndex;
    }

}
