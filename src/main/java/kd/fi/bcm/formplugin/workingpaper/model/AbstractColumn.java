/*
 * Serializable base of the working paper column types, holding the settings they share: number,
 * header, column index, child display, formula, debit/credit split and default members. The full
 * constructor sets every field except useDefault, which stays false until setUseDefault is called.
 * The no-argument constructor leaves all fields at their defaults, so displayChild is null there.
 * Subclasses add the members the column reads.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

/**
 * A column of a working paper: its number, header, place, formula and display switches.
 */
public abstract class AbstractColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String headerName;
    private int colIndex;
    /**
     * This is boxed, so it can be null until set, and getDisplayChild returns that null unchanged,
     * while setDisplayChild only accepts a primitive.
     */
    private Boolean displayChild;
    private String formula;
    private boolean loanShow;
    private boolean useDefault;

    protected AbstractColumn() {
    }

    protected AbstractColumn(String number, String headerName, int colIndex, Boolean displayChild, String formula,
            boolean loanShow) {
        this.number = number;
        this.headerName = headerName;
        this.colIndex = colIndex;
        this.displayChild = displayChild;
        this.formula = formula;
        this.loanShow = loanShow;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /** Whether the column shows the child members too. */
    public Boolean getDisplayChild() {
        return displayChild;
    }

    public void setDisplayChild(boolean displayChild) {
        this.displayChild = displayChild;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * A null, empty or whitespace-only formula, such as "  ", counts as no formula.
     */
    public boolean hasFormula() {
        return formula != null && !formula.trim().isEmpty();
    }

    /** Whether debit and credit are shown in separate columns. */
    public boolean getLoanShow() {
        return loanShow;
    }

    public void setLoanShow(boolean loanShow) {
        this.loanShow = loanShow;
    }

    /** Whether the column uses the default members. */
    public boolean isUseDefault() {
        return useDefault;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }
}
