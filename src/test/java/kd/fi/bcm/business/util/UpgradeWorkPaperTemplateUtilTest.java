/*
 * Saves three bcm_templateentity rows in an emptied entity store and runs the working-paper
 * template upgrade for each model. Model 2 passes because none of its rows is both old and of type
 * "2". Model 1's old type "2" row makes the upgrade throw. The store snapshot taken for each test
 * instance is put back afterwards.
 */
package kd.fi.bcm.business.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The history upgrade takes the model's old working papers only (an old one without its sheet fails the upgrade). */
public class UpgradeWorkPaperTemplateUtilTest {
    /**
     * Taken when JUnit creates the instance, before the test empties the store, and restored after
     * each test so the rows saved here stay out of other tests.
     */
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void onlyTheModelsOldWorkingPapersAreUpgraded() {
        // Starting from an empty map leaves only the three rows saved below for the upgrade to
        // find.
        EntityStore.restore(new java.util.HashMap<String, Object>());
        template(1L, "2", true);
        template(2L, "0", true);
        template(2L, "2", false);
        UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(2L);
        try {
            UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(1L);
            fail("an old working paper is upgraded");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("升级工作底稿失败"));
        }
    }

    /**
     * The number joins model and type, giving "WP12", "WP20" and "WP22" here, one per row.
     */
    private static void template(long model, String type, boolean old) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        row.set("model", model);
        row.set("number", "WP" + model + type);
        row.set("templatetype", type);
        row.set("isoldtemplate", old);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }
}
