/*
 * EnumValueDBCache loads the bcm_enumvalue_new rows of one model and enum item into static lookup
 * maps. They map parent id to display sequences, parent id to names, name to value and number to
 * value. The cache belongs to the calling thread and is built once until clearDbCache.
 * updateDBBatchCacheOfEnumValues adds saved values to it. Each test saves rows through the entity
 * store, loads the cache and reads the maps.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EnumValueDBCacheTest {

    /**
     * New ids for each test instance keep rows saved by other tests out of the model and item
     * loaded here.
     */
    private final long model = EntityStore.genLongId();
    private final long item = EntityStore.genLongId();

    /**
     * A null parent marks a top-level value; the row is saved so that loading the cache can find
     * it.
     */
    private DynamicObject value(String name, String number, DynamicObject parent, int dseq, long itemId) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue_new");
        v.set("id", EntityStore.genLongId());
        v.set("model", model);
        v.set("enumitemid", itemId);
        v.set("enumvalue", name);
        v.set("number", number);
        v.set("parent", parent);
        v.set("dseq", dseq);
        SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    /**
     * A loaded cache is otherwise reused, so clearing after each test makes the next test read the
     * store again.
     */
    @After
    public void clear() {
        EnumValueDBCache.clearDbCache();
    }

    // ---- loading one model and enum item

    @Test
    public void valuesAreGroupedByParent() {
        DynamicObject east = value("East", "E", null, 1, item);
        value("West", "W", null, 2, item);
        value("North-East", "NE", east, 5, item);
        // South-East has an empty number.
        value("South-East", "", east, 7, item);
        // Saved under the next item id, so loading this item must skip it.
        value("Other item", "X", null, 9, item + 1);

        EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item);

        // Top-level values are grouped under parent id 0, with sequences 1 and 2 in order.
        assertEquals(new LinkedHashSet<>(Arrays.asList(1, 2)), EnumValueDBCache.getpId2Dseqs().get(0L));
        // East's two children are grouped under East's id, with sequences 5 and 7.
        assertEquals(new LinkedHashSet<>(Arrays.asList(5, 7)), EnumValueDBCache.getpId2Dseqs().get(east.getLong("id")));
        assertEquals(2, EnumValueDBCache.getpId2Names().get(east.getLong("id")).size());
        // Names are grouped only for values with a parent: pId2Names has no 0 entry, though
        // pId2Dseqs has one.
        assertNull(EnumValueDBCache.getpId2Names().get(0L));
        assertTrue(EnumValueDBCache.getName2Enum().containsKey("South-East"));
        // South-East is found by name, but its empty number is not indexed.
        assertFalse(EnumValueDBCache.getNum2Enum().containsKey(""));
        assertFalse(EnumValueDBCache.getName2Enum().containsKey("Other item"));
    }

    // ---- one cache until cleared

    @Test
    public void cacheIsBuiltOnceUntilCleared() {
        value("East", "E", null, 1, item);
        EnumValueDBCache first = EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item);
        value("West", "W", null, 2, item);
        // The second call returns the cached instance and does not read West from the store.
        assertSame(first, EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item));
        assertFalse(EnumValueDBCache.getName2Enum().containsKey("West"));
        EnumValueDBCache.clearDbCache();
        // Clearing empties the maps at once, before any reload.
        assertTrue(EnumValueDBCache.getName2Enum().isEmpty());
        EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item);
        // The reload after clearing picks up West.
        assertTrue(EnumValueDBCache.getName2Enum().containsKey("West"));
    }

    // ---- an import on another thread keeps a cache of its own

    @Test
    public void anotherThreadsImportReadsItsOwnItem() throws InterruptedException {
        value("East", "E", null, 1, item);
        value("West", "W", null, 2, item + 1);
        EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item);
        Set<String> otherNames = new HashSet<>();
        // The other thread loads item + 1 and copies its names before clearing its own cache.
        Thread other = new Thread(() -> {
            EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item + 1);
            otherNames.addAll(EnumValueDBCache.getName2Enum().keySet());
            EnumValueDBCache.clearDbCache();
        });
        other.start();
        other.join();
        // That thread saw only West, while this thread's maps still hold only East, so the two
        // caches are separate.
        assertEquals(Collections.singleton("West"), otherNames);
        assertEquals(Collections.singleton("East"), EnumValueDBCache.getName2Enum().keySet());
    }

    // ---- saved values join the cache

    @Test
    public void savedValuesAreAdded() {
        // No values exist for this item, so the cache starts empty.
        EnumValueDBCache.getDBBatchCacheOfEnumValues(model, item);
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue_new");
        saved.set("enumvalue", "New");
        saved.set("number", "N");
        // The parent is given as the id 0 instead of a parent object, which files the value at top
        // level.
        saved.set("parent", 0L);
        saved.set("dseq", 3);
        EnumValueDBCache.updateDBBatchCacheOfEnumValues(Collections.singletonList(saved));
        // The same object is indexed by its number, and its sequence 3 joins the set for parent 0.
        assertSame(saved, EnumValueDBCache.getNum2Enum().get("N"));
        assertTrue(EnumValueDBCache.getpId2Dseqs().get(0L).contains(3));
    }
}
