package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class BcmDMLServiceHelper {

    public static void batchDelete(String mainTableNameStr, List<Object> dAIds, String mainTableField) {
        // Deletes the rows of the entity whose key field is one of the given values, in batches.
        if (mainTableNameStr == null || dAIds == null || dAIds.isEmpty()) {
            return;
        }
        String field = mainTableField == null || mainTableField.isEmpty() ? "id" : mainTableField;
        int batch = 1000;
        for (int from = 0; from < dAIds.size(); from += batch) {
            List<Object> part = dAIds.subList(from, Math.min(from + batch, dAIds.size()));
            DeleteServiceHelper.delete(mainTableNameStr, new QFilter[]{new QFilter(field, "in", new ArrayList<>(part))});
        }
    }

    public static void batchSave(List<DynamicObject> authorityList) {
        // Saves the given rows in one call; an empty list saves nothing.
        if (authorityList == null || authorityList.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(authorityList.toArray(new DynamicObject[0]));
    }

}
