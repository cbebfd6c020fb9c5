/*
 * Tests FormulaTicketer's validation lookup. Tickets are registered under a key, and validate runs
 * that ticket's IValidate check on a value. It returns an empty string on success, the exception
 * message on failure, and null when the key is unknown or the ticket has no check. Registering a
 * second ticket under a key replaces the first.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FormulaTicketerTest {

    /**
     * The check signals failure only by throwing; the message it builds from getTips is what
     * validate returns.
     */
    private static final IValidate<String> NOT_EMPTY = (value, ticket) -> {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(ticket.getTips() + " is required");
        }
    };

    private static FormulaTicketer<String> ticketer() {
        FormulaTicketer<String> t = new FormulaTicketer<>();
        t.addTicket("org", new FTicket<>("org", "Organisation", NOT_EMPTY));
        return t;
    }

    // ---- validate: the three outcomes

    @Test
    public void passingCheckGivesEmptyString() {
        assertEquals("", ticketer().validate("org", "E01"));
    }

    @Test
    public void failingCheckGivesItsMessageWithTheTicketTips() {
        assertEquals("Organisation is required", ticketer().validate("org", ""));
    }

    @Test
    public void unknownKeyOrTicketWithoutCheckGivesNull() {
        FormulaTicketer<String> t = ticketer();
        // A ticket with a null check is stored but cannot validate, so it gives the same result as
        // an unknown key.
        t.addTicket("period", new FTicket<String>("period", "Period", null));
        assertNull(t.validate("account", ""));
        assertNull(t.validate("period", ""));
    }

    @Test
    public void secondTicketUnderSameKeyReplacesTheFirst() {
        FormulaTicketer<String> t = ticketer();
        // The replacement check accepts everything, so empty input now passes.
        t.addTicket("org", new FTicket<String>("org", "Organisation", (v, k) -> { }));
        assertEquals("", t.validate("org", ""));
    }
}
