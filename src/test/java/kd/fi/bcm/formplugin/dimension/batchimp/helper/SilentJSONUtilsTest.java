/*
 * Checks the JSON helper in both directions. cast parses text into a given class, ignores
 * properties the class lacks, and turns parse failures into IllegalArgumentException whose message
 * names both the text and the target type. toString renders a map compactly unless indentation is
 * requested, and that request applies to that single call only.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SilentJSONUtilsTest {

    /**
     * Target type for cast; its two public fields match two keys of the test text, while the extra
     * key has no field.
     */
    public static class Item {
        public String number;
        public int level;
    }

    /**
     * LinkedHashMap keeps insertion order, so the compact output can be compared as exact text
     * with number before level.
     */
    private static Map<String, Object> data() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("number", "E01");
        m.put("level", 2);
        return m;
    }

    // ---- cast: text to a type, failures as IllegalArgumentException naming the text and type

    @Test
    public void textIsReadAsTheTypeIgnoringUnknownFields() {
        Item item = SilentJSONUtils.cast("{\"number\":\"E01\",\"level\":2,\"extra\":true}", Item.class);
        assertEquals("E01", item.number);
        assertEquals(2, item.level);
    }

    @Test
    public void unreadableTextIsAnArgumentError() {
        // Returning from the catch is the pass path; falling through to the throw below means cast
        // accepted malformed text.
        try {
            SilentJSONUtils.cast("{not json", Item.class);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("{not json"));
            assertTrue(e.getMessage(), e.getMessage().contains("Item"));
            return;
        }
        throw new AssertionError("no error raised");
    }

    // ---- toString: indentation only when asked, and only for that call

    @Test
    public void indentationAppliesToThatCallOnly() {
        // The indented call runs first, so the plain call after it shows the indentation choice
        // does not carry over to later calls.
        String indented = SilentJSONUtils.toString(data(), true);
        String plain = SilentJSONUtils.toString(data());
        assertTrue(indented.contains("\n"));
        assertFalse(plain.contains("\n"));
        assertEquals("{\"number\":\"E01\",\"level\":2}", plain);
    }
}
