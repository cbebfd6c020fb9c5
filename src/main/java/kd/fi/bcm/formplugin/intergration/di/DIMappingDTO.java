/*
 * Serializable carrier for one dimension-mapping setting. It holds source member ids, target
 * member ids and target default-value member ids as strings. It also holds a priority, the member
 * mapping id used by merging, the mapping, storage and data types, a flag for deleting mappings
 * when source data is removed, and an inheritance scheme id.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.Serializable;

public class DIMappingDTO implements Serializable{
    
    /**
     * The explicit serialVersionUID keeps already-serialized instances readable after changes that
     * Java serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;

    //源端成员
    private String srcDimIds;
    
    //目标端成员
    private String tagDimIds;
    
    //目标端默认值成员
    private String tagDimDefValueIds;
    
    //设置的优先级
    private int priority;
    
    //合并使用的成员映射id
    private Long mappingid;
    
    //映射类型
    private String mappingType;

    // 数据存储类型
    private String dataSaveType;

    // 数据类型
    private String dataType;
    
    // 启用源端存量数据自动删除映射关系
    private Boolean dataDeleteMemberMap;
    
    /**
     * Boxed like the other ids, so it stays null until set.
     */
    private Long inheritanceScheme;
    

    public Long getInheritanceScheme() {
        return inheritanceScheme;
    }

    public void setInheritanceScheme(Long inheritanceScheme) {
        this.inheritanceScheme = inheritanceScheme;
    }

    /**
     * Returns null when never set; unboxing the result straight into a boolean would throw
     * NullPointerException.
     */
    public Boolean getDataDeleteMemberMap() {
        return dataDeleteMemberMap;
    }

    public void setDataDeleteMemberMap(Boolean dataDeleteMemberMap) {
        this.dataDeleteMemberMap = dataDeleteMemberMap;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataSaveType() {
        return dataSaveType;
    }

    public void setDataSaveType(String dataSaveType) {
        this.dataSaveType = dataSaveType;
    }

    public String getSrcDimIds() {
        return srcDimIds;
    }

    public void setSrcDimIds(String srcDimIds) {
        this.srcDimIds = srcDimIds;
    }

    public String getTagDimIds() {
        return tagDimIds;
    }

    public void setTagDimIds(String tagDimIds) {
        this.tagDimIds = tagDimIds;
    }

    public String getTagDimDefValueIds() {
        return tagDimDefValueIds;
    }

    public void setTagDimDefValueIds(String tagDimDefValueIds) {
        this.tagDimDefValueIds = tagDimDefValueIds;
    }

    /**
     * Priority is a primitive, so it reads 0 when never set, while the boxed fields read null.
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

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }
    
}
