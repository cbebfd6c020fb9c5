package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryStatusCommandInfo {
    private Object bizStatusQueryTypes;
    private List<String> crossDimensions;
    private Map<String,String> fixDimension;
    private String modelNumber;
    private Map<String,Object[]> commonDims;
    private Object keyPacker;
    private long reportId;
    private long templateId;
    private Object bizGroupInMerge;

    public QueryStatusCommandInfo(String arg0) {
    }

    public void addCommonDims(String arg0, long arg1, String arg2) {
        // TODO behaviour
    }

    public void addCrossMembers(List<String> arg0) {
        // TODO behaviour
    }

    public void addCrossMembers(ArrayList<String> arg0) {
        // TODO behaviour
    }

    public void addFixDimension(String arg0, String arg1) {
        // TODO behaviour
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
        // TODO behaviour
        return false;
    }

    public void setBizGroupInMerge(Object bizGroupInMerge) {
        this.bizGroupInMerge = bizGroupInMerge;
    }

    public void setBizStatusQueryTypes(Object bizStatusQueryTypes) {
        this.bizStatusQueryTypes = bizStatusQueryTypes;
    }

    public void setCrossDimensions(List<String> crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public void setKeyPacker(Object keyPacker) {
        this.keyPacker = keyPacker;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}
