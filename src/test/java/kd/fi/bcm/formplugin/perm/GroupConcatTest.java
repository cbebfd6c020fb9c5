/*
 * Tests GroupConcat, an aggregate function that joins string values with a given separator. It is
 * used once through a grouped MemDataSet, and once by driving its newAggValue, addValue,
 * combineAggValue and getResult steps by hand.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;

public class GroupConcatTest {

    // ---- as an aggregate of a grouped data set, the way the permission reports use it

    @Test
    public void groupedValuesAreJoinedWithoutLeadingSeparator() {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"u1", "admin"});
        rows.add(new Object[]{"u2", "viewer"});
        rows.add(new Object[]{"u1", "auditor"});
        // Rows are grouped by user, and the role column is joined into a new column named roles;
        // u1's two roles come out in row order.
        DataSet ds = MemDataSet.of(Arrays.asList("user", "role"), rows)
                .groupBy(new String[]{"user"}).agg(new GroupConcat(","), "role", "roles").finish();
        Map<String, String> byUser = new HashMap<>();
        for (Row r : ds) {
            byUser.put(r.getString("user"), r.getString("roles"));
        }
        assertEquals("admin,auditor", byUser.get("u1"));
        assertEquals("viewer", byUser.get("u2"));
    }

    // ---- partial results and the empty case

    @Test
    public void combinedPartialResultsKeepTheirSeparators() {
        GroupConcat f = new GroupConcat(";");
        // addValue returns the new partial value instead of changing one in place, so the calls
        // nest.
        String left = f.addValue(f.addValue(f.newAggValue(), "a"), "b");
        String right = f.addValue(f.newAggValue(), "c");
        // Two partials built separately are joined with the separator between them: "a" then "b",
        // combined with "c", give "a;b;c".
        assertEquals("a;b;c", f.getResult(f.combineAggValue(left, right)));
    }

    @Test
    public void noValuesGiveEmptyResult() {
        GroupConcat f = new GroupConcat(",");
        // A fresh aggregate value with nothing added gives the empty string, not null.
        assertEquals("", f.getResult(f.newAggValue()));
    }
}
