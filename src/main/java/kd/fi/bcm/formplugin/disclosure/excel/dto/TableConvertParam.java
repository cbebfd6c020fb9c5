/*
 * Carries the options for converting a table. These are a column type, a width rate, the selected
 * area, and whether empty cells are removed. The first three are fixed at construction and the
 * last can be changed through its setter.
 */
package kd.fi.bcm.formplugin.disclosure.excel.dto;

import java.io.Serializable;

public class TableConvertParam implements Serializable{

    /**
     * Defaults to "1" when the no-argument constructor is used.
     */
    protected String columnType = "1";

    protected double widthRate = 1;

    protected String selectedarea;

    /**
     * Only the setter can turn this on; neither constructor takes it.
     */
    protected boolean removeEmptyCell = false;

    /**
     * Leaves selectedarea null and keeps the field defaults.
     */
    public TableConvertParam(){ }

    public TableConvertParam(String columnType, double widthRate, String selectedarea){
        this.columnType = columnType;
        this.widthRate = widthRate;
        this.selectedarea = selectedarea;
    }

    public String getColumnType(){ return this.columnType; }
    public double getWidthRate(){ return this.widthRate; }
    public String getSelectedarea(){ return this.selectedarea; }

    public boolean getRemoveEmptyCell(){ return this.removeEmptyCell; }
    public void setRemoveEmptyCell(boolean removeEmptyCell){ this.removeEmptyCell = removeEmptyCell; }

}
