/*
 * Checks that PermLogAutoCleanPlugin.batchDeleteDataPermLog deletes exactly the log ids it is
 * given. The sets used are smaller than one batch of 2000, larger than one batch, and empty. Each
 * test tags its rows with its own remark, so counts from one test are not affected by another's.
 * Each also saves a few kept rows that must stay.
 */
package kd.fi.bcm.task;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermLogAutoCleanPluginTest {

    private static final String LOG = "bcm_functionpermlog";

    /** Saves n log rows with the given remark and returns their ids. */
    private static Set<Long> logs(int n, String remark) {
        DynamicObject[] rows = new DynamicObject[n];
        Set<Long> ids = new HashSet<>();
        // Ids are generated before saving so the set can be returned for deletion.
        for (int i = 0; i < n; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject(LOG);
            long id = EntityStore.genLongId();
            rows[i].set("id", id);
            rows[i].set("remark", remark);
            ids.add(id);
        }
        SaveServiceHelper.save(rows);
        return ids;
    }

    private static int count(String remark) {
        return QueryServiceHelper.query(LOG, "id", new QFilter[]{new QFilter("remark", "=", remark)}).size();
    }

    // ---- batchDeleteDataPermLog: every given id is deleted, in one go or in batches of 2000

    @Test
    public void fewerIdsThanOneBatchAreDeleted() {
        Set<Long> gone = logs(30, "small");
        logs(5, "smallKept");
        PermLogAutoCleanPlugin.batchDeleteDataPermLog(gone);
        assertEquals(0, count("small"));
        assertEquals(5, count("smallKept"));
    }

    @Test
    public void manyIdsAreDeletedIncludingTheLastPartialBatch() {
        // 4500 ids make two full batches of 2000 and a final batch of 500.
        Set<Long> gone = logs(4500, "big");
        logs(3, "bigKept");
        PermLogAutoCleanPlugin.batchDeleteDataPermLog(gone);
        assertEquals(0, count("big"));
        assertEquals(3, count("bigKept"));
    }

    @Test
    public void noIdsDeleteNothing() {
        logs(2, "none");
        // An empty set deletes nothing and raises no error.
        PermLogAutoCleanPlugin.batchDeleteDataPermLog(new HashSet<Long>());
        assertEquals(2, count("none"));
    }
}
