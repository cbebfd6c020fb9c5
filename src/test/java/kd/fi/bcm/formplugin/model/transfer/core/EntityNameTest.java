/*
 * Pins down how EntityName text is parsed and compared. A name without a dollar sign is a bill,
 * "main$entry" is an entry of that bill, and malformed text throws IllegalArgumentException.
 * Equality and hash code follow the built identifier, so parsed and constructed names serve as the
 * same map key.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntityNameTest {

    // ---- parseFrom: "main" and "main$entry"

    @Test
    public void plainNameParsesToBill() {
        EntityName n = EntityName.parseFrom("bcm_entitymember");
        assertFalse(n.isBillEntry());
        assertEquals("bcm_entitymember", n.getMainEntityName());
        // For a bill the identifier is the bare main name, with no dollar part.
        assertEquals("bcm_entitymember", n.buildIdentifier());
    }

    @Test
    public void dollarNameParsesToEntryAndRoundTrips() {
        EntityName n = EntityName.parseFrom("bcm_deploy$entryentity");
        assertTrue(n.isBillEntry());
        assertEquals("bcm_deploy", n.getMainEntityName());
        assertEquals("entryentity", n.getEntryName());
        // toString gives back the exact parsed text, so parsing and printing round-trip.
        assertEquals("bcm_deploy$entryentity", n.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void moreThanOneDollarIsRejected() {
        EntityName.parseFrom("a$b$c");
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyMainNameIsRejected() {
        EntityName.parseFrom("$entry");
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyTextIsRejected() {
        EntityName.parseFrom("");
    }

    // ---- identity: equal by identifier, usable as a map key

    @Test
    public void equalIdentifiersAreEqualKeys() {
        EntityName a = EntityName.parseFrom("bcm_deploy$entryentity");
        EntityName b = new EntityName("bcm_deploy", "entryentity");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A bill and an entry of the same main entity are not equal, since their identifiers
        // differ.
        assertNotEquals(new EntityName("bcm_deploy"), b);
    }

    // ---- getParentEntityName: a bill has none

    @Test(expected = IllegalStateException.class)
    public void billHasNoParent() {
        // Only an entry has a parent, so asking a bill throws IllegalStateException.
        new EntityName("bcm_deploy").getParentEntityName();
    }
}
