/*
 * Carries the values the report status bar shows for the selected cell. It only stores and returns
 * what is set on it, with no checks or derived values, and it is serializable so it can travel
 * with the report state.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/** What the report status bar shows for the selected cell: its members, formula status and lock, the report and conversion status, the data source. */
public class StatusBarModel implements Serializable {

    /**
     * Fixed explicitly, so the serialization version check does not rely on a value computed from
     * the class's shape.
     */
    private static final long serialVersionUID = 1L;

    private String cellNameStr;
    private String cellFormulaStatus;
    /**
     * A plain boolean, so it reads false until setCellFormulaLock is called. The other fields read
     * null until they are set.
     */
    private boolean cellFormulaLock;
    private String status;
    private String convertStatus;
    private String source;

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public void setCellFormulaStatus(String cellFormulaStatus) {
        this.cellFormulaStatus = cellFormulaStatus;
    }

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public void setCellFormulaLock(boolean cellFormulaLock) {
        this.cellFormulaLock = cellFormulaLock;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
