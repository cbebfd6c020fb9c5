/*
 * Covers DISchemeUtil. getSrcNumber renders bcm_isgroupmap member rows as a source expression
 * chosen by their scope. The other tests save rows through the ORM and read them back to check the
 * text-metric query, scheme enabling, and deleting member rows by dimension-map id, so they need a
 * working data store.
 */
package kd.fi.bcm.formplugin.intergration.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

public class DISchemeUtilTest {

    /**
     * Builds unsaved mapping rows that share one scope, stored as the enum's string index parsed
     * to an int.
     */
    private static List<DynamicObject> members(MapScopeEnum scope, String... numbers) {
        List<DynamicObject> out = new ArrayList<>();
        for (String n : numbers) {
            DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
            m.set("scope", Integer.parseInt(scope.getIndex()));
            m.set("srcmembnumber", n);
            out.add(m);
        }
        return out;
    }

    // ---- getSrcNumber: the source expression of a member mapping

    @Test
    public void singleMemberScopes() {
        assertEquals("A01", DISchemeUtil.getSrcNumber(members(MapScopeEnum.EQUALS, "A01")));
        // LIKE keeps the wildcard text as given and wraps it, so A0* becomes like(A0*); only
        // EQUALS yields the bare number.
        assertEquals("like(A0*)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.LIKE, "A0*")));
        assertEquals("notequal(A01)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.NOT_EQUALS, "A01")));
        assertEquals("notlike(A0*)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.NOT_LIKE, "A0*")));
    }

    @Test
    public void rangeScopesTakeTheFirstTwoMembers() {
        // Range forms use the first two numbers as lower and upper bound: A01 and A09 give
        // between(A01,A09).
        assertEquals("between(A01,A09)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.RANGE, "A01", "A09")));
        assertEquals("notbetween(A01,A09)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.NOT_RANGE, "A01", "A09")));
    }

    @Test
    public void listScopesTakeEveryMember() {
        // List forms join every number with commas and no spaces, even when there is only one:
        // notin(A01).
        assertEquals("in(A01,A02,A05)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.INCLUDE, "A01", "A02", "A05")));
        assertEquals("notin(A01)", DISchemeUtil.getSrcNumber(members(MapScopeEnum.NOT_INCLUDE, "A01")));
    }

    // ---- scheme reads and writes

    @Test
    public void textMetricsAreCollectedOnceAndEmptyOnesSkipped() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
        long id = EntityStore.genLongId();
        scheme.set("id", id);
        // The same metric M1 in both the single-metric and text fields yields a set of one, so
        // duplicates collapse.
        scheme.set("singlemetric", "M1");
        scheme.set("textfield", "M1");
        // Saved disabled as "0" so that enableScheme's change to "1" is visible after reloading.
        scheme.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertEquals(Collections.singleton("M1"), DISchemeUtil.getSchemeTextMetric(id));

        DISchemeUtil.enableScheme(id);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme").getString("enable"));
    }

    @Test
    public void memberMapsOfTheGivenDimensionMapsAreDeleted() {
        long map1 = EntityStore.genLongId();
        long map2 = EntityStore.genLongId();
        // map1 gets two member rows and map2 one, so the delete must remove every row of map1 and
        // leave map2's row alone.
        for (long map : new long[]{map1, map1, map2}) {
            DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
            m.set("id", EntityStore.genLongId());
            m.set("dimmapid", map);
            SaveServiceHelper.save(new DynamicObject[]{m});
        }
        DISchemeUtil.deleteMemberMap(new HashSet<>(Arrays.asList(map1)));
        assertEquals(0, QueryServiceHelper.query("bcm_isgroupmap", "id", new QFilter("dimmapid", "=", map1).toArray()).size());
        assertEquals(1, QueryServiceHelper.query("bcm_isgroupmap", "id", new QFilter("dimmapid", "=", map2).toArray()).size());
    }
}
