package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;

public class FormulaCheckModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean isPass(String p0) {
        return false;
    }

    public boolean isOnlyExcel(String p0) {
        return false;
    }

    public java.util.List<String> getNoDataCols(String p0, java.util.List<String> p1) {
        return null;
    }

    public boolean isHaveColsField(Object p0, java.util.List<String> p1) {
        return false;
    }

    public boolean isHaveColField(Object p0, String p1) {
        return false;
    }
}
