/*
 * Holds one grid row of a dimension mapping as MappingService.generateVO builds it: the target and
 * source dimension names and their default members, each joined by commas, plus the key the row
 * stands for. Extension-table rows also carry the mapping's inheritance scheme, filter condition,
 * filter value and reserved field, and the target entry's data type. Values are set only through
 * the package-private fill methods and read through the public getters.
 */
package kd.fi.bcm.business.integration.mapping;


public class DefaultMappingVO {
    private Object targetName;
    private Object targetDef;
    private Object sourceName;
    private Object sourceDef;
    /**
     * The mapping's primary key, or, for an extension-table row whose target has a default member,
     * that target entry's own id.
     */
    private Object mappingid;
    /**
     * Both ids come from refId, which gives 0 when the mapping holds no value.
     */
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

    /** Fills the row shown for a mapping (names and default members joined by commas). */
    void fill(Object targetName, Object targetDef, Object sourceName, Object sourceDef, Object mappingid) {
        this.targetName = targetName;
        this.targetDef = targetDef;
        this.sourceName = sourceName;
        this.sourceDef = sourceDef;
        this.mappingid = mappingid;
    }

    /** Fills the extension-table settings of the row. */
    void fillExtends(Long inheritanceScheme, Long dataFilterCondition, Object filterValue, Object reservedField, Object datatype) {
        this.inheritanceScheme = inheritanceScheme;
        this.dataFilterCondition = dataFilterCondition;
        this.filterValue = filterValue;
        this.reservedField = reservedField;
        this.datatype = datatype;
    }
}
