/*
 * Serializable view object for one dimension-mapping row. For the source, the target and the
 * target default value, it carries a dimension string next to the member id string. It also
 * carries the priority, the member mapping id used by merging, whether the mapping is an
 * integration mapping, the data type, the mapped type and an inheritance scheme id.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.Serializable;

public class DIMappingVO implements Serializable{
    
    /**
     * The explicit serialVersionUID keeps serialized instances readable after changes that Java
     * serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;

    //源端维度
    private String srcDim;
    
    //源端成员
    private String srcDimIds;
    
    //目标端维度
    private String tagDim;
    
    //目标端成员
    private String tagDimIds;
    
    //目标端默认值维度
    private String tagDimDefValue;
    //目标端默认值成员
    private String tagDimDefValueIds;
    
    //设置的优先级
    private int priority;
    
    //合并使用的成员映射id
    private Long mappingid;
    
    //是否集成映射
    private Boolean issys;
    
    /**
     * These strings are stored as given; nothing here checks their values.
     */
    private String dataType;
    private String mappedType;

    private Long inheritanceScheme;

    public Long getInheritanceScheme() {
        return inheritanceScheme;
    }

    public void setInheritanceScheme(Long inheritanceScheme) {
        this.inheritanceScheme = inheritanceScheme;
    }

    public String getMappedType() {
        return mappedType;
    }

    public void setMappedType(String mappedType) {
        this.mappedType = mappedType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns null when never set, so callers that unbox it into a boolean must handle that case.
     */
    public Boolean getIssys() {
        return issys;
    }

    public void setIssys(Boolean issys) {
        this.issys = issys;
    }

    public String getSrcDim() {
        return srcDim;
    }

    public void setSrcDim(String srcDim) {
        this.srcDim = srcDim;
    }

    public String getSrcDimIds() {
        return srcDimIds;
    }

    public void setSrcDimIds(String srcDimIds) {
        this.srcDimIds = srcDimIds;
    }

    public String getTagDim() {
        return tagDim;
    }

    public void setTagDim(String tagDim) {
        this.tagDim = tagDim;
    }

    public String getTagDimIds() {
        return tagDimIds;
    }

    public void setTagDimIds(String tagDimIds) {
        this.tagDimIds = tagDimIds;
    }

    public String getTagDimDefValue() {
        return tagDimDefValue;
    }

    public void setTagDimDefValue(String tagDimDefValue) {
        this.tagDimDefValue = tagDimDefValue;
    }

    public String getTagDimDefValueIds() {
        return tagDimDefValueIds;
    }

    public void setTagDimDefValueIds(String tagDimDefValueIds) {
        this.tagDimDefValueIds = tagDimDefValueIds;
    }

    /**
     * A primitive field, so it reads 0 until set, unlike the boxed fields, which read null.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Long getMappingid() {
        return mappingid;
    }

    public void setMappingid(Long mappingid) {
        this.mappingid = mappingid;
    }
}
