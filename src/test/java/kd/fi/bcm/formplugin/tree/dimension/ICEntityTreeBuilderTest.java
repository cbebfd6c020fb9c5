/*
 * Checks ICEntityTreeBuilder. The row with parent 0 supplies the root, each member hangs under its
 * parent, and members whose parent is missing from the rows go under the root after its own
 * children. Each label is the member's name followed by its number in full-width parentheses. The
 * member helper lower-cases the number to make the name, so ICEntity is labelled
 * icentity（ICEntity）.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;

public class ICEntityTreeBuilderTest {

    private static final String ENTITY = "bcm_icmembertree";

    /**
     * A fresh id for each test instance keeps each test's members separate in the model-filtered
     * query.
     */
    private final long model = EntityStore.genLongId();

    private long member(String number, long parent, int dseq) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long id = EntityStore.genLongId();
        m.set("id", id);
        m.set("model", model);
        m.set("number", number);
        m.set("name", number.toLowerCase());
        m.set("parent", parent);
        m.set("storagetype", "1");
        m.set("dseq", dseq);
        SaveServiceHelper.save(new DynamicObject[]{m});
        return id;
    }

    /** The rows the way the dimension lists query them. */
    private DynamicObjectCollection rows() {
        return QueryServiceHelper.query(ENTITY, "id,name,number,parent,isleaf,storagetype,level,dseq",
                new QFilter[]{new QFilter("model", "=", model)}, "dseq");
    }

    private static List<String> childNames(ITreeNode<Object> node) {
        List<String> names = new ArrayList<>();
        for (ITreeNode<Object> c : node.getChildren()) {
            names.add(c.getName());
        }
        return names;
    }

    // ---- root, children, labels

    @Test
    public void treeFollowsParentsAndLabelsShowNumbers() {
        long root = member("ICEntity", 0L, 1);
        long a = member("A", root, 2);
        member("B", a, 3);
        ICEntityTreeNode tree = ICEntityTreeBuilder.getICEntityTreeNode(rows());
        assertEquals("icentity（ICEntity）", tree.getName());
        // The node id is the root row's id written as a string.
        assertEquals(String.valueOf(root), tree.getId());
        assertEquals(1, tree.getChildren().size());
        ITreeNode<Object> nodeA = tree.getChildren().get(0);
        assertEquals("a（A）", nodeA.getName());
        assertEquals("b（B）", nodeA.getChildren().get(0).getName());
    }

    // ---- members whose parent is not in the list hang under the root

    @Test
    public void orphansFollowTheRootsOwnChildren() {
        long root = member("ICEntity", 0L, 1);
        // Parent 424242 matches no saved member, so O is an orphan.
        member("O", 424242L, 2);
        member("A", root, 3);
        ICEntityTreeNode tree = ICEntityTreeBuilder.getICEntityTreeNode(rows());
        // O has the lower dseq (2) yet comes after A (3), so orphans are placed after the root's
        // own children regardless of dseq.
        assertEquals(java.util.Arrays.asList("a（A）", "o（O）"), childNames(tree));
    }

    @Test
    public void orphansAloneBecomeTheRootsChildren() {
        member("ICEntity", 0L, 1);
        member("O", 424242L, 2);
        ICEntityTreeNode tree = ICEntityTreeBuilder.getICEntityTreeNode(rows());
        // With no child of its own, the root's only children are the orphans.
        assertEquals(java.util.Arrays.asList("o（O）"), childNames(tree));
    }

    @Test
    public void noTopLevelRowGivesNoTree() {
        member("O", 424242L, 1);
        // An orphan alone gives no row with parent 0, so no tree is built.
        assertNull(ICEntityTreeBuilder.getICEntityTreeNode(rows()));
    }
}
