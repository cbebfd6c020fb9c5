package kd.fi.bcm.business.integration.mapping;


public class DefaultMappingVO {
    private Object targetName;
    private Object targetDef;
    private Object sourceName;
    private Object sourceDef;
    private Object mappingid;
    private Long inheritanceScheme;
    private Long dataFilterCondition;
    private Object filterValue;
    private Object reservedField;
    private Object datatype;

    public Object getTargetName() {
        return targetName;
    }

    public Object getTargetDef() {
        return targetDef;
    }

    public Object getSourceName() {
        return sourceName;
    }

    public Object getSourceDef() {
        return sourceDef;
    }

    public Object getMappingid() {
        return mappingid;
    }

    public Long getInheritanceScheme() {
        return inheritanceScheme;
    }

    public Long getDataFilterCondition() {
        return dataFilterCondition;
    }

    public Object getFilterValue() {
        return filterValue;
    }

    public Object getReservedField() {
        return reservedField;
    }

    public Object getDatatype() {
        return datatype;
    }

}
