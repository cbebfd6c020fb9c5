package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What to save of one extended data model: the model (show number), group and data model, the
 * fixed dimension members every row gets, the column order (extended fields, dimensions) and the
 * rows to add or to update (by row id).
 */
public class EDSaveComInfo {
    private boolean keepEntity;
    private String[] cols;
    private String[] dims;
    private Map<String,String> fixDim = new LinkedHashMap<>();
    private final String showNumber;
    private final Object extGroup;
    private final String extModelNumber;
    private final List<Object[]> addValues = new ArrayList<>();
    private final List<String[]> addDimValues = new ArrayList<>();
    private final Map<Long, Object[]> updateValues = new LinkedHashMap<>();
    private final Map<Long, String[]> updateDimValues = new LinkedHashMap<>();

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    public String[] getCols() {
        return cols;
    }

    public String[] getDims() {
        return dims;
    }

    /** A new row: values in the order of getCols, dimension members in the order of getDims. */
    public void addValue(Object[] valueRow, String[] dimValueRow) {
        addValues.add(valueRow);
        addDimValues.add(dimValueRow);
    }

    /** A member every saved row gets in the dimension (by number). */
    public void addfixedDimension(String dim, String value) {
        fixDim.put(dim, value);
    }

    public void setFixDim(Map<String,String> fixDimension) {
        this.fixDim = fixDimension == null ? new LinkedHashMap<>() : fixDimension;
    }

    /** New values of the stored row with the id. */
    public void putUpdateValues(Long value, Object[] valueRow, String[] dimValueRow) {
        updateValues.put(value, valueRow);
        updateDimValues.put(value, dimValueRow);
    }

    public EDSaveComInfo(String showNumber, Object extGroup, String extModelNumber) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
    }

    public boolean isKeepEntity() {
        return keepEntity;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public Object getExtGroup() {
        return extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public List<Object[]> getAddValues() {
        return addValues;
    }

    public List<String[]> getAddDimValues() {
        return addDimValues;
    }

    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    public Map<Long, String[]> getUpdateDimValues() {
        return updateDimValues;
    }

}
