/*
 * Tests BlockFloatNode, a tree whose nodes are keyed by an index and a value. addChildNode refuses
 * a pair already present anywhere in the subtree below the node. searchBlockNode looks through
 * that subtree, including the node itself. reSetNode gives the node a new key and drops its
 * children.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockFloatNodeTest {

    // ---- addChildNode: one node per index and value in the whole subtree

    @Test
    public void childIsAddedOnceAndFoundAgain() {
        BlockFloatNode root = new BlockFloatNode(0, "root");
        assertTrue(root.addChildNode(1, "A"));
        assertFalse(root.addChildNode(1, "A"));
        // The same value under another index is a different key, so it is added as a second node.
        assertTrue(root.addChildNode(2, "A"));
        BlockFloatNode a1 = root.searchBlockNode(1, "A");
        BlockFloatNode a2 = root.searchBlockNode(2, "A");
        assertTrue(a1 != null && a2 != null && a1 != a2);
    }

    @Test
    public void deepNodeBlocksADuplicateHigherUp() {
        BlockFloatNode root = new BlockFloatNode(0, "root");
        root.addChildNode(1, "A");
        BlockFloatNode a = root.searchBlockNode(1, "A");
        a.addChildNode(2, "B");
        assertSame(a, root.searchBlockNode(1, "A"));
        // (2, "B") sits under A, not directly under root, yet root still refuses it because the
        // check covers the whole subtree.
        assertFalse(root.addChildNode(2, "B"));
        assertTrue(root.searchBlockNode(2, "B") != null);
        assertNull(root.searchBlockNode(3, "B"));
    }

    // ---- reSetNode: a new start

    @Test
    public void resetDropsTheChildren() {
        BlockFloatNode root = new BlockFloatNode(0, "root");
        root.addChildNode(1, "A");
        root.reSetNode(5, "other");
        assertNull(root.searchBlockNode(1, "A"));
        assertSame(root, root.searchBlockNode(5, "other"));
        assertTrue(root.addChildNode(1, "A"));
    }
}
