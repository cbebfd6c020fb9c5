/*
 * Long numbers are paths of member numbers joined by "!". check takes the source's long number,
 * its descendants' long numbers and the target's long number. It returns the number that would
 * close a loop if the source went under the target, or empty. staticCheckCycle returns the paths
 * in which a number repeats.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.junit.Test;

public class DimensionCircleCheckAlgorithmTest {

    // ---- check: would putting the source under the target close a loop?

    @Test
    public void unrelatedTargetIsAllowed() {
        // No number on the target path X!Y is B or one of the descendant numbers C and D.
        assertFalse(DimensionCircleCheckAlgorithm.check("A!B", Arrays.asList("A!B!C", "A!B!C!D"), "X!Y").isPresent());
    }

    @Test
    public void targetBelowTheSourceClosesALoopOnTheSource() {
        // The target path contains the source's own number B, whether or not descendants are
        // given.
        assertEquals(Optional.of("B"), DimensionCircleCheckAlgorithm.check("A!B", Collections.<String>emptyList(), "A!B!C"));
        // The descendant list may be null, and X!B still matches on the number B even though its
        // root is not A.
        assertEquals(Optional.of("B"), DimensionCircleCheckAlgorithm.check("A!B", null, "X!B"));
    }

    @Test
    public void descendantAlreadyOnTheTargetPathIsReported() {
        // Descendant R!S!U!T ends in T, which lies on the target path Q!T, so T is reported.
        assertEquals(Optional.of("T"),
                DimensionCircleCheckAlgorithm.check("R!S", Arrays.asList("R!S!U", "R!S!U!T"), "Q!T"));
    }

    @Test
    public void missingLongNumbersGiveNoFinding() {
        // An empty source or a null target gives no finding rather than an exception.
        assertFalse(DimensionCircleCheckAlgorithm.check("", Arrays.asList("A"), "A").isPresent());
        assertFalse(DimensionCircleCheckAlgorithm.check("A", Arrays.asList("A!B"), null).isPresent());
    }

    // ---- staticCheckCycle: a number repeated on one path

    @Test
    public void pathsRepeatingANumberAreCycles() {
        // A!B!A repeats A and C!C repeats C. Paths without a repeat are dropped, the rest stay in
        // input order, and null gives an empty list.
        assertEquals(Arrays.asList("A!B!A", "C!C"),
                DimensionCircleCheckAlgorithm.staticCheckCycle(Arrays.asList("A!B!A", "A!B", "C!C", "D")));
        assertEquals(0, DimensionCircleCheckAlgorithm.staticCheckCycle(null).size());
    }
}
