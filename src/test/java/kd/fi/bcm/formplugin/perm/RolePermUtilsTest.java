/*
 * Covers two helpers. getPlaceholder turns a set of ids into a quoted, comma-separated text for a
 * SQL IN list. throwAdQryProhibitDisable throws KDBizException with a message that names the
 * application.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class RolePermUtilsTest {

    // ---- getPlaceholder: quoted ids for an IN list

    @Test
    public void idsBecomeAQuotedCommaList() {
        // A LinkedHashSet keeps insertion order, so the expected text can list 1 before 22.
        Set<String> ids = new LinkedHashSet<>();
        ids.add("1");
        ids.add("22");
        assertEquals("'1','22'", RolePermUtils.getPlaceholder(ids));
        assertEquals("'7'", RolePermUtils.getPlaceholder(Collections.singleton("7")));
    }

    @Test
    public void noIdsGiveZero() {
        // An empty set gives "0" rather than an empty text, so an IN list built from it is never
        // empty.
        assertEquals("0", RolePermUtils.getPlaceholder(Collections.<String>emptySet()));
    }

    // ---- throwAdQryProhibitDisable: the message names the application

    @Test
    public void reportApplicationIsNamedAsFinancialReports() {
        try {
            RolePermUtils.throwAdQryProhibitDisable(ApplicationTypeEnum.RPT);
        } catch (KDBizException e) {
            // For RPT the whole message is compared exactly.
            assertEquals("禁止禁用\"体系管理员-查询-财务报表\"角色。", e.getMessage());
            return;
        }
        // This line is reached only when no exception was thrown, and it fails the test.
        throw new AssertionError("no error raised");
    }

    @Test
    public void otherApplicationsUseTheirOwnName() {
        try {
            RolePermUtils.throwAdQryProhibitDisable(ApplicationTypeEnum.CM);
        } catch (KDBizException e) {
            // For other applications only the part holding getName(), between a dash and the
            // closing quote, is checked.
            assertTrue(e.getMessage(), e.getMessage().contains("-" + ApplicationTypeEnum.CM.getName() + "\""));
            return;
        }
        throw new AssertionError("no error raised");
    }
}
