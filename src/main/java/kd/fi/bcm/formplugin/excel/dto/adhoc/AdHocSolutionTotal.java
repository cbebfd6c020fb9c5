package kd.fi.bcm.formplugin.excel.dto.adhoc;

// AUTO-SKELETON
import java.io.Serializable;

public class AdHocSolutionTotal implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private Long solutionId;
    private int type;
    private int rowIndex;
    private int colIndex;
    private String value;
    private String formula;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setSolutionId(Long p0) {
        this.solutionId = p0;
    }

    public void setType(int p0) {
        this.type = p0;
    }

    public void setRowIndex(int p0) {
        this.rowIndex = p0;
    }

    public void setColIndex(int p0) {
        this.colIndex = p0;
    }

    public void setValue(String p0) {
        this.value = p0;
    }

    public void setFormula(String p0) {
        this.formula = p0;
    }
}
