package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.List;

public class BcmDMLServiceHelper {

    public static void batchDelete(String mainTableNameStr, List<Object> dAIds, String mainTableField) {
        // PENDING task/DeletedOutEntityMainCleanTaskPlugin.java:66
    }

    public static void batchSave(List<DynamicObject> authorityList) {
        // PENDING formplugin/permissionclass/DataAuthAddPlugin.java:219
    }

}
