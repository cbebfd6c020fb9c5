package kd.fi.bcm.spread.domain.view;

// AUTO-SKELETON
import java.io.Serializable;

public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.List<java.util.Map<String, Integer>> selections;

    public SpreadSelector(Integer p0, Integer p1, Integer p2, Integer p3) {
    }

    public SpreadSelector(int p0, int p1, int p2, int p3) {
    }

    public SpreadSelector() {
    }

    public int getStartRow() {
        return 0;
    }

    public int getStartCol() {
        return 0;
    }

    public String getRect() {
        return null;
    }

    public int getEndRow() {
        return 0;
    }

    public int getEndCol() {
        return 0;
    }

    public java.util.List<java.util.Map<String, Integer>> getSelections() {
        return selections;
    }

    public String getRangePosition() {
        return null;
    }

    public boolean isMultiSelectCells() {
        return false;
    }

    public void setSelections(java.util.List<java.util.Map<String,Integer>> p0) {
        this.selections = p0;
    }

    public Object getStartPosition() {
        return null;
    }
}
