/*
 * Checks that the clean-dim-cache schedule task, run through the job host, removes the cached
 * intercompany tree only for the model whose isPreLoadIC setting is "1". The test saves two models
 * with their settings and seeds one cache entry for each. It then runs the task by its class name
 * and reads both entries back: the preloading model's entry must be gone and the other's
 * unchanged.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/** CleanDimCacheScheduleTask: the intercompany member cache of models set to preload it is reloaded. */
public class DimCacheTaskJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey("DC0");
        host.restore();
    }

    /** Only the model whose isPreLoadIC setting is 1 has its cached intercompany members dropped. */
    @Test
    public void intercompanyCacheOfPreloadingModelsIsDropped() {
        setting(model("DC01"), "1");
        setting(model("DC02"), "0");
        // Each key is the packed key of the model's InternalCompany dimension with "tree"
        // appended; for DC01 this is the entry the task must remove.
        String preloading = GlobalCacheServiceHelper.packAboutDimCacheKey("DC01", "InternalCompany") + "tree";
        String other = GlobalCacheServiceHelper.packAboutDimCacheKey("DC02", "InternalCompany") + "tree";
        // Both entries get the same value, so the last assertion can tell an entry the task kept
        // from one it dropped.
        GlobalCacheServiceHelper.getDimMemberCache().replaceCache(preloading, "old");
        GlobalCacheServiceHelper.getDimMemberCache().replaceCache(other, "old");

        host.run("task kd.fi.bcm.task.CleanDimCacheScheduleTask");

        // Checking for the task's done line first makes a task that stopped early fail here,
        // before the cache checks.
        assertTrue(host.printed(), host.printed().contains("task done: kd.fi.bcm.task.CleanDimCacheScheduleTask"));
        assertNull(GlobalCacheServiceHelper.getDimMemberCache().getIfPresent(preloading));
        assertEquals("old", GlobalCacheServiceHelper.getDimMemberCache().getIfPresent(other));
    }

    private static DynamicObject model(String number) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { model });
        return model;
    }

    /**
     * Saves one bcm_configsetting row tying the model to isPreLoadIC with the given value; here
     * "1" marks DC01 as preloading and "0" leaves DC02 out.
     */
    private static void setting(DynamicObject model, String value) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        s.set("model", model);
        s.set("number", "isPreLoadIC");
        s.set("config", value);
        SaveServiceHelper.save(new DynamicObject[] { s });
    }
}
