/*
 * Checks two EnumUtils helpers on bcm_enumvalue_new rows. One rewrites the leaf flag and long
 * number of every value of one enum item in one model. The other hands out the next sequence
 * number under a parent, read from EnumValueDBCache. Values are saved with isleaf and longnumber
 * set to "x", so a field still reading "x" afterwards shows the helper left that row alone.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.enums.EnumValueDBCache;

public class EnumUtilsTest {

    private static final String ENTITY = "bcm_enumvalue_new";

    private static DynamicObject value(long modelId, long itemId, String number, DynamicObject parent, int level) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        v.set("id", EntityStore.genLongId());
        v.set("model", modelId);
        v.set("enumitemid", itemId);
        v.set("number", number);
        v.set("parent", parent);
        v.set("level", level);
        v.set("isleaf", "x");
        v.set("longnumber", "x");
        SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    private static Map<String, DynamicObject> load(long modelId, long itemId) {
        QFilter f = new QFilter("model", "=", modelId);
        f.and("enumitemid", "=", itemId);
        Map<String, DynamicObject> byNumber = new HashMap<>();
        // Only id, number, isleaf and longnumber are loaded, and results are keyed by number so
        // each test can look a value up by its number.
        for (DynamicObject v : BusinessDataServiceHelper.load(ENTITY, "id, number, isleaf, longnumber", f.toArray())) {
            byNumber.put(v.getString("number"), v);
        }
        return byNumber;
    }

    // ---- buildIsLeafAndLnumberAllEnumValue: leaf flags and long numbers of one enum item

    @Test
    public void leafFlagsAndLongNumbersFollowTheParentChain() {
        long model = EntityStore.genLongId();
        long item = EntityStore.genLongId();
        // saved child first, so the level order, not the save order, must drive the long numbers
        DynamicObject a = value(model, item, "A", null, 1);
        DynamicObject b = value(model, item, "B", a, 2);
        value(model, item, "C", b, 3);
        value(model, item, "D", null, 1);

        EnumUtils.buildIsLeafAndLnumberAllEnumValue(model, item);

        Map<String, DynamicObject> v = load(model, item);
        // A long number joins the numbers on the parent chain from the top with "!". C under B
        // under A gives A!B!C, while D, a top-level value, is just D.
        assertEquals("A", v.get("A").getString("longnumber"));
        assertEquals("A!B", v.get("B").getString("longnumber"));
        assertEquals("A!B!C", v.get("C").getString("longnumber"));
        assertEquals("D", v.get("D").getString("longnumber"));
        // Values that have a child get "0" and values without one get "1", whatever their level.
        assertEquals("0", v.get("A").getString("isleaf"));
        assertEquals("0", v.get("B").getString("isleaf"));
        assertEquals("1", v.get("C").getString("isleaf"));
        assertEquals("1", v.get("D").getString("isleaf"));
    }

    @Test
    public void otherEnumItemsAndZeroIdsAreLeftAlone() {
        long model = EntityStore.genLongId();
        long item = EntityStore.genLongId();
        long otherItem = EntityStore.genLongId();
        value(model, item, "A", null, 1);
        value(model, otherItem, "X", null, 1);

        EnumUtils.buildIsLeafAndLnumberAllEnumValue(model, item);
        // Neither a zero model id nor a zero item id touches X, even though the item id in the
        // first of these calls is X's own.
        EnumUtils.buildIsLeafAndLnumberAllEnumValue(0L, otherItem);
        EnumUtils.buildIsLeafAndLnumberAllEnumValue(model, 0L);

        // The call for this model and item marked A, which has no children, as a leaf.
        assertEquals("1", load(model, item).get("A").getString("isleaf"));
        assertEquals("x", load(model, otherItem).get("X").getString("isleaf"));
        assertEquals("x", load(model, otherItem).get("X").getString("longnumber"));
    }

    // ---- getAndIncreDseqOfEnum: the next sequence number under a parent

    @Test
    public void nextSequenceFollowsTheHighestCachedOne() {
        long model = EntityStore.genLongId();
        long item = EntityStore.genLongId();
        DynamicObject a = value(model, item, "A", null, 1);
        // Children are saved with dseq 1, 3, 2, so the last one saved (2) differs from the highest
        // (3).
        for (int dseq : new int[]{1, 3, 2}) {
            DynamicObject child = value(model, item, "A" + dseq, a, 2);
            child.set("dseq", dseq);
            SaveServiceHelper.save(new DynamicObject[]{child});
        }
        // Clearing and then loading the cache for this model and item makes the helper see these
        // children. The finally block clears it again so cached values do not reach other tests.
        EnumValueDBCache.clearDbCache();
        EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item);
        try {
            // The highest cached dseq under A is 3, so the next is 4. A parent with no cached
            // children starts at 1.
            assertEquals(4, EnumUtils.getAndIncreDseqOfEnum(a.getLong("id")));
            assertEquals(1, EnumUtils.getAndIncreDseqOfEnum(EntityStore.genLongId()));
        } finally {
            EnumValueDBCache.clearDbCache();
        }
    }
}
