/*
 * Tests the reverse lookup from a model member to its mapped source member. Two dimension maps of
 * the Account dimension are saved, one in scheme 10 and one in scheme 11, each with a one-to-one
 * row. A context for scheme 10 must then see only its own row. Each test starts on an empty entity
 * store, and the prior store is put back afterwards.
 */
package kd.fi.bcm.business.integrationnew.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.common.Pair;

/** The reverse lookup of one-to-one member mappings that the push to the source system reads. */
public class SingleMapModelTest {
    /**
     * Taken when JUnit builds the test instance, before emptyStore clears it.
     */
    private final Object before = EntityStore.snapshot();

    @Before
    public void emptyStore() {
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    /** A model member mapped in the scheme gives its source member; an unmapped member, another scheme's mapping or an unknown dimension gives none. */
    @Test
    public void modelMemberGivesTheSourceMemberOfItsSchemeOnly() {
        // Account is saved in model 7, the model the context below is built with.
        DynamicObject account = save(BusinessDataServiceHelper.newDynamicObject("bcm_dimension"), "number", "Account", 7L);
        // Two maps of the same dimension in different schemes, so a lookup must also filter by
        // scheme.
        long mapId = dimMap(10L, account);
        long otherMapId = dimMap(11L, account);
        single(10L, mapId, "1001", "6001");
        single(11L, otherMapId, "1002", "6002");

        // Only the model and scheme pairs are given; the lookups below need no other context
        // value.
        SingleMapModel model = new SingleMapModel(new IntegrateContext(Pair.onePair(7L, "M1"), Pair.onePair(10L, "IS01"),
                null, null, null, null, null, null));

        // p2 of the returned pair is the source member number.
        assertEquals("6001", model.getSrc("Account", "1001").p2);
        // 1002 is mapped only in scheme 11, so scheme 10 finds nothing.
        assertNull(model.getSrc("Account", "1002"));
        assertNull(model.getSrc("Entity", "1001"));
    }

    private static long dimMap(long schemeId, DynamicObject dimension) {
        DynamicObject dimMap = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMap.getDynamicObjectCollection("isdimmaptargentry").addNew().set("tagdimension", dimension.getPkValue());
        return save(dimMap, "scheme", schemeId, null).getLong("id");
    }

    /**
     * The helper's save writes the row without a source number, and the second save stores it
     * after it is set.
     */
    private static void single(long schemeId, long dimMapId, String own, String source) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
        row.set("dimmapid", dimMapId);
        row.set("targmembnumber", own);
        save(row, "schemeid", schemeId, null).set("srcmembnumber", source);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The model is set only when given; only the Account dimension row passes one.
     */
    private static DynamicObject save(DynamicObject o, String field, Object value, Long modelId) {
        o.set(field, value);
        if (modelId != null) {
            o.set("model", modelId);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
