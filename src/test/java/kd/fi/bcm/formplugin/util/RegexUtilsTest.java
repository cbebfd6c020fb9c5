/*
 * Checks RegexUtils. resolveInput accepts either a bracketed list of bang-joined parts, split on
 * ";", or a comma-separated list of "@" parts, and returns an empty array for anything else. The
 * tests also cover regex matching and the digits-only check.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RegexUtilsTest {

    // ---- resolveInput: the two accepted input forms and everything else

    @Test
    public void bracketedBangFormDropsBracketsAndSplitsOnSemicolon() {
        assertArrayEquals(new String[]{"a!b", "c!d"}, RegexUtils.resolveInput("[a!b;c!d]"));
    }

    @Test
    public void atFormSplitsOnComma() {
        assertArrayEquals(new String[]{"Acct@A01", "Ent@E.1"}, RegexUtils.resolveInput("Acct@A01,Ent@E.1"));
    }

    @Test
    public void bangWithoutBracketsOrAtIsRejected() {
        // The same list without brackets is refused, so the brackets are required for the bang
        // form.
        assertEquals(0, RegexUtils.resolveInput("a!b;c!d").length);
    }

    @Test
    public void bracketsWithoutBangOrAtAreRejected() {
        assertEquals(0, RegexUtils.resolveInput("[ab;cd]").length);
    }

    @Test
    public void nullAndEmptyGiveEmptyArray() {
        // Null and empty input both give a zero-length array, not null.
        assertEquals(0, RegexUtils.resolveInput(null).length);
        assertEquals(0, RegexUtils.resolveInput("").length);
    }

    // ---- regexMatch / isMatches / isOnlyNumber

    @Test
    public void regexMatchFindsEveryMatchTrimmed() {
        // Spaces around each match are removed in the result.
        assertEquals(Arrays.asList("x@y", "z@w_1"), RegexUtils.regexMatch("  x@y , z@w_1 ", RegexUtils.NEW_INPUT_REGEX));
    }

    @Test
    public void formatRegexAcceptsChineseWordsAndDashes() {
        assertTrue(RegexUtils.isMatches(RegexUtils.FORMAT_REGEX, "科目!A-1.2"));
        assertFalse(RegexUtils.isMatches(RegexUtils.FORMAT_REGEX, "科目A"));
    }

    @Test
    public void onlyNumberAcceptsDigitsAndEmptyOnly() {
        assertTrue(RegexUtils.isOnlyNumber("0123"));
        // An empty string counts as digits only, while a minus sign does not.
        assertTrue(RegexUtils.isOnlyNumber(""));
        assertFalse(RegexUtils.isOnlyNumber("12a"));
        assertFalse(RegexUtils.isOnlyNumber("-1"));
    }
}
