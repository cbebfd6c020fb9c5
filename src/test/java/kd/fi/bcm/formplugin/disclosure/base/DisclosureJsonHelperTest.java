/*
 * Covers the fastjson path readers. The getValue overloads walk one to three nested keys and
 * return the default when any step is null or missing, or, for strings, when the value is empty.
 * The typed overloads keep an explicit zero or false. getJsonObject and getJSONArray return the
 * nested node itself, and convertLongToStringFromJson rewrites Long values in place through nested
 * objects and arrays.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DisclosureJsonHelperTest {

    /**
     * Rebuilt on each call so the mutation test cannot leak into others; it holds an empty title,
     * a zero size, a false bold and a rate stored as text, the edge values a missing-value check
     * must not confuse.
     */
    private static JSONObject item() {
        return JSON.parseObject("{\"title\":\"\",\"name\":\"Notes\","
                + "\"style\":{\"font\":\"Arial\",\"size\":0,\"bold\":false,\"rate\":\"0.10\","
                + "\"border\":{\"color\":\"red\",\"width\":2}},"
                + "\"rows\":[1,2]}");
    }

    // ---- string values: empty, missing node or missing name all give the default

    @Test
    public void stringValuesFallBackWhenEmptyOrMissing() {
        JSONObject p = item();
        assertEquals("Notes", DisclosureJsonHelper.getValue(p, "name", "d"));
        // An empty string counts as absent for text values: title is present but empty, so the
        // default comes back.
        assertEquals("d", DisclosureJsonHelper.getValue(p, "title", "d"));
        assertEquals("Arial", DisclosureJsonHelper.getValue(p, "style", "font", "d"));
        assertEquals("d", DisclosureJsonHelper.getValue(p, "nostyle", "font", "d"));
        // An empty node name is treated like a missing node.
        assertEquals("d", DisclosureJsonHelper.getValue(p, "", "font", "d"));
        assertEquals("red", DisclosureJsonHelper.getValue(p, "style", "border", "color", "d"));
        assertEquals("d", DisclosureJsonHelper.getValue(p, "style", "shadow", "color", "d"));
        // The cast selects the JSONObject overload; a null root also yields the default.
        assertEquals("d", DisclosureJsonHelper.getValue((JSONObject) null, "name", "d"));
    }

    // ---- typed values: an explicit zero or false is kept

    @Test
    public void zeroAndFalseAreValuesNotMissing() {
        JSONObject p = item();
        // The type of the default picks the overload: int 9 reads size as an int, and the stored 0
        // wins over 9.
        assertEquals(0, DisclosureJsonHelper.getValue(p, "style", "size", 9));
        assertEquals(9, DisclosureJsonHelper.getValue(p, "style", "weight", 9));
        assertEquals(2L, DisclosureJsonHelper.getValue(p, "style", "border", "width", 5L));
        assertFalse(DisclosureJsonHelper.getValue(p, "style", "bold", true));
        assertEquals(true, DisclosureJsonHelper.getValue(p, "style", "italic", true));
        // rate is stored as the text 0.10 and converted on read: as a double it is 0.1, as a
        // BigDecimal it keeps scale 2, which matters because BigDecimal.equals compares scale.
        assertEquals(0.1, DisclosureJsonHelper.getValue(p, "style", "rate", 1.0), 1e-9);
        assertEquals(new BigDecimal("0.10"), DisclosureJsonHelper.getValue(p, "style", "rate", BigDecimal.ONE));
    }

    // ---- nested objects and arrays

    @Test
    public void nestedObjectIsTheLiveOneOrTheDefault() {
        JSONObject p = item();
        JSONObject border = DisclosureJsonHelper.getJsonObject(p, "style", "border");
        // Writing through the returned object changes the fixture, so the helper hands back the
        // node itself and callers that edit it edit the document.
        border.put("color", "blue");
        assertEquals("blue", p.getJSONObject("style").getJSONObject("border").getString("color"));
        assertNull(DisclosureJsonHelper.getJsonObject(p, "style", "shadow"));
        JSONObject def = new JSONObject();
        // assertSame: the supplied default object itself is returned.
        assertSame(def, DisclosureJsonHelper.getJsonObject(p, "style", "shadow", def));
        // border has no inner key, so the three-step lookup yields null.
        assertNull(DisclosureJsonHelper.getJsonObject(p, "style", "border", "inner"));
        JSONArray rows = DisclosureJsonHelper.getJSONArray(p, "rows");
        assertEquals(2, rows.size());
        // style has no rows key, so the lookup yields null instead of reaching the root-level
        // rows.
        assertNull(DisclosureJsonHelper.getJSONArray(p, "style", "rows"));
    }

    // ---- convertLongToStringFromJson: longs at any depth become text

    @Test
    public void longsAtAnyDepthBecomeText() {
        JSONObject o = new JSONObject();
        // 12345678901 is above Integer.MAX_VALUE (2147483647) and is put as a Long.
        o.put("id", 12345678901L);
        // An Integer value stays numeric; only Long values are rewritten.
        o.put("small", 5);
        JSONObject inner = new JSONObject();
        inner.put("pid", 7L);
        JSONArray arr = new JSONArray();
        JSONObject inArr = new JSONObject();
        inArr.put("rid", 9L);
        arr.add(inArr);
        inner.put("list", arr);
        o.put("inner", inner);

        // Works in place and descends into the nested object and into objects held in its array,
        // as the three asserts below check.
        DisclosureJsonHelper.convertLongToStringFromJson(o);

        assertEquals("12345678901", o.get("id"));
        assertEquals(5, o.get("small"));
        assertEquals("7", inner.get("pid"));
        assertEquals("9", inArr.get("rid"));
    }
}
