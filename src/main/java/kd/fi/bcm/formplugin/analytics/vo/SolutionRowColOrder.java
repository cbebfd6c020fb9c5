/*
 * Holds the total row/column count for the whole view together with one row index and one column
 * index, as a mutable value object.
 */
package kd.fi.bcm.formplugin.analytics.vo;

/**
 * 测算方案行列的排序
 */
public class SolutionRowColOrder {

    //总视角下的行列数
    private int total;

    //行序号
    private int orderRow;

    //列序号
    private int orderCol;

    /**
     * Stores the three numbers as given, with no range check; nothing stops orderRow or orderCol
     * from exceeding total.
     */
    public SolutionRowColOrder(int total, int orderRow, int orderCol) {
        this.total = total;
        this.orderRow = orderRow;
        this.orderCol = orderCol;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getOrderRow() {
        return orderRow;
    }

    public void setOrderRow(int orderRow) {
        this.orderRow = orderRow;
    }

    public int getOrderCol() {
        return orderCol;
    }

    public void setOrderCol(int orderCol) {
        this.orderCol = orderCol;
    }
}
