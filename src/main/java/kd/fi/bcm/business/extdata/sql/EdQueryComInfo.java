/*
 * Holds the parameters of an extended-data query. The model, extended group and extended model
 * numbers are given at construction. Dimension filters are collected in the order they are added.
 * The parent organisation, custom filter, sum flag and select-field lists are set afterwards. The
 * constructor also looks up the extended model's group type in bcm_extendsmodel, so creating an
 * instance queries the data store.
 */
package kd.fi.bcm.business.extdata.sql;

import kd.bos.orm.query.QFilter;


public class EdQueryComInfo {
    private Object modelNum;
    private Object extGroup;
    private Object dimFilter;
    private String parentOrg;
    private Object extModel;
    private QFilter customFilter;
    private Object grouptype;
    private boolean needSum;
    private String[] extselects;
    private String[] dimselects;

    /** A query of the model (show number) in the extended group and extended data model (numbers). */
    public EdQueryComInfo(String modelSNumber, String extGroupNumber, String extModelNumber) {
        this.modelNum = modelSNumber;
        this.extGroup = extGroupNumber;
        this.extModel = extModelNumber;
        // A LinkedHashMap keeps dimension filters in insertion order, and addDimFilter casts this
        // field back to a map, so it must stay a Map<String, String[]>.
        this.dimFilter = new java.util.LinkedHashMap<String, String[]>();
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByShowNum(modelSNumber);
        // When the model show number resolves to no id, the filter compares the model with 0L
        // rather than with null.
        kd.bos.dataentity.entity.DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_extendsmodel",
                "extendsgroup.grouptype", new QFilter[]{new QFilter("model", "=", modelId == null ? 0L : modelId),
                        new QFilter("number", "=", extModelNumber)});
        // grouptype is null when no extended model matches both the model id and the extended
        // model number.
        this.grouptype = model == null ? null : model.getString("extendsgroup.grouptype");
    }

    public Object getExtModel() {
        return extModel;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public Object getModelNum() {
        return modelNum;
    }

    public Object getExtGroup() {
        return extGroup;
    }

    public Object getDimFilter() {
        return dimFilter;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public Object getGrouptype() {
        return grouptype;
    }

    public void setParentOrg(String parentNum) {
        this.parentOrg = parentNum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public void setCustomFilter(QFilter commonFilter) {
        this.customFilter = commonFilter;
    }

    /** Limits the dimension (by number) to the members (numbers). */
    @SuppressWarnings("unchecked")
    public void addDimFilter(String number, String[] numbers) {
        ((java.util.Map<String, String[]>) dimFilter).put(number, numbers);
    }

    /** Limits the dimension (by number) to one member (number). */
    public void addDimFilter(String number, String entityNum) {
        // Wraps the member in a one-element array; as with the array form, a repeated dimension
        // number replaces that dimension's earlier members, since the map keeps one entry per key.
        addDimFilter(number, new String[]{entityNum});
    }

}
