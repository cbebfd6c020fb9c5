/*
 * Holds one total of an ad-hoc query solution, placed at rowIndex and colIndex, with its value and
 * formula as text and an int type code. It links to its solution through a boxed solutionId that
 * stays null until set, while its own id is a primitive long that reads 0.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

import java.io.Serializable;

/** A total row or column of an ad-hoc query solution: its position, value and formula. */
public class AdHocSolutionTotal implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private Long solutionId;
    /**
     * A bare int code. This class defines no values for it.
     */
    private int type;
    /**
     * Both indexes are stored as given. Nothing here checks that they are non-negative or says
     * whether they count from 0 or 1.
     */
    private int rowIndex;
    private int colIndex;
    private String value;
    private String formula;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(Long solutionId) {
        this.solutionId = solutionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
