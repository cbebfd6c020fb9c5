/*
 * Saves bcm_mergecontrolstatus rows through the entity store and checks two BizRuleHelper methods.
 * updateCalculateStatus resets to "F" only the given model's rows whose calculate status is "C"
 * and flow status is "A". isDelete compares the isdelete field with the DELETE status of
 * BizRuleLogicStatusEnum.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;

public class BizRuleHelperTest {

    private static final String STATUS = "bcm_mergecontrolstatus";

    /**
     * Sets the id before saving so the test can reload the row by it afterwards.
     */
    private static long status(long model, String calculate, String flow) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject(STATUS);
        long id = EntityStore.genLongId();
        s.set("id", id);
        s.set("model", model);
        s.set("calculatestatus", calculate);
        s.set("flowstatus", flow);
        SaveServiceHelper.save(new DynamicObject[]{s});
        return id;
    }

    /**
     * Reloads from the store, so the result shows what updateCalculateStatus saved, not the object
     * built here.
     */
    private static String calculateStatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, STATUS).getString("calculatestatus");
    }

    // ---- updateCalculateStatus: calculated but not yet through the flow goes back to F

    @Test
    public void calculatedStatusesOutsideTheFlowAreReset() {
        long model = EntityStore.genLongId();
        long otherModel = EntityStore.genLongId();
        // Each of the other three rows differs from this one in one thing only: flow status,
        // calculate status or model.
        long open = status(model, "C", "A");
        long flowed = status(model, "C", "C");
        long notCalculated = status(model, "B", "A");
        long elsewhere = status(otherModel, "C", "A");

        // The model id is passed as a string.
        BizRuleHelper.updateCalculateStatus(String.valueOf(model));

        assertEquals("F", calculateStatus(open));
        assertEquals("C", calculateStatus(flowed));
        assertEquals("B", calculateStatus(notCalculated));
        // The same statuses under another model stay untouched, so the update keeps to the model
        // given.
        assertEquals("C", calculateStatus(elsewhere));
    }

    // ---- isDelete

    @Test
    public void deletedFlagFollowsTheLogicStatus() {
        // An unsaved object is enough for isDelete.
        DynamicObject lg = BusinessDataServiceHelper.newDynamicObject("bcm_bizrule_logic");
        lg.set("isdelete", BizRuleLogicStatusEnum.DELETE.getStatus());
        assertTrue(BizRuleHelper.isDelete(lg));
        // Any other string, here the status with a prefix, counts as not deleted.
        lg.set("isdelete", "not-" + BizRuleLogicStatusEnum.DELETE.getStatus());
        assertFalse(BizRuleHelper.isDelete(lg));
    }
}
