package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Members whose data is stored under another member (associated storage): dimension number ->
 * member number -> number of the member the data is kept under.
 * PENDING: the member property that links an associated member to its storage member is not
 * known here, so every table comes back empty (no member is redirected) and getDataTypeByMem
 * gives null.
 */
public class AssoStorageMemUtil {

    public static Table<String, String, String> getAllAssoMembers(String modelNumber) {
        return HashBasedTable.create();
    }

    public static Table<String, String, String> getAllAssoMembers(long modelId) {
        return HashBasedTable.create();
    }

    public static Table<String, String, String> getAllAssoMembers(Long modelId) {
        return HashBasedTable.create();
    }

    /** As getAllAssoMembers, leaving out the associations of the org dimension (org given by number, or null). */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(Object modelNumber, Object org) {
        return HashBasedTable.create();
    }

    public static Object getDataTypeByMem(DynamicObject dynamicObject) {
        // PENDING formplugin/dimensionnew/DimensionMemberBaseEdit.java:2269
        return null;
    }
}
