/*
 * Builds a small organisation tree under model 9, marks one node's merge status, saves a progress
 * record for the root, and checks the finished counts read for that record. The org helper returns
 * each saved id so children can point at their parent. The progress record's issue, scenario, year
 * and period ids carry the same four values as the status record's model, scenario, year and
 * period.
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A running merge's progress: the organisations below the run's organisation that are merged so far. */
public class MergeProgressHelperTest {
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    /** P has the single L1 and the merge node S (with the single L2); only S is merged yet: one single, one merge node. */
    @Test
    public void countsTheMergedNodesAndTheSinglesTheyMerged() {
        // Emptied so the counts see only this tree.
        EntityStore.restore(new HashMap<String, Object>());
        // Parent id 0 makes P the root; L1 and L2 are leaves, S is not.
        long p = org(0L, "P", false);
        org(p, "L1", true);
        long s = org(p, "S", false);
        org(s, "L2", true);
        DynamicObject status = BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
        status.set("model", 9L);
        status.set("scenario", 1L);
        status.set("year", 2L);
        status.set("period", 3L);
        status.set("entity", s);
        // Only S gets a status record, with calculatestatus B; P and the leaves have none.
        status.set("calculatestatus", "B");
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        progress.set("issueid", 9L);
        progress.set("scenarioid", 1L);
        progress.set("yearid", 2L);
        progress.set("periodid", 3L);
        // The progress belongs to P, so the counts cover the nodes below P.
        progress.set("orgid", p);
        progress.set("fstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {status, progress});

        // The pair prints its first part, then its second; both are 1 here, for the single L2
        // below S and for S itself.
        assertEquals("1,1", pair(MergeProgressHelper.getFinishedCount(progress.getLong("id"))));
    }

    private static String pair(kd.fi.bcm.common.Pair<Integer, Integer> counts) {
        return counts.p1 + "," + counts.p2;
    }

    /**
     * isleaf is stored as given, not worked out from the children.
     */
    private static long org(long parentId, String number, boolean leaf) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", 9L);
        org.set("number", number);
        org.set("parent", parentId);
        org.set("isleaf", leaf);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org.getLong("id");
    }
}
