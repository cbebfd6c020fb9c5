/*
 * Checks the SearchUtil traversals over a small TreeNode tree. The depth-first ones return nodes
 * in display order with the root first. The breadth-first ones return them level by level.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;

public class SearchUtilTest {

    /** root(Group) -> a(Asia) -> a1(Shanghai), a2(Tokyo); root -> b(Europe) -> b1(Paris) */
    private static TreeNode tree() {
        // TreeNode takes the parent id, the id and the text, in that order.
        TreeNode root = new TreeNode(null, "root", "Group");
        TreeNode a = new TreeNode("root", "a", "Asia");
        a.addChild(new TreeNode("a", "a1", "Shanghai"));
        a.addChild(new TreeNode("a", "a2", "Tokyo"));
        TreeNode b = new TreeNode("root", "b", "Europe");
        b.addChild(new TreeNode("b", "b1", "Paris"));
        root.addChild(a);
        root.addChild(b);
        return root;
    }

    private static List<String> ids(Collection<TreeNode> nodes) {
        List<String> out = new ArrayList<>();
        for (TreeNode n : nodes) {
            out.add(n.getId());
        }
        return out;
    }

    // ---- depth-first: display order, root included

    @Test
    public void matchesComeInDisplayOrderWithTheRoot() {
        assertEquals(Arrays.asList("root", "a", "a1", "a2", "b", "b1"),
                ids(SearchUtil.seekChildrenIf(tree(), n -> true)));
        assertEquals(Arrays.asList("a1", "b1"),
                ids(SearchUtil.seekChildrenIf(tree(), n -> n.getText().contains("a") && n.getChildren() == null)));
        assertEquals(Arrays.asList("root", "a", "a1", "a2", "b", "b1"), ids(SearchUtil.getNodeList(tree())));
    }

    // ---- breadth-first: level by level

    @Test
    public void queueAndTextSearchGoLevelByLevel() {
        assertEquals(Arrays.asList("root", "a", "b", "a1", "a2", "b1"), ids(SearchUtil.getQueue(tree())));
        // The text search ignores case. "A" matches Asia, Shanghai and Paris, and "O" matches
        // Group, Europe and Tokyo, each listed level by level.
        assertEquals(Arrays.asList("a", "a1", "b1"), ids(SearchUtil.getList("A", tree())));
        assertEquals(Arrays.asList("root", "b", "a2"), ids(SearchUtil.getList("O", tree())));
    }
}
