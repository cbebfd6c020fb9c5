/*
 * Checks how AccountTreeBuilder turns flat account rows into an AccountTreeNode. The first row
 * with parent 0 becomes the root, and children follow dseq order. A parent's label gets a count of
 * its direct children. Each test saves rows under its own model id and reads them back ordered by
 * dseq, which is the form the builder receives.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;

public class AccountTreeBuilderTest {

    private static final String ENTITY = "bcm_accountmembertree";

    /**
     * A fresh id for each test instance keeps one test's accounts out of another test's
     * model-filtered query.
     */
    private final long model = EntityStore.genLongId();

    private long account(String number, String name, long parent, int dseq) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long id = EntityStore.genLongId();
        m.set("id", id);
        m.set("model", model);
        m.set("number", number);
        m.set("name", name);
        m.set("parent", parent);
        m.set("storagetype", "1");
        m.set("accounttype", "A");
        m.set("dseq", dseq);
        SaveServiceHelper.save(new DynamicObject[]{m});
        return id;
    }

    private DynamicObjectCollection rows() {
        return QueryServiceHelper.query(ENTITY, "id,name,number,parent,storagetype,accounttype",
                new QFilter[]{new QFilter("model", "=", model)}, "dseq");
    }

    // ---- labels count direct children only

    @Test
    public void parentLabelsCountDirectChildren() {
        long root = account("1", "Assets", 0L, 1);
        long cash = account("1001", "Cash", root, 2);
        account("1002", "Bank", root, 3);
        account("100101", "Petty", cash, 4);
        AccountTreeNode tree = AccountTreeBuilder.getAccountTreeNode(rows());
        // Assets has two direct children, Cash and Bank. Petty is a grandchild and is not counted,
        // so the label reads (2) rather than (3).
        assertEquals("1 Assets(2)", tree.getName());
        ITreeNode<Object> cashNode = tree.getChildren().get(0);
        assertEquals("1001 Cash(1)", cashNode.getName());
        // A row with no children gets no count suffix, only its number and name.
        assertEquals("100101 Petty", cashNode.getChildren().get(0).getName());
        assertEquals("1002 Bank", tree.getChildren().get(1).getName());
    }

    // ---- the root is the first top-level row

    @Test
    public void onlyTheFirstTopLevelRowIsTheRoot() {
        account("1", "Assets", 0L, 1);
        account("2", "Liabilities", 0L, 2);
        AccountTreeNode tree = AccountTreeBuilder.getAccountTreeNode(rows());
        assertEquals("1 Assets", tree.getName());
        // Liabilities also has parent 0, but it is dropped rather than attached under Assets.
        assertEquals(0, tree.getChildsize());
    }

    @Test
    public void noTopLevelRowGivesNoTree() {
        // Parent 777 is not a saved row and no row has parent 0, so there is no root and the
        // result is null.
        account("1001", "Cash", 777L, 1);
        assertNull(AccountTreeBuilder.getAccountTreeNode(rows()));
    }
}
