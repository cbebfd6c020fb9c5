// Stand-in for the host platform: a field a filter panel offers, with its comparisons.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterField {
    private final MainEntityType entityType;
    private String fieldName;
    private String refPropKey;
    private final List<CompareType> compareTypes = FilterMetadata.get().getCompareTypes();

    private FilterField(MainEntityType entityType, String fieldName) {
        this.entityType = entityType;
        this.fieldName = fieldName;
    }

    /** The filter field of a field of an entity, or null when the entity or field is missing. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        return new FilterField(entityType, fieldName);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public void setRefPropKey(String refPropKey) {
        this.refPropKey = refPropKey;
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
