/*
 * Names the modules a copy can cover, each mapped to a lower-case string.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvCopyModuleEnum {
    COPY_ALL_STRUCT("copyallstruct"),
    MERGE_STRUCT("mergestruct"),
    MERGE_NODE("mergenode"),
    INVEST_REF("investref"),
    DYNAMICTYPE_REF("dynamictyperef");

    public final String mappingStr;

    InvCopyModuleEnum(String mappingStr) {
        this.mappingStr = mappingStr;
    }

    public String getMappingStr() {
        return mappingStr;
    }

    /** The form field of the module. */
    public String type() {
        // Returns the same field as getMappingStr().
        return mappingStr;
    }
}
