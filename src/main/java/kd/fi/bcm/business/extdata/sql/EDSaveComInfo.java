package kd.fi.bcm.business.extdata.sql;

import java.util.List;
import java.util.Map;

public class EDSaveComInfo {
    private boolean keepEntity;
    private String[] cols;
    private String[] dims;
    private Map<String,String> fixDim;

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    public void setCols(String[] strings) {
        this.cols = strings;
    }

    public void setDims(String[] strings) {
        this.dims = strings;
    }

    public String[] getCols() {
        return cols;
    }

    public String[] getDims() {
        return dims;
    }

    public void addValue(Object[] valueRow, String[] dimValueRow) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:160; formplugin/excel/action/ExcelSaveAction.java:527
    }

    public void addfixedDimension(String dim, String value) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:190
    }

    public void setFixDim(Map<String,String> fixDimension) {
        this.fixDim = fixDimension;
    }

    public void putUpdateValues(Long value, Object[] valueRow, String[] dimValueRow) {
        // PENDING formplugin/excel/action/ExcelSaveAction.java:525
    }

    public EDSaveComInfo(String showNumber, Object extGroup, String extModelNumber) {
        // PENDING ctor formplugin/report/util/ExtDataMergeUtil.java:87
    }

}
