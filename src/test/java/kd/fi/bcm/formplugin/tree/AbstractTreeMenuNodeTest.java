/*
 * Exercises AbstractTreeMenuNode's child handling: sorting by seq at every level, inserting at a
 * position, and finding a node by id within a depth limit. The helpers build nodes whose text is
 * the id in upper case. They read back the ids of a node's direct children in list order.
 */
package kd.fi.bcm.formplugin.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.tree.TreeMenuNode;

public class AbstractTreeMenuNodeTest {

    private static AbstractTreeMenuNode node(String id, String parent, int seq) {
        AbstractTreeMenuNode n = new AbstractTreeMenuNode(id, parent, id.toUpperCase());
        n.setSeq(seq);
        return n;
    }

    private static List<String> ids(AbstractTreeMenuNode n) {
        List<String> out = new ArrayList<>();
        for (TreeMenuNode c : n.getChildren()) {
            out.add(((AbstractTreeMenuNode) c).get_Id());
        }
        return out;
    }

    /** root -> a -> a1 -> a11 */
    private static AbstractTreeMenuNode chain() {
        // Depths counted from the root are: root 0, a 1, a1 2, a11 3. The search and level tests
        // depend on these.
        AbstractTreeMenuNode root = node("root", null, 0);
        AbstractTreeMenuNode a = node("a", "root", 1);
        AbstractTreeMenuNode a1 = node("a1", "a", 1);
        a1.addChild(node("a11", "a1", 1));
        a.addChild(a1);
        root.addChild(a);
        return root;
    }

    // ---- sort: by seq, through the whole subtree, stable

    @Test
    public void childrenAreSortedBySeqAtEveryLevel() {
        AbstractTreeMenuNode root = node("root", null, 0);
        AbstractTreeMenuNode b = node("b", "root", 2);
        b.addChild(node("b2", "b", 9));
        b.addChild(node("b1", "b", -3));
        root.addChild(b);
        root.addChild(node("a", "root", 1));
        // b and c share seq 2 and b was added first, so b before c shows that the sort keeps ties
        // in insertion order.
        root.addChild(node("c", "root", 2));
        root.sort();
        assertEquals(java.util.Arrays.asList("a", "b", "c"), ids(root));
        // b1 with seq -3 comes before b2 with seq 9, so the sort reaches b's own children and
        // orders negative values numerically.
        assertEquals(java.util.Arrays.asList("b1", "b2"), ids(b));
    }

    // ---- addChild at a position

    @Test
    public void positionPastTheEndAppends() {
        AbstractTreeMenuNode root = node("root", null, 0);
        root.addChild(node("x", "root", 0));
        root.addChild(0, node("first", "root", 0));
        // Position 9 is past the two children present, so last is appended. The null add below
        // leaves the count at three.
        root.addChild(9, node("last", "root", 0));
        root.addChild(null);
        assertEquals(java.util.Arrays.asList("first", "x", "last"), ids(root));
    }

    // ---- search by id with a depth limit, and the level of a node

    @Test
    public void searchStopsAtTheDepthLimitAndIgnoresCase() {
        AbstractTreeMenuNode root = chain();
        // a11 sits at depth 3, one past the limit of 2, so it is not found. The next two lookups
        // show that ids match regardless of case.
        assertNull(root.getTreeNode("a11", 2));
        assertEquals("a11", ((AbstractTreeMenuNode) root.getTreeNode("A11", 3)).get_Id());
        assertSame(root, root.getTreeNode("ROOT", 0));
    }

    @Test
    public void levelCountsFromTheStartLevel() {
        AbstractTreeMenuNode root = chain();
        // The result is the start level plus the depth: from 0, a11 is 3; from 1, a is 2; an
        // unknown id gives -1.
        assertEquals(3, root.getNodeLevel("a11", 0));
        assertEquals(2, root.getNodeLevel("a", 1));
        assertEquals(-1, root.getNodeLevel("zz", 0));
    }
}
