/*
 * Checks how WpFormulaUtil converts V(member) formulas. One conversion turns them into cell
 * references in one row, using a map from member to a column index and a flag. The other turns
 * them into column header names. The row argument is zero-based, and column index 0 maps to A.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.workingpaper.model.AbstractColumn;

public class WpFormulaUtilTest {

    private static class Column extends AbstractColumn {
        private static final long serialVersionUID = 1L;

        Column(String number, String headerName) {
            setNumber(number);
            setHeaderName(headerName);
        }
    }

    /**
     * In these tests a flagged entry covers every index from its own up to just before the next
     * entry's index.
     */
    private static LinkedHashMap<String, Pair<Integer, Boolean>> index() {
        LinkedHashMap<String, Pair<Integer, Boolean>> m = new LinkedHashMap<>();
        m.put("a", Pair.onePair(0, false));
        m.put("b", Pair.onePair(2, true));
        m.put("c", Pair.onePair(5, true));
        return m;
    }

    // ---- transFormula2Coordinate: members become cells of the row

    @Test
    public void membersBecomeCellsAndUnknownMembersZero() {
        // Row 1 becomes row 2. a at index 0 gives A2. b spans indices 2 to 4 and is summed in
        // parentheses as C2+D2+E2. zz is not in the map and becomes 0.
        assertEquals("A2+(C2+D2+E2)*2-0", WpFormulaUtil.transFormula2Coordinate(1, "V(a)+V(b)*2-V(zz)", index()));
    }

    @Test
    public void lastMemberShowingChildrenIsItsOwnCell() {
        // c is flagged but no entry follows it, so it becomes just F4 without parentheses.
        assertEquals("F4/A4", WpFormulaUtil.transFormula2Coordinate(3, "V(c)/V(a)", index()));
    }

    @Test
    public void factorsPastZKeepTheirOrder() {
        StringBuilder formula = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            if (i > 0) {
                formula.append('+');
                expected.append('+');
            }
            formula.append("V(m").append(i).append(')');
            // Only factor 26, mapped to index 1, becomes B1 in row 1, and the other 27 become 0.
            // The 28 factors must stay in order beyond the 26th.
            expected.append(i == 26 ? "B1" : "0");
        }
        LinkedHashMap<String, Pair<Integer, Boolean>> m = new LinkedHashMap<>();
        m.put("m26", Pair.onePair(1, false));
        assertEquals(expected.toString(), WpFormulaUtil.transFormula2Coordinate(0, formula.toString(), m));
    }

    // ---- transFormula2Chinese: members become column headers

    @Test
    public void membersBecomeHeaderNames() {
        List<Column> cols = new ArrayList<>();
        cols.add(new Column("a", "收入"));
        cols.add(new Column("b", "成本"));
        cols.add(new Column("a", "重复"));
        // Two columns have number a, and the first one, 收入, supplies the name.
        assertEquals("(收入-成本)/收入", WpFormulaUtil.transFormula2Chinese("(V(a)-V(b))/V(a)", cols));
        assertNull(WpFormulaUtil.getNameByNumber("x", cols));
    }

    // ---- a formula that does not parse

    @Test(expected = KDBizException.class)
    public void unparsableFormulaIsOneUserError() {
        // A formula missing its closing parenthesis is reported as a KDBizException.
        WpFormulaUtil.transFormula2Coordinate(0, "V(a", index());
    }
}
