/*
 * Checks the conversion between positive integers and spreadsheet-style column letters, where A is
 * 1 and Z is 26 and there is no zero digit. The reverse conversion ignores case and returns 0 for
 * empty, null or non-letter text.
 */
package kd.fi.bcm.formplugin.intergration.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TurnSystem26UtilTest {

    // ---- ToNumberSystem26: column letters without a zero digit

    @Test
    public void numbersBecomeColumnLetters() {
        assertEquals("A", TurnSystem26Util.ToNumberSystem26(1));
        assertEquals("Z", TurnSystem26Util.ToNumberSystem26(26));
        // 27 = 1*26 + 1 gives AA; 52 = 1*26 + 26 gives AZ, because a last digit of 26 is written Z
        // instead of carrying into the next place.
        assertEquals("AA", TurnSystem26Util.ToNumberSystem26(27));
        assertEquals("AZ", TurnSystem26Util.ToNumberSystem26(52));
        assertEquals("ZZ", TurnSystem26Util.ToNumberSystem26(702));
        // 703 = 1*676 + 1*26 + 1 gives AAA, one above ZZ = 26*26 + 26 = 702.
        assertEquals("AAA", TurnSystem26Util.ToNumberSystem26(703));
    }

    @Test
    public void zeroGivesNoLetters() {
        assertEquals("", TurnSystem26Util.ToNumberSystem26(0));
    }

    // ---- FromNumberSystem26: back to numbers, any case

    @Test
    public void lettersBecomeNumbersInAnyCase() {
        assertEquals(52, TurnSystem26Util.FromNumberSystem26("az"));
        assertEquals(703, TurnSystem26Util.FromNumberSystem26("AAA"));
        // The round trip over 1 to 1999 covers one-, two- and three-letter codes.
        for (int n = 1; n < 2000; n++) {
            assertEquals(n, TurnSystem26Util.FromNumberSystem26(TurnSystem26Util.ToNumberSystem26(n)));
        }
    }

    @Test
    public void emptyOrNonLetterTextGivesZero() {
        assertEquals(0, TurnSystem26Util.FromNumberSystem26(""));
        assertEquals(0, TurnSystem26Util.FromNumberSystem26(null));
        // One non-letter character makes the whole text give 0 rather than a partial value.
        assertEquals(0, TurnSystem26Util.FromNumberSystem26("A1"));
    }
}
