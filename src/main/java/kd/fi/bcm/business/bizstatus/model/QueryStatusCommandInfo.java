/*
 * Collects the parameters of one business-status query: the model number given to the constructor,
 * fixed dimension members, common dimensions with member id and number, the crossed dimensions
 * with the member combinations asked for, a key-building function, and report and template ids.
 * Callers fill it through the add and set methods. The getters hand back the live maps and lists,
 * so changes made through them show in this object. The maps keep the order in which dimensions
 * were added.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class QueryStatusCommandInfo {
    private Object bizStatusQueryTypes;
    private List<String> crossDimensions;
    private Map<String,String> fixDimension;
    private String modelNumber;
    private Map<String,Object[]> commonDims;
    /**
     * Turns a map of dimension number to member number into a string key. It is only stored and
     * returned here, and stays null until set.
     */
    private Function<Map<String,String>,String> keyPacker;
    private long reportId;
    private long templateId;
    private boolean bizGroupInMerge;

    // Member combinations of the crossed (row/column) dimensions whose status is asked for.
    private final List<String> crossMembers = new ArrayList<>(16);

    public QueryStatusCommandInfo(String cubecatalog) {
        this.modelNumber = cubecatalog;
        // Insertion-ordered, so a repeated dimension number overwrites its value but keeps its
        // first position.
        this.commonDims = new java.util.LinkedHashMap<>(16);
        this.fixDimension = new java.util.LinkedHashMap<>(16);
        this.crossDimensions = new ArrayList<>(8);
    }

    public void addCommonDims(String number, long getFyId, String getFyNumber) {
        // Dimension number -> {member id, member number}.
        commonDims.put(number, new Object[]{getFyId, getFyNumber});
    }

    /**
     * A null list is ignored. Members are appended in the given order, and duplicates are kept.
     */
    public void addCrossMembers(List<String> cell) {
        if (cell != null) {
            crossMembers.addAll(cell);
        }
    }

    public void addCrossMembers(ArrayList<String> cell) {
        // The cast makes the call pick the List overload instead of this one, which would
        // otherwise call itself without end.
        addCrossMembers((List<String>) cell);
    }

    public void addFixDimension(String number, String lockNumber) {
        // Dimension number -> fixed member number.
        fixDimension.put(number, lockNumber);
    }

    public Map<String,Object[]> getCommonDims() {
        return commonDims;
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    public Map<String,String> getFixDimension() {
        return fixDimension;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public boolean hasCrossDims() {
        return crossDimensions != null && !crossDimensions.isEmpty();
    }

    public boolean isBizGroupInMerge() {
        return bizGroupInMerge;
    }

    public void setBizGroupInMerge(boolean bizGroupInMerge) {
        this.bizGroupInMerge = bizGroupInMerge;
    }

    public Object getBizStatusQueryTypes() {
        return bizStatusQueryTypes;
    }

    /** The cross members asked for, one cell after the other, each in the order of the cross dimensions. */
    public List<String> getCrossMembers() {
        return crossMembers;
    }

    public Function<Map<String,String>,String> getKeyPacker() {
        return keyPacker;
    }

    public void setBizStatusQueryTypes(Object bizStatusQueryTypes) {
        this.bizStatusQueryTypes = bizStatusQueryTypes;
    }

    /**
     * Keeps the caller's list itself, not a copy. Null is accepted and makes hasCrossDims return
     * false.
     */
    public void setCrossDimensions(List<String> crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public void setKeyPacker(Function<Map<String,String>,String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}
