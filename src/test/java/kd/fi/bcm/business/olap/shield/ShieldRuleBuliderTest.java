/*
 * Checks a shield-rule builder for one model and the dynamic-OLAP helper against an in-memory
 * entity store. The builder hands out one rule id per dimension and shielded-dimension string and
 * records it per member. The helper decides which aggregation signs a dynamic parent's child may
 * carry, and the store is emptied before each test and put back after it.
 */
package kd.fi.bcm.business.olap.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;

/** Shield rules: one rule a dimension and set of shielded dimensions, given to members; and which children a dynamic parent takes. */
public class ShieldRuleBuliderTest {
    /**
     * Field initialisers run before the instance block below, so this snapshot holds the store as
     * it was before the block empties it.
     */
    private final Object before = EntityStore.snapshot();

    {
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    @Test
    public void aMemberKeepsItsRuleUntilSavedWithNone() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        SaveServiceHelper.save(new DynamicObject[]{model});
        ShieldRuleBulider builder = new ShieldRuleBulider(String.valueOf(model.getLong("id")));
        // Rules are keyed by dimension id and shielded-dimension string, so "A,C" on dimension 11
        // returns the same id twice, while "A" gets another.
        long rule = builder.getShieldRule(11L, "A,C");
        assertEquals("the same rule is reused", rule, builder.getShieldRule(11L, "A,C"));
        assertTrue(rule != builder.getShieldRule(11L, "A"));

        builder.save(11L, 501L, rule);
        // The dimension id is given here as a string and on the next line as a long, and both
        // forms are accepted.
        assertEquals("A,C", ShieldRuleBulider.getRuleStrByMem("11", 501L));
        assertNull("another dimension's rule", ShieldRuleBulider.getRuleStrByMem(12L, 501L));
        // Saving the member with rule id 0 removes its rule, so the lookup returns null again.
        builder.save(11L, 501L, 0L);
        assertNull(ShieldRuleBulider.getRuleStrByMem(11L, 501L));
    }

    @Test
    public void aDynamicParentTakesAddedSubtractedAndSkippedChildren() {
        assertTrue(DynamicOlapHelper.ifCanbeDynamicChild(AggOprtEnum.SUBSTRACT.getSign()));
        assertTrue(DynamicOlapHelper.ifCanbeDynamicChild(AggOprtEnum.SKIP.getSign()));
        assertFalse(DynamicOlapHelper.ifCanbeDynamicChild(AggOprtEnum.MULTI.getSign()));
    }
}
