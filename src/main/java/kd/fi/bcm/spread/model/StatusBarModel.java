package kd.fi.bcm.spread.model;

// AUTO-SKELETON
import java.io.Serializable;

public class StatusBarModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private String cellNameStr;
    private String cellFormulaStatus;
    private boolean cellFormulaLock;
    private String status;
    private String convertStatus;
    private String source;

    public void setCellNameStr(String p0) {
        this.cellNameStr = p0;
    }

    public void setCellFormulaStatus(String p0) {
        this.cellFormulaStatus = p0;
    }

    public void setCellFormulaLock(boolean p0) {
        this.cellFormulaLock = p0;
    }

    public void setStatus(String p0) {
        this.status = p0;
    }

    public void setConvertStatus(String p0) {
        this.convertStatus = p0;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public String getCellNameStr() {
        return cellNameStr;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String p0) {
        this.source = p0;
    }
}
